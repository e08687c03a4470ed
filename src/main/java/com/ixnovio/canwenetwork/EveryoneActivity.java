/*
 * Shows nearby users as a list whose non-selectable header is a map with one pin per user.
 * getUserLocation finds a starting point: a cached fix under 15 minutes old, else a fresh fix with
 * a 10-second timeout, else an address typed by the user. initializeEveryoneQueue hands that point
 * to EveryoneQueueUtil. initializeEveryoneQueueCallback then fills the list and map and fits the
 * map to the first users, and getNextUserSet appends later batches from the same queue. mListUsers
 * ends with one empty placeholder User that both methods keep last, and a broadcast removes
 * blocked users from the adapter.
 */
package com.ixnovio.canwenetwork;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ixnovio.canwenetwork.adapters.EveryoneListAdapter;
import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.ui.CustomItemizedOverlay;
import com.ixnovio.canwenetwork.ui.CustomOverlayItem;
import com.ixnovio.canwenetwork.utils.EveryoneQueueUtil;
import com.ixnovio.canwenetwork.utils.LocationHelper;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.insights.Insights;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.readystatesoftware.maps.OnSingleTapListener;
import com.readystatesoftware.maps.TapControlledMapView;

import java.util.ArrayList;
import java.util.List;

public class EveryoneActivity extends AbstractSlidingMenuActivity{
	
	/**
	 * Request code for the location-settings screen; onActivityResult compares against it to retry
	 * the lookup.
	 */
	private static final int ENABLE_LOCATION_SERVICES = 1001;
	/**
	 * Milliseconds to wait for a fresh fix before falling back to the address prompt.
	 */
	private static final int FRESH_LOCATION_TIMEOUT = 10000;
	
	private LocationManager mLocManager;
	private Location mLocation;
	/**
	 * Used only when mLocation is still null at the time initializeEveryoneQueue runs.
	 */
	private String mAddress;
	/**
	 * Holds the loaded users followed by one placeholder User; list position p shows element p-1
	 * because the map header takes position 0.
	 */
	private ArrayList<User> mListUsers = new ArrayList<User>();
	private EveryoneListAdapter mAdapter;
	private EveryoneQueueUtil mQueueUtil;
	private ListView mListView;
	private MyLocationOverlay mCurrentLocationOverlay;
	private TapControlledMapView mMapView;
	private MapController mMapController;
	private CustomItemizedOverlay<CustomOverlayItem> mItemizedOverlay;
	
