/*
 * Receives cloud-messaging callbacks. On registration it posts the token with the device's
 * ANDROID_ID and marks registration in shared preferences once the request completes. Each
 * incoming message goes to whatever handler PushNotificationHandlerFactory returns.
 * SaveMessageTask is such a handler: in the background it checks whether the sender is stored
 * locally. If the sender is known, it broadcasts MESSAGE_RECEIVED and may post a notification. If
 * not, it downloads the profile through mDownloadUserHandler, which stores the user and starts a
 * new SaveMessageTask with the same message, passed through the shared mJSONMessage field.
 */
package com.ixnovio.canwenetwork;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;

import com.ixnovio.canwenetwork.activities.impl.ConversationActivity;
import com.ixnovio.canwenetwork.db.UsersDBHelper;
import com.ixnovio.canwenetwork.model.CurrentUser;
import com.ixnovio.canwenetwork.model.Message;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.network.IRequestHandler;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.GetProfileRequest;
import com.ixnovio.canwenetwork.network.impl.PostGCMTokenRequest;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.pushnotifications.IPushNotificationHandler;
import com.ixnovio.canwenetwork.pushnotifications.IPushNotificationHandlerFactory;
import com.ixnovio.canwenetwork.pushnotifications.impl.PushNotificationHandlerFactory;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;
import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * The single sender id, returned by getSenderIds.
	 */
	private static final String[] mSenderIds = {MatchesActivity.GCM_SENDER_ID};
	/**
	 * Broadcast action sent after a push message has been processed.
	 */
	public static String MESSAGE_RECEIVED = "com.ixnovio.canwenetwork.msg_recieved";
	/**
	 * Handed to mDownloadUserHandler, on the main thread, by the handler of the download that the
	 * message waited for, just before it is processed again.
	 */
	private JSONObject mJSONMessage;
	/**
	 * Application context set by onMessage and used by mDownloadUserHandler; null until a message
	 * has arrived.
	 */
	private Context mContext;
	
	/**
	 * The response body is ignored; only completion matters, and it records the registration.
	 */
	private AbstractRequestHandler mSendRegKeyHandler = new AbstractRequestHandler(){
		public void consumeData(JSONObject jsonResponse) {
		}
		
		public void onComplete(){
			SharedPrefsManager manager = new SharedPrefsManager(GCMIntentService.this);
			manager.setGCMRegistered();
		}
	};
	
	/**
	 * Stores a downloaded profile in the users database, then reprocesses the waiting message;
	 * onError does nothing.
	 */
	private IRequestHandler mDownloadUserHandler = new AbstractRequestHandler(){
		public void consumeData(JSONObject jsonResponse){
			Logger.debug("Consume user info");
			User user = new User(jsonResponse);
			Logger.debug("Got new user!! " + user.getFirstName() + " " + user.getLastName());
			UsersDBHelper helper = new UsersDBHelper(mContext);
			helper.insertUser(user);
		}
		
		public void onComplete(){
			Logger.debug("Firing off another save message task :)");	
			new SaveMessageTask(mContext, mJSONMessage).execute();
		}
		
		public void onError(IRequest request){
		}
	};
	
	@Override
	protected void onRegistered(Context context, String regId) {
		Logger.debug("GCM onRegistered: "+ regId);
		IRequestSender sender = new RequestSender();
		// Sent with the application context so the request does not hold the service's context.
		sender.send(new PostGCMTokenRequest(regId, getDeviceId(context)), mSendRegKeyHandler, context.getApplicationContext());
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Logger.debug("unregister");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {	
		try{
			// Set before handling so that mDownloadUserHandler has a context if a download
			// follows.
			mContext = context.getApplicationContext();
			Logger.debug("GCM onMessage: " + intent.getExtras());
			IPushNotificationHandlerFactory factory = new PushNotificationHandlerFactory();
			IPushNotificationHandler handler = factory.getHandler(context, intent);			
			// A null handler means the intent is not handled, and nothing happens.
			if(handler != null){
				handler.handleNotification();
			}
		}catch(Exception e){
			Logger.error("GCMIntentService_onMessage", e);
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		Logger.debug("GCM onError: " + errorId);
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String errorId){
		Logger.debug("GCM onRecoverableError: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected String[] getSenderIds(Context context) {
		return mSenderIds;
	}
	
	/**
	 * Returns the ANDROID_ID setting, or an empty string if the lookup throws.
	 */
	public static String getDeviceId(Context context){
		String deviceID = "";
		try{
			deviceID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}catch(Exception error){
			Logger.error("getDeviceId", error);
		}
		
		return deviceID;
	}
	
	/**
	 * Processes one push message: the database check runs off the main thread, and the download or
	 * notification runs on it.
	 */
	public class SaveMessageTask extends AsyncTask<Void, Void, Void> implements IPushNotificationHandler{
		
		private long mSenderId;
		/**
		 * Set in doInBackground and read in onPostExecute to choose between downloading the sender
		 * and notifying.
		 */
		private boolean mDownloadUser = false;
		private Context mContext; 
		private Message mMessage;
		private CurrentUser mCurrentUser;
		// each task keeps its own message, so another push arriving meanwhile can't replace it
		private JSONObject mJSONMessage;

		/**
		 * Keeps the message in the task's own mJSONMessage, which doInBackground then reads.
		 */
		public SaveMessageTask(Context context, JSONObject message){
			super();
			mContext = context.getApplicationContext();	
			mJSONMessage = message;
		}

		public void handleNotification() {
			// An AsyncTask instance can be executed only once, so each message needs its own task.
			execute();
		}
	
		protected Void doInBackground(Void... params) {
			try{
				UsersDBHelper usersHelper = new UsersDBHelper(mContext);
				// optJSONObject returns null when "sender" is absent; the chained optLong then
				// throws, and the catch logs it.
				mSenderId = mJSONMessage.optJSONObject("sender").optLong("id");
				SharedPrefsManager manager = new SharedPrefsManager(mContext);
				mCurrentUser = manager.getCurrentUser();
				
				// An unknown sender only sets the download flag; no Message is built until the
				// profile is stored.
				if(!usersHelper.userExists(mSenderId)){
					mDownloadUser = true;
					Logger.debug("whoops need to download this user right quick");
				}else{
					Logger.debug("inserting new message from push");
					mMessage = new Message(mJSONMessage, manager.getCurrentUser());	
				}
			}catch(Exception e){
				Logger.error("SaveMessageTask_doInBackground", e);
			}
			return null;
		}
		
		protected void onPostExecute(Void param){
			super.onPostExecute(param);
			try{
				if(mDownloadUser){
					Logger.debug("Send request to download user from push message");
					IRequestSender sender = new RequestSender();
					
					// The download handler runs SaveMessageTask again on completion, with this
					// task's message. If the profile is never stored, this loops.
					final JSONObject message = mJSONMessage;
					// The anonymous handler wraps mDownloadUserHandler so that this task's message
					// is put in place before onComplete reads it.
					sender.send(new GetProfileRequest(mSenderId), new AbstractRequestHandler(){
						public void consumeData(JSONObject jsonResponse){
							mDownloadUserHandler.consumeData(jsonResponse);
						}

						public void onComplete(){
							GCMIntentService.this.mJSONMessage = message;
							mDownloadUserHandler.onComplete();
						}
					}, mContext);
				}else{
					
					Logger.debug("Done saving message");
					
					// Broadcast whether or not a notification follows.
					sendBroadcast(new Intent(MESSAGE_RECEIVED));
					
	        		// Notifies only when the current user's receive-messages setting is on.
	        		if(mCurrentUser.getReceiveMessages()){
	        			Intent notificationIntent = new Intent(mContext, ConversationActivity.class);
	        			// A per-conversation data URI keeps the PendingIntents of different
	        			// conversations distinct, even though all use request code 0 with
	        			// FLAG_UPDATE_CURRENT.
	        			Uri data = Uri.parse("canwenetwork://conversation/" + mMessage.getLookupKey());
	        			
	        			notificationIntent.putExtra("lookup_key", mMessage.getLookupKey());
	        			notificationIntent.putExtra("userId", mMessage.getSenderId());
	        			notificationIntent.putExtra("userName", mMessage.getOtherUser().getFullName());
	        			notificationIntent.putExtra(ConversationActivity.KEY_FROM_NOTIFICATION, true);
	        			notificationIntent.setData(data);
	        			
	        			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	                	PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	                	Notification notification = createNotification();
	    				notification.setLatestEventInfo(mContext, mMessage.getOtherUser().getFullName(), mMessage.getText(), pendingIntent);
	    				// The message id, taken modulo Integer.MAX_VALUE, fits an int: id
	    				// 2147483650 becomes 3. A repeated id replaces the earlier notification.
	    				notificationManager.notify((int) (mMessage.getId() % Integer.MAX_VALUE), notification);
	        		}	
				}
			}catch(Exception e){
				Logger.error("SaveMessageTask_onPostExecute", e);
			}
		}	
	}
	
	/**
	 * Builds an auto-cancelling notification with the default sound, vibration and lights, plus a
	 * blue LED set to blink 1.5 seconds on and 1.5 seconds off; a failure still returns the partly
	 * built object.
	 */
	private Notification createNotification(){
		Notification notification = new Notification();
		try{
			notification.icon = R.drawable.ic_stat_notify;
			notification.when = System.currentTimeMillis();
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.ledARGB = Color.BLUE; 
			notification.ledOnMS = 1500;
			notification.ledOffMS = 1500;
		}catch(Exception error){
			Logger.error("createNotification", error);
		}

		return notification;
	}
}
