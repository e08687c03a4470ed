package com.ixnovio.canwenetwork.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnovio.canwenetwork.LoginActivity;
import com.ixnovio.canwenetwork.utils.Logger;

/**
 * Receiver that will listen for the broadcast logout signal. Can be used to
 * force a user to logout. Pass in the activity to be closed.
 */
public class LogoutReceiver extends BroadcastReceiver {

	/**
	 * The activity must have registered this receiver itself, since onReceive unregisters it
	 * through this reference.
	 */
	private Activity mActivity;

	/**
	 * Initialize this Broadcast receiver
	 */
	public LogoutReceiver(Activity activity) {
		mActivity = activity;
	}

	@Override	
	public void onReceive(Context context, Intent intent) {
		try{
			//if we got a logout message, do the overall logout process

			Logger.debug("Received Logout Broadcast!");	

			//cancel receiver so that we don't get any more conflicting messages
			mActivity.unregisterReceiver(this);

			//close the activity that is passed in
			//and start activity for LoginActivity
			Intent login = new Intent(mActivity, LoginActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity and drops the activities
			// above it instead of stacking a new login screen.
			login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);	  			
			// The receiver is unregistered before this, so a second logout broadcast cannot start
			// the login screen twice.
			mActivity.startActivity(login);
			mActivity.finish();
		}catch(Exception e){
			Logger.error("", e);
		}
	}
}