	/**
	 * Removes the user named in a blocked-user broadcast from the adapter; failures are logged
	 * rather than thrown.
	 */
	private BroadcastReceiver mUserBlockedReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			try{
				// The extra is read as a long with -1 when absent, then boxed.
				Long userId = intent.getLongExtra("user_id", -1);
				mAdapter.removeByUserId(userId);
			}catch(Exception error){
				Logger.error("", error);
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{
			setMainContent(R.layout.everyone);
			
			Insights.startSession("CANWE_NETWORK", null, 20, this);
			Insights.addEvent("Page View - Everyone");
			
			setHeader(getResources().getString(R.string.everyone));
			
			mListView 	= (ListView) findViewById(R.id.list);
			mAdapter 	= new EveryoneListAdapter(this, null);	
			
			// Registered here and unregistered in onDestroy, so the two must stay paired.
			IntentFilter blockedUserFilter = new IntentFilter("com.ixnovio.canwenetwork.blockeduser");
			this.registerReceiver(mUserBlockedReceiver, blockedUserFilter);
			
			// The map lives in its own inflated layout so that it can sit inside the list as a
			// header and scroll with the rows.
			View mapViewHolder = getLayoutInflater().inflate(R.layout.everyone_map_header, null);
			
			mMapView 		= (TapControlledMapView) mapViewHolder.findViewById(R.id.map_view);
			mMapController 	= mMapView.getController();
			
			mCurrentLocationOverlay = new MyLocationOverlay(this, mMapView);
			mCurrentLocationOverlay.enableMyLocation();
			
			// User pins show balloons with a disclosure control and no close button, and centre on
			// the tapped pin.
			mItemizedOverlay = new CustomItemizedOverlay<CustomOverlayItem>(getResources().getDrawable(R.drawable.map_pin), mMapView);
	        
	        mItemizedOverlay.setShowClose(false);
	        mItemizedOverlay.setShowDisclosure(true);
	        mItemizedOverlay.setSnapToCenter(true);
			
	        mMapView.getOverlays().add(mItemizedOverlay);
			mMapView.getOverlays().add(mCurrentLocationOverlay);
			
			// Added with isSelectable false and before setAdapter, which older platform versions
			// require for header views.
			mListView.addHeaderView(mapViewHolder, null, false);
			mListView.setAdapter(mAdapter);
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 is the map and the last position is the placeholder, so only real
					// users open a profile. With 3 users, size is 4; positions 1 to 3 open users 0
					// to 2, and position 4 is ignored.
					if(position > 0 && position < mListUsers.size()){
						Insights.addEvent("Everyone View Profile Pressed", new String[]{"user_id", "source"}, new String[]{mListUsers.get(position-1).getId() + "", "List"});
						Intent i = new Intent(EveryoneActivity.this, ProfileActivity.class);
						i.putExtra("user_id", mListUsers.get(position-1).getId());
						startActivity(i);
					}
				}
			});
			
			// A tap on bare map closes every open balloon; returning true consumes the tap.
			mMapView.setOnSingleTapListener(new OnSingleTapListener(){
				public boolean onSingleTap(MotionEvent e) {
					mItemizedOverlay.hideAllBalloons();
					return true;
				}
			});
		
			// Location results arrive later, through the listener, the timeout or a dialog.
			getUserLocation();	
			Toast.makeText(this, getResources().getString(R.string.more_users), Toast.LENGTH_LONG).show();
		}catch(Exception e){
			Logger.error("EveryoneActivity_onCreate", e);
		}
		
	}
	 
	@Override
	public void onResume(){
		super.onResume();
		// The position overlay tracks location only while the screen is visible; onPause turns it
		// off again.
		mCurrentLocationOverlay.enableMyLocation();
	}
	 
	@Override
	public void onPause(){
		super.onPause();
		mCurrentLocationOverlay.disableMyLocation();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is ignored, so any return from the settings screen retries the lookup.
		if(requestCode == ENABLE_LOCATION_SERVICES) getUserLocation();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		this.unregisterReceiver(mUserBlockedReceiver);
	}
	
	/**
	 * A device fix takes precedence over a typed address; exceptions are logged and leave
	 * mQueueUtil unchanged.
	 */
	private void initializeEveryoneQueue(){
		try{
			if(mLocation != null){
				mQueueUtil = new EveryoneQueueUtil(mLocation, this);
			}else{
				mQueueUtil = new EveryoneQueueUtil(mAddress, this);
			}
		}catch(Exception e){
			Logger.error("EveryoneActivity_initializeEveryoneQueue", e);
		}
		
	}
	
	public MapView getMapView(){
		return this.mMapView;
	}
	
	/**
	 * Receives the first batch of users: fills the list, adds a pin per user and fits the map to
	 * at most the first 10 of them.
	 */
	public void initializeEveryoneQueueCallback(List<User> users){
		try{
			this.mListUsers.addAll(users);
			// Placeholder row that getNextUserSet removes and re-adds so that it always stays
			// last.
			this.mListUsers.add(new User());
			this.mAdapter.setList(mListUsers);
			this.mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
			
			Logger.debug("Count: " + mAdapter.getCount());
			
			for(User user : users){
			       mItemizedOverlay.addOverlay(new CustomOverlayItem(user));
			}
			
			// Starting at the opposite extremes lets the first user set both the minimum and the
			// maximum.
			int minLat = Integer.MAX_VALUE;
	        int maxLat = Integer.MIN_VALUE;
	        int minLon = Integer.MAX_VALUE;
	        int maxLon = Integer.MIN_VALUE;

	        int numRanges = 0;
	        // An empty list has no bounds to fit, so the map is left where it is.
	        if(users.size() == 0) return;
	        // Caps the bounds at the first 10 users: with 25 users only users 0 to 9 are measured.
	        if(users.size() < 10){
	        	numRanges = users.size();
	        }else{
	        	numRanges = 10;
	        }
	        for (int i = 0; i < numRanges; i++) {
	            User user = users.get(i);
	            
	            // Coordinates become integer microdegrees, as GeoPoint expects: 40.5 degrees gives
	            // 40500000.
	            int lat = (int) (user.getLocationObj().getLatitude() * 1E6);
	            int lon = (int) (user.getLocationObj().getLongitude() * 1E6);

	            maxLat = Math.max(lat, maxLat);
	            minLat = Math.min(lat, minLat);
	            maxLon = Math.max(lon, maxLon);
	            minLon = Math.min(lon, minLon);
	        }
	        // Widens the span by half so that pins at the edges stay visible. Latitudes 40.0 and
	        // 40.2 span 200000 microdegrees, and 300000 is requested. A single user gives a span
	        // of 0.
	        final double fitFactor = 1.5;
	        this.mMapController.zoomToSpan((int)(Math.abs(maxLat - minLat) * fitFactor), (int)(Math.abs(maxLon - minLon) * fitFactor));
	        // Centres on the midpoint of the bounds; with one user this is that user's own
	        // position.
	        this.mMapController.animateTo(new GeoPoint((maxLat + minLat)/2, (maxLon + minLon)/2));
		}catch(Exception e){
			Logger.error("EveryoneActivity_initializeEveryoneQueueCallback", e);
		}
		
     
	}
	
	/**
	 * Appends the queue's next batch before the placeholder and pins it on the map; an empty batch
	 * changes nothing. Called before the first callback, mQueueUtil or the empty list makes this
	 * throw, and the exception is logged.
	 */
	public void getNextUserSet(){
		try{
			List<User> nextSet = mQueueUtil.getNextSet();
			
			if(nextSet.size() > 0){
				User fakeUser = mListUsers.remove(mListUsers.size() - 1);
				mListUsers.addAll(nextSet);
				mListUsers.add(fakeUser); //put fake user at end of list
				mAdapter.notifyDataSetChanged();
				for(User user : nextSet){
				       mItemizedOverlay.addOverlay(new CustomOverlayItem(user));
				}
			}
		}catch(Exception e){
			Logger.error("EveryoneActivity_getNextUserSet", e);
		}
		
	}

	protected void getUserLocation() {
		try{mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	
		// Only the network provider is checked; when it is off, the user is asked to enable it or
		// type an address.
		if(!LocationHelper.networkLocationEnabled(mLocManager)){
			showLocationAlert();
		}else{
			
			Location location = LocationHelper.getBestCachedLocation(mLocManager);
			// 900000 ms is 15 minutes.
			long maxCacheAge = 900000L; //15 min
			
			// With no cached fix or a stale one, a fresh fix is requested and a timer is started.
			if(location == null || (System.currentTimeMillis() - location.getTime()) > maxCacheAge){
				
				LocationHelper.getFreshLocation(mLocManager, mLocationListener);
				
				// After FRESH_LOCATION_TIMEOUT, a still-null mLocation means no fix came: updates
				// stop and the address prompt appears.
				new Handler().postDelayed( new Runnable() {
					public void run() {	
						if(mLocation == null){
							showAddressPrompt();
							mLocManager.removeUpdates(mLocationListener);
						}else{
							Logger.debug("We are clear for landing");
						}
					 }
				}, FRESH_LOCATION_TIMEOUT);
			}else{
				// A recent cached fix is used at once: the map centres on it at zoom 15 and the
				// queue starts without waiting.
				this.mLocation = location;
				this.mMapController.setCenter(new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6)));
				this.mMapController.setZoom(15);
				initializeEveryoneQueue();			
			}
		}
	}catch(Exception e){
		Logger.error("getUserLocation", e);
	}
	}
	
	/**
	 * Takes the first fresh fix only: it stores it, moves the map, starts the queue and then
	 * unregisters itself.
	 */
	LocationListener mLocationListener = new LocationListener(){
		
		public void onLocationChanged(Location location) {

			try{
				// Setting mLocation also stops the timeout runnable from showing the address
				// prompt.
				mLocation = location;
				mMapController.animateTo(new GeoPoint((int)(location.getLatitude() * 1E6) ,(int)(location.getLongitude() * 1E6)));
				initializeEveryoneQueue();
				mLocManager.removeUpdates(this);
			}catch(Exception e){
				Logger.error("onLocationChanged", e);
			}
			
		}

		public void onProviderDisabled(String provider) {
			
		}

		public void onProviderEnabled(String provider) {
			
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
	};
	
	/**
	 * Cancel falls back to the address prompt; OK opens location settings, and onActivityResult
	 * retries on return.
	 */
	protected void showLocationAlert(){
		try{
			Resources res = getResources();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(res.getString(R.string.enable_prompt_title));
			builder.setMessage(res.getString(R.string.enable_prompt_msg));
			
			builder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showAddressPrompt();
				}
			});
			
			builder.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					Intent intent = new Intent (android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// onActivityResult retries the location lookup on return from the settings.
					startActivityForResult(intent, ENABLE_LOCATION_SERVICES);
					dialog.dismiss();
				}
			});
			
			builder.create().show();
		}catch(Exception error){
			Logger.error("showLocationAlert", error);
		}
	}
	
	/**
	 * The dialog has only a confirm button; it keeps reopening until some text is entered.
	 */
	protected void showAddressPrompt() {
		try{
			final Resources res = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			final EditText input = (EditText) getLayoutInflater().inflate(R.layout.enter_location_edit_text, null);
			
			builder.setTitle(res.getString(R.string.loc_prompt_title));
			builder.setMessage(res.getString(R.string.loc_prompt_msg));
			builder.setView(input);
		
			builder.setPositiveButton(res.getString(R.string.loc_prompt_btn), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {

	        	String addy = input.getText().toString();
	        	
	        	// Any non-empty text is accepted, including spaces only, and is passed to the
	        	// queue as the address.
	        	if(addy.length() > 0){
	        		mAddress = addy;
	        		initializeEveryoneQueue();
	        	}else{
	        		Toast.makeText(EveryoneActivity.this, res.getString(R.string.enter_address), Toast.LENGTH_SHORT).show();
	        		showAddressPrompt();
	        	}
	          }
	        });
		
			builder.create().show();
		}catch(Exception error){
			Logger.error("showAddressPrompt", error);
		}

	}
	
}
