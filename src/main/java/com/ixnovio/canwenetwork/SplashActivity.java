/*
 * Routes the app at launch by what is stored in shared preferences. With a cookie and a saved user
 * it opens MatchesActivity after a 1.5 s delay. With a cookie but no saved user it fetches the
 * user from the server first. With no cookie it goes to LoginActivity. On the two signed-in paths
 * it also checks for new channels and makes sure the hourly location update alarm exists, and
 * Flurry sessions follow onStart and onStop.
 */
package com.ixnovio.canwenetwork;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ixnovio.canwenetwork.channels.impl.ChannelsManager;
import com.ixnovio.canwenetwork.model.CurrentUser;
import com.ixnovio.canwenetwork.network.IRequestHandler;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.GetUserRequest;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.services.UpdateLocationService;
import com.ixnovio.canwenetwork.utils.AnalyticsUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;
import com.ixnovio.insights.Insights;
import com.flurry.android.FlurryAgent;

import org.json.JSONObject;

public class SplashActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.splash);
							
			Insights.startSession("CANWE_NETWORK", null, 20, this);
			Insights.addEvent("Page View - Splash");
			
			SharedPrefsManager aManager = new SharedPrefsManager(this);
					
			// The cookie decides whether anyone is signed in; the stored user only decides whether
			// the server must be asked for it.
			if (aManager.getCookie().length() > 0) {
				if(aManager.getCurrentUser() != null) {
					// The redirect waits 1500 ms so the splash layout stays visible; the channel
					// check and the alarm setup below run meanwhile, without waiting for it.
					new Handler().postDelayed(new Runnable() {
         	    	 
					 @Override
					 public void run() {
						 // This method will be executed once the timer is over
						 // Start your app main activity
						 Intent i = new Intent(SplashActivity.this, MatchesActivity.class);
						 startActivity(i);
          	      
						 // close this activity
						 finish();
					 }
					 }, 1500);
		
					new ChannelsManager().checkForNewChannel(getApplicationContext(), new SharedPrefsManager(getApplicationContext()), new RequestSender());
					setLocationServicesAlarm();
				} else {
						// mGetUserHandler saves the user and routes onward in onComplete, so this
						// activity stays open until the reply arrives.
						new RequestSender().send(new GetUserRequest(), mGetUserHandler, this);					
				}
			} else {
				Thread.sleep(500);
				goToLogin();
			}
		} 
		catch (Exception error) { Logger.error("SplashActivity_onCreate",error); }			 
			
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, AnalyticsUtil.FLURRY_API_KEY);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private IRequestHandler mGetUserHandler = new AbstractRequestHandler() {
		
		@Override
		public void consumeData(JSONObject jsonResponse) {
			// Parsing, logging and saving share one try: if any of them fails, nothing is stored
			// and onComplete sends the user to login.
			try {
				Logger.debug("I can haz user: " + jsonResponse.toString());
				
				CurrentUser currentUser = new CurrentUser(jsonResponse);
				
				Insights.addEvent("Login Successful", new String[] {"user_id"}, new String[] {currentUser.getId() +""});
				
				SharedPrefsManager spm = new SharedPrefsManager(SplashActivity.this);
				spm.saveCurrentUser(currentUser);			
		
			} catch (Exception e) {Logger.error("consumeData",e); }
		}
		
		@Override
		public void onComplete() {
			try {
				// A user that could not be read or saved leaves no one signed in: go to login.
				if (null == new SharedPrefsManager(SplashActivity.this).getCurrentUser()) {
					goToLogin();
					return;
				}
				// Same follow-up as the stored-user path in onCreate, but here the redirect runs
				// at once with no delay.
				new ChannelsManager().checkForNewChannel(getApplicationContext(), new SharedPrefsManager(getApplicationContext()), new RequestSender());
				setLocationServicesAlarm();
				startActivity(new Intent(SplashActivity.this, MatchesActivity.class));
				finish();
				
			} catch (Exception error) { Logger.error("",error); }
		}
	};
	
	/**
	 * Schedules UpdateLocationService hourly unless its alarm already exists. FLAG_NO_CREATE
	 * returns null instead of building a PendingIntent when none matches this intent and request
	 * code 0. The check and the FLAG_UPDATE_CURRENT intent below must keep the same intent and
	 * code, or the check would stop seeing the alarm set here.
	 */
	private void setLocationServicesAlarm() {		
		try {			
			Intent service = new Intent(getApplicationContext(), UpdateLocationService.class);
		    PendingIntent pending = PendingIntent.getService(getApplicationContext(), 0, service, PendingIntent.FLAG_NO_CREATE);		    		    
		    if (pending == null) {
		    	Logger.debug("pending intent == null so go ahead and set the alarm");
		           
		    	AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	            // RTC starts now and repeats every 3,600,000 ms (INTERVAL_HOUR, one hour); it
	            // does not wake the device.
	            alarms.setRepeating(
	                AlarmManager.RTC,
	                System.currentTimeMillis(),
	                AlarmManager.INTERVAL_HOUR,
	                PendingIntent.getService(getApplicationContext(), 0, service, PendingIntent.FLAG_UPDATE_CURRENT));	            
	       
		    } else {
		    	Logger.debug("pending intent != null so alarm is already set");
		    }
		    
		} catch (Exception e) { Logger.error("",e); }
	}


	/**
	 * finish takes the splash off the back stack, so Back from login does not return here.
	 */
	private void goToLogin() {
		Intent login = new Intent(this, LoginActivity.class);
		startActivity(login);
		finish();
	}
}
