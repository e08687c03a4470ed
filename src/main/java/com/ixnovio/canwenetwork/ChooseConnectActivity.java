/*
 * Lets the user pick how to connect with another user, then hands off to the message screen.
 * onCreate reads the user from the "user" extra through UsersDBHelper and builds the fixed list of
 * message types. It then calls updateUI, which shows one tappable row per type. Tapping a row
 * opens SendMessageActivity with that type's message text and the user serialized as JSON. When
 * that screen returns RESULT_OK, this one returns RESULT_OK to its own caller and closes. Flurry
 * sessions open in onStart and close in onStop.
 */
package com.ixnovio.canwenetwork;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnovio.canwenetwork.db.UsersDBHelper;
import com.ixnovio.canwenetwork.model.MessageType;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.utils.AnalyticsUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.ixnovio.insights.Insights;
import com.flurry.android.FlurryAgent;

import flexjson.JSONSerializer;

import java.util.ArrayList;

public class ChooseConnectActivity extends AbstractHeadingActivity {
	
	// KEYS
	public static final String 	KEY_USER = "user";
	
	// UI
	private TextView 			mInfo;
	private LinearLayout 		mOptionsHolder;
	/**
	 * Text colour read once in onCreate and reused for every option label and every divider line.
	 */
	private int					gray;
	
	// vars
	private User	 			mUser;
	/**
	 * Built by initMessageTypes in a fixed order, which is also the order the rows appear in
	 * updateUI.
	 */
	private ArrayList<MessageType> mMessageTypes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Bundle b = getIntent().getExtras();
			// finish() does not return by itself, so the screen with no extras returns here.
			if (b == null) {
				finish();
				return;
			}
			mShowLoadingBanner = false;
			setMainContent(R.layout.choose_connect);
			
			gray = getResources().getColor(R.color.text_gray_states);
	
			setHeader(getResources().getString(R.string.connect));
	
			UIUtil.setFont((TextView)findViewById(R.id.heading), UIUtil.CWNFont.NEVIS, this);
			
			mOptionsHolder = (LinearLayout)findViewById(R.id.connect_options);
			mInfo = (TextView)findViewById(R.id.connect_info);
			UIUtil.setFont((TextView)findViewById(R.id.connect_info), UIUtil.CWNFont.MUSEO_500_SANS, this);
	
			// Must run before updateUI, which loops over mMessageTypes to build the rows.
			initMessageTypes();
			
			// Must come before updateUI, which reads the user's first name for the info line.
			mUser = UsersDBHelper.inflateUser(b.getString(KEY_USER));
			
			updateUI();
			
			Insights.startSession("CANWE_NETWORK", null, 20, this);
		} catch (Exception e) {
			Logger.error("", e);
			// a screen left half set up, with no user, is closed
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// start flurry
		FlurryAgent.onStartSession(this, AnalyticsUtil.FLURRY_API_KEY);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// end flurry
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from the message screen is passed on; any other result leaves this screen
		// open so the user can pick another type.
		if (resultCode == RESULT_OK) {
			this.setResult(RESULT_OK);
			finish();
		}
	}
	
	public void updateUI () {
		// The connect_via string is used as a format pattern, with the user's first name as its
		// argument.
		mInfo.setText(String.format(getResources().getString(R.string.connect_via), mUser.getFirstName()));
		
		// Clears earlier rows so that calling updateUI again rebuilds the list instead of adding
		// to it.
		mOptionsHolder.removeAllViews();
		
		for(MessageType t : mMessageTypes) {
			TextView type = new TextView(this);
			
			// Converts 50 dip to pixels for the row height; on a screen with density 2.0 this
			// gives 100 px, rounded below.
			float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
													50,
													getResources().getDisplayMetrics());
			type.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(height)));
			
			type.setTextColor(gray);
			UIUtil.setFont(type, UIUtil.CWNFont.MUSEO_500_SANS, this);
			// Every row shares the same listener shape, so the MessageType is stored on the view
			// and read back from the tag on click.
			type.setTag(t);
			type.setGravity(Gravity.CENTER);
			type.setText(t.getLabel());
			type.setBackgroundDrawable(getResources().getDrawable(R.drawable.row_selected_states));
			type.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MessageType t = (MessageType)v.getTag();
					// Flurry and insights
					Insights.addEvent("Connect Request Type Selected", new String[] {"user_id", "connection_type"}, new String[] {""+mUser.getId(), t.getLabel()});
					AnalyticsUtil.logEvent("ConnectRequest", "Connection Type Selected", t.getLabel());
					// move to send message activity
					Intent i = new Intent(ChooseConnectActivity.this, SendMessageActivity.class);
					i.putExtra("msg", t.getMessage());
					// deepSerialize writes the user's nested objects as well, so the next screen
					// gets the full user as a JSON string.
					i.putExtra("user_data", new JSONSerializer().deepSerialize(mUser));
					// Request code 0; the outcome comes back through onActivityResult above.
					startActivityForResult(i, 0);
				}
			});
			
			mOptionsHolder.addView(type);
			
			// A 1 dip line goes after each row, including the last one.
			View div = new View(this);
			height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				 												1,
				 												getResources().getDisplayMetrics());
			div.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(height)));
			div.setBackgroundColor(gray);
			mOptionsHolder.addView(div);
		}
	}
	
	private void initMessageTypes () {
		try {
			Resources r = getResources();
			mMessageTypes = new ArrayList<MessageType>();
		    mMessageTypes.add(new MessageType(r.getString(R.string.custom_name), r.getString(R.string.custom_text)));
		    mMessageTypes.add(new MessageType(r.getString(R.string.mutual_interests_name), r.getString(R.string.mutual_interests_text)));
		    mMessageTypes.add(new MessageType(r.getString(R.string.opportunity_name), r.getString(R.string.opportunity_text)));
		    mMessageTypes.add(new MessageType(r.getString(R.string.learn_more_name), r.getString(R.string.learn_more_text)));
		    mMessageTypes.add(new MessageType(r.getString(R.string.suggested_name), r.getString(R.string.suggested_text)));
		    mMessageTypes.add(new MessageType(r.getString(R.string.social_name), r.getString(R.string.social_text)));
		    mMessageTypes.add(new MessageType(r.getString(R.string.other_name), r.getString(R.string.other_text)));
		} catch (Exception e) {
			Logger.error("", e);
		}
	}	
	
	// trapped back
	@Override
	public void onBackPressed() {
		// An IllegalStateException from the analytics calls or from the default back handling is
		// logged and swallowed, so the screen may stay open.
		try {
			// analytics
			AnalyticsUtil.logEvent("ConnectRequest", "Cancel Pressed");
			Insights.addEvent("Cancelled Connect Request", new String[]{"user_id"}, new String[]{""+mUser.getId()});
			super.onBackPressed();
		} catch (IllegalStateException e) {
			Logger.error("", e);
		}
	}
}
