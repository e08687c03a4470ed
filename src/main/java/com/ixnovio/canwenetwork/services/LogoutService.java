package com.ixnovio.canwenetwork.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ixnovio.canwenetwork.GCMIntentService;
import com.ixnovio.canwenetwork.db.EventsDBHelper;
import com.ixnovio.canwenetwork.db.UsersDBHelper;
import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.network.IRequestHandler;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.DeleteGCMTokenRequest;
import com.ixnovio.canwenetwork.network.impl.LogoutRequest;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

/**
 * Calls server to logout of the application then broadcasts
 * a logout complete intent
 */
public class LogoutService extends Service{

	private IRequestSender mSender; 
	private UsersDBHelper mUsersHelper;
	private EventsDBHelper mEventsHelper;
	
	public static final String KEY_MAKE_SERVER_CALL = "make_call";

	public static final String LOGOUT_COMPLETE_INTENT = "com.ixnovio.canwenetwork.logout_complete";

	/**
	 * Defaults to true, so an intent without the extra still contacts the server.
	 */
	private Boolean mMakeCall = true;

	/**
	 * Request handler
	 */
	private IRequestHandler mLogoutHandler = new AbstractRequestHandler() {

		@Override
		public void consumeData(JSONObject jsonResponse) {
			try{
				// Local data is cleared once the server answers with data; on error or auth error
				// it is cleared before the listeners are notified.
				completeLogout(); 	

			}catch(Exception e){
				Logger.error("consumeData", e);
			}
		}

		@Override
		public void onComplete() {
			try{
				//notify listeners that the logout is complete
				// Sent whether or not consumeData succeeded, so listeners always hear that the
				// logout finished.
				sendBroadcast(new Intent(LOGOUT_COMPLETE_INTENT));
				stopSelf();

			}catch(Exception e){
				Logger.error("onComplete", e);
			}
		}

		@Override
		public void onError(IRequest request) {
			Logger.debug("LogoutService_onError");
			completeLogout();

			//notify listeners that the logout is complete
			sendBroadcast(new Intent(LOGOUT_COMPLETE_INTENT));
			stopSelf();
		}

		@Override
		public void onAuthError() {
			Logger.debug("LogoutService_onAuthError");
			completeLogout();

			//notify listeners that the logout is complete
			sendBroadcast(new Intent(LOGOUT_COMPLETE_INTENT));
			stopSelf();
		}

		@Override
		public void onNoInternet(IRequest request) {
			// without a network the logout ends on the device, as it does on an error
			onError(request);
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		try{
			Logger.debug("LogoutService_onCreate");

			mSender = new RequestSender();
			mUsersHelper = new UsersDBHelper(this);
			mEventsHelper = new EventsDBHelper(this);
		}catch(Exception e){
			Logger.error("LogoutService_onCreate", e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{
			Logger.debug("LogoutService_onStartCommand");

			//first and formost unregister from GCM messages
			GCMRegistrar.unregister(getApplicationContext());

			//check to see if we should make the server call
			mMakeCall = intent.getBooleanExtra(KEY_MAKE_SERVER_CALL, true);

			//should we call the server
			if(mMakeCall){
				//tell the server to drop this device's GCM token
				mSender.send(new DeleteGCMTokenRequest(GCMIntentService.getDeviceId(this)), null, getApplicationContext() );

				//call server for the logout process
				mSender.send(new LogoutRequest(), mLogoutHandler, LogoutService.this);	
			}else{
				//just send out the logout intent since don't need to make the call
				// Here the broadcast goes out before local data is cleared, the reverse of the
				// server path.
				sendBroadcast(new Intent(LOGOUT_COMPLETE_INTENT));	

				//perform the rest of the logout process
				completeLogout(); 	
				stopSelf();
			}



		}catch(Exception e){
			Logger.error("LogoutService_onStartCommand", e);
		}
		// A restart after the process is killed hands the same intent back, so the logout is
		// finished as it was asked for.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Clears notifications, stored users and events, and shared preferences
	 */
	private void completeLogout(){
		try{
			//clear any notifications that are outstanding
			NotificationManager notifMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// Notifications are cleared before stored users, events and preferences are deleted.
			notifMgr.cancelAll();

			//FIRST THING, Delete all the user data
			mUsersHelper.deleteAllUsers(); 
			mEventsHelper.deleteAllEvents();

			//clear the stored preferences
			new SharedPrefsManager(this).clear();
		}catch(Exception e){
			Logger.error("completeLogout", e);
		}
	}

	@Override
	public void onDestroy() {
		Logger.debug("LogoutService_onDestroy");

	}
}
