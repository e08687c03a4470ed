package com.ixnovio.canwenetwork.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.network.impl.UpdateUserRequest;
import com.ixnovio.canwenetwork.utils.LocationHelper;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Called once every hour from an alarm to notify the server what our
 * new location is.
 * 
 * We check to see what the last location we uploaded to the server was, and if 
 * it has moved over 1 mile since the new location found then upload the new location
 * to the server, then turn off the location service. Otherwise turn off this service
 *
 */
public class UpdateLocationService extends Service {
	private IRequestSender mSender; 

	private Location mNewLocation;
	private Location mLastUploadedLocation;

	private LocationManager mLocManager;
	/**
	 * These flags track live subscriptions so onDestroy and the GPS timeout remove only listeners
	 * still registered.
	 */
	private boolean mNetworkLocationSubscribed = false;
	private boolean mGPSLocationSubscribed = false; 
	
	LocationListener mNetworkLocationListener = new LocationListener() {

		public void onStatusChanged(String provider, int status,	Bundle extras) {}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}

		public void onLocationChanged(Location location) {
			try{
				// Unsubscribe on the first fix so each alarm run reports at most one location per
				// provider.
				mLocManager.removeUpdates(this);
				mNetworkLocationSubscribed = false; 

				//handle the new location since now we have a potential update ready to go
				handleLocationChange(location);

			}catch(Exception e){
				Logger.error("onLocationChanged", e); 
			}
		}
	};


	LocationListener mGPSLocationListener = new LocationListener() {

		public void onStatusChanged(String provider, int status,	Bundle extras) {}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
		
		public void onLocationChanged(Location location) {
			try{
				mLocManager.removeUpdates(this);
				mGPSLocationSubscribed = false; 
				
				//handle the new location since now we have a potential update ready to go
				handleLocationChange(location);

			}catch(Exception e){
				Logger.error("onLocationChanged", e); 
			}
		}
	};
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		try{
			Logger.debug("UpdateLocationService_onCreate");

			mSender = new RequestSender();
		}catch(Exception e){
			Logger.error("UpdateLocationService_onCreate", e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{
			Logger.debug("UpdateLocationService_onStartCommand");
			
			// The last uploaded location is read off the main thread; location requests start only
			// in onPostExecute so the distance check has it.
			new GetLastUploadedLocationTask().execute();
			
		}catch(Exception e){
			Logger.error("UpdateLocationService_onStartCommand", e);
		}
		// Restarts after the process is killed also call this, rerunning the whole
		// fetch-and-upload cycle.
		return START_STICKY;
	}


	@Override
	public void onDestroy() {
		Logger.debug("UpdateLocationService_onDestroy");

		try{
			//if a subscription exists then turn it off 
			//we don't want multiple listeners for the data to come in
			if(mNetworkLocationSubscribed){
				mLocManager.removeUpdates(mNetworkLocationListener);
			}
			if(mGPSLocationSubscribed){
				mLocManager.removeUpdates(mGPSLocationListener);
			}
		}catch(Exception e){
			Logger.error("UpdateLocationService_onDestroy", e); 
		}
	}
	
	/**
	 * Do all of the heavy lifting to get the geo location from the phone
	 */
	protected void getUserLocation(){

		try{
			mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 

			// With no provider enabled there is nothing to wait for, so the service stops at once.
			if(!LocationHelper.locationServicesEnabled(mLocManager)){
				//there aren't any location services enabled so stop the service
				Logger.debug("No location services enabled on the phone, so stopping service");
				stopSelf(); 

			}else{
				//request updates from the network provider if it is enabled
				if(mLocManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )){
					mNetworkLocationSubscribed = true; 
					// Zero time and distance ask for the earliest fix; the listener removes itself
					// after one.
					mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mNetworkLocationListener);
				} 

				//request updates from the GPS provider if it is enabled
				if(mLocManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ){
					mGPSLocationSubscribed = true; 
					mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mGPSLocationListener);
					
					//we could have a bad connection to GPS however so turn it off eventually here
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							try{
								//disable the gps location services after 5 minutes
								if(mLocManager != null && mGPSLocationSubscribed){
									// The flag is left true here, so onDestroy may remove this
									// listener again.
									mLocManager.removeUpdates(mGPSLocationListener);
									
									//we're done here since we just ran out of location services to use, so now shutdown the service
									stopSelf(); 
								}
							}catch(Exception e){
								Logger.error("UpdateLocationService_postDelayed", e);
							}
						}
					}, 300000); //5 minutes
					
				}   

			}  

		}catch(Exception e){
			Logger.error("getUserLocation", e);
		}
	}
	
	/**
	 * Uploads the location to the server if it is more than a mile from the last uploaded one
	 */
	private void handleLocationChange(Location location){ 
		//first make sure we should even continue here and that the new location is actually more than one mile away from 
		//the location that was uploaded to the server
		if(mLastUploadedLocation != null && location.distanceTo(mLastUploadedLocation) < 1600){
			Logger.debug("got a fresh location but we haven't moved more than a mile so check back in another hour");
			stopSelf();

		}else{

			//record this persons new location
			mNewLocation = location; 

			// The reverse geocoding is a network lookup, so it runs off the main thread; the upload
			// goes out once it is done.
			new AsyncTask<Void, Void, String[]>() {

				@Override
				protected String[] doInBackground(Void... params) {
					//set default values for town and state for the locations
					String locationTown = null;
					String locationState = null;

					//perform reverse geocoding here to look up the town and state
					Geocoder geoCoder = new Geocoder(UpdateLocationService.this, Locale.getDefault());

					try {
						// Asks for one result; on failure or no match town and state stay null and the
						// upload still goes out.
						List<Address> addresses = geoCoder.getFromLocation(
						        location.getLatitude(), location.getLongitude(), 1);

						if (addresses != null && addresses.size() > 0) {
							Address addy = addresses.get(0);
							Logger.debug("addy from geocode: " + addy);
							locationTown = addy.getLocality();
							locationState = addy.getAdminArea();
						}
					} catch(IOException e){
						Logger.error("IOException reverse geocoding", e);
					}
					return new String[] {locationTown, locationState};
				}

				@Override
				protected void onPostExecute(String[] place) {
					//create the server call to send the latitude longitude to the server
					//then once we get a valid response then write it to disk
					mSender.send(new UpdateUserRequest(location, place[0], place[1]), new AbstractRequestHandler() {

						@Override
						public void consumeData(JSONObject result) {

							//we successfully uploaded the new location to the server
							//we can now simply store the location that was uploaded as the last one uploaded to the server
							// Saved only after a successful response, so a failed upload is retried next
							// hour against the old location.
							new SharedPrefsManager(UpdateLocationService.this).saveLastLocationSentToServer(location);
						}

						@Override
						public void onComplete() {	
							//as we're done uploading this location, stop the service again
							stopSelf(); 
						}

						@Override
						public void onError(IRequest request) {
							stopSelf(); 
						}

					}, UpdateLocationService.this);
				}
			}.execute();
		}

	}


	
	/**
	 * AsyncTask to load the last location uploaded to the server, then request a new location
	 */
	private class GetLastUploadedLocationTask extends AsyncTask<Void,Void,Void> {

		public GetLastUploadedLocationTask(){ 
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				//grab the last location that was uploaded to the server if there is one
				mLastUploadedLocation = new SharedPrefsManager(UpdateLocationService.this).getLastLocationSentToServer();
			}catch(Exception e){
				Logger.error("GetLastUploadedLocationTask_doInBackground", e);
			}

			return null;
		}// end doInBackground

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);

			//start schedule the location services to see if their location has changed or not
			try{
				getUserLocation();

			}catch(Exception e){
				Logger.error("GetLastUploadedLocationTask_onPostExecute", e);
			}
		}
	}//end GetLastUploadedLocationTask
}
