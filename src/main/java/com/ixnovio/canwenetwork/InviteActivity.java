/*
 * Invite screen offering three routes: pick a device contact, open the LinkedIn invite list, or
 * open the share screen. Picking a contact launches the system contact picker; onActivityResult
 * gathers that contact's email addresses and phone numbers into mContactItems, which
 * showContactDialog then lists as single-choice items. Choosing an item builds an email send
 * intent when it contains "@" and an SMS view intent otherwise, and passes it to a chooser. Flurry
 * sessions are opened in onStart and closed in onStop.
 */
package com.ixnovio.canwenetwork;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnovio.canwenetwork.utils.AnalyticsUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.ixnovio.insights.Insights;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class InviteActivity extends AbstractSlidingMenuActivity {
	
	/**
	 * Request code handed to the contact picker; onActivityResult acts only on results carrying
	 * this code.
	 */
	private final int CONTACT_PICKER_RESULT = 1001;
	/**
	 * Emails followed by phone numbers of the last picked contact; filled in onActivityResult
	 * before showContactDialog runs, and the dialog's click listener indexes it by the tapped
	 * position.
	 */
	private String[] mContactItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any failure while building the view is only logged, so the activity stays open with
		// whatever was set up before the exception.
		try {
			setMainContent(R.layout.invite);
			
			TextView heading = (TextView) findViewById(R.id.heading);
			heading.setText(getResources().getString(R.string.invite));
			
			TextView contactLabel = (TextView) findViewById(R.id.contact_label);
			UIUtil.setFont(contactLabel, UIUtil.CWNFont.MUSEO_500_SANS, this);
			
			TextView contactSubLabel = (TextView) findViewById(R.id.contact_sublabel);
			UIUtil.setFont(contactSubLabel, UIUtil.CWNFont.MUSEO_500_SANS, this);
			
			TextView li = (TextView) findViewById(R.id.linked_in_label);
			UIUtil.setFont(li, UIUtil.CWNFont.MUSEO_500_SANS, this);
			
			TextView liSublabel = (TextView) findViewById(R.id.linked_in_sublabel);
			UIUtil.setFont(liSublabel, UIUtil.CWNFont.MUSEO_500_SANS, this);
			
			TextView share = (TextView) findViewById(R.id.share_txt);
			UIUtil.setFont(share, UIUtil.CWNFont.NEVIS, this);
			
			Insights.startSession("CANWE_NETWORK", null, 20, this);
			Insights.addEvent("Page View - Invite");
			
			mShowLoadingBanner = false;
		} catch (Exception e) {
			Logger.error("", e);
		}
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		
		// Cancelled picks and results for other request codes fall through with no action.
		if (resultCode == RESULT_OK && reqCode == CONTACT_PICKER_RESULT) {
			try {
				
				Uri uri = data.getData();
				// The picker returns a contact URI ending in the contact's ID (for example
				// ".../contacts/42" gives "42"), which both lookups use to filter data rows.
				String contactId = uri.getLastPathSegment();
				Logger.debug("Contact ID: " + contactId);
				
				ArrayList<String> emails = getEmailsForContact(contactId);
				ArrayList<String> phoneNumbers = getPhoneNumbersForContact(contactId);
				// Phone numbers are appended after emails, so two emails and one phone give items
				// [email1, email2, phone] in that order.
				emails.addAll(phoneNumbers);
				
				// A contact with neither an email nor a phone gets only a toast and no dialog.
				if (emails.size() == 0) {
					Toast.makeText(this, getResources().getString(R.string.no_email_phone), Toast.LENGTH_SHORT).show();
				} else {
					mContactItems = new String[emails.size()];
					mContactItems = emails.toArray(mContactItems);
					
					showContactDialog();
				}
				
			} catch (Exception error) {
				Logger.error("", error);
			}
		}
		
	}
	
	/**
	 * Collects the address column of every Email data row whose contact ID matches, in cursor
	 * order. On any exception the error is logged and the rows gathered so far are returned, so
	 * the caller always gets a list, possibly empty.
	 */
	private ArrayList<String> getEmailsForContact(String contactId) {
		ArrayList<String> emails = new ArrayList<String>();
		
		try {
			Cursor cursor = getContentResolver().query(Email.CONTENT_URI, null, Email.CONTACT_ID + "=?", new String[] { contactId }, null);
			int emailIdx = cursor.getColumnIndex(Email.DATA);
			
			// moveToFirst is false on an empty cursor, leaving the list empty; otherwise the first
			// row is read and the loop reads the rest.
			if (cursor.moveToFirst()) {
				emails.add(cursor.getString(emailIdx));
				while (cursor.moveToNext()) {
					emails.add(cursor.getString(emailIdx));
				}
			}
			cursor.close();
		} catch (Exception e) {
			Logger.error("getEmailsForContact", e);
		}
		
		return emails;
	}
	
	/**
	 * Same pattern as getEmailsForContact, reading the number column of matching Phone data rows.
	 */
	private ArrayList<String> getPhoneNumbersForContact(String contactId) {
		ArrayList<String> phoneNumbers = new ArrayList<String>();
		
		try {
			Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=?", new String[] { contactId }, null);
	    	int phoneIdx = cursor.getColumnIndex(Phone.NUMBER);
	    	
	    	if (cursor.moveToFirst()) {
	    		phoneNumbers.add(cursor.getString(phoneIdx));
	    		
	    		while (cursor.moveToNext()) {
	    			phoneNumbers.add(cursor.getString(phoneIdx));
	    		}
	    	}
	    	cursor.close();
		} catch (Exception e) {
			Logger.error("getPhoneNumbersForContact", e);
		}
		
		return phoneNumbers;
	}

	/**
	 * Nothing is preselected (-1), and there is no confirm button: tapping an item sends the
	 * invite at once.
	 */
	private void showContactDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.invite_via))
				.setSingleChoiceItems(mContactItems, -1, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						try {
							String connectVia = mContactItems[which];
							
							Intent i = null;
							
							// The "@" test is the only thing separating email addresses from phone
							// numbers here.
							if (connectVia.contains("@")) {
								Insights.addEvent("Invited Contacts", new String[] { "count", "method" },
										new String[] { "1", "Email" });
								
								i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								
								// EXTRA_EMAIL takes an array of recipients; here it holds just the
								// chosen address.
								i.putExtra(Intent.EXTRA_EMAIL, new String[] { connectVia });
								i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.addressbook_invite_email_default_subject));
								i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.addressbook_invite_email_default_message));
								
							}
							else {
								Insights.addEvent("Invited Contacts", new String[] { "count", "method" },
										new String[] { "1", "Text" });
								
								// The "sms:" URI carries the number as recipient, while the
								// message text goes in the "sms_body" extra.
								i = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + connectVia));
								i.putExtra("sms_body", getResources().getString(R.string.addressbook_invite_text_default_message));
							}
							
							// The chooser lets the user pick which installed app handles the
							// intent; the dialog is dismissed only if starting it did not throw.
							startActivity(Intent.createChooser(i, "Send invite..."));
							
							dialog.dismiss();
						} catch (Exception e) {
							Logger.error("", e);
						}
					}
					
				}).show();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop so each visible period forms one Flurry session.
		FlurryAgent.onStartSession(this, AnalyticsUtil.FLURRY_API_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	public void onContactsClick(View v) {
		Insights.addEvent("Contacts Pressed");
		
		// ACTION_PICK on the Contacts URI returns the chosen contact's URI to onActivityResult
		// under CONTACT_PICKER_RESULT.
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
	}
	
	public void onLinkedInClick(View v) {
		Insights.addEvent("LinkedIn Pressed");
		Intent intent = new Intent(this, InviteLinkedInActivity.class);
		startActivity(intent);
	}

	public void onShareClick(View v) {
		Insights.addEvent("Share on LinkedIn Pressed");

		Intent intent = new Intent(this, ShareActivity.class);
		startActivity(intent);
	}

}
