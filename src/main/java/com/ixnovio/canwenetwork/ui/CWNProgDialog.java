/*
 * Progress dialog that can be closed from anywhere in the app by broadcasting DISMISS_DIALOG: each
 * successful show registers a receiver for that action on the stored context, and dismiss removes
 * it. The static show follows the same steps as ProgressDialog.show but builds this subclass, so
 * the returned dialog listens for the broadcast.
 */
package com.ixnovio.canwenetwork.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixnovio.canwenetwork.utils.Logger;

public class CWNProgDialog extends ProgressDialog {

	public static final String DISMISS_DIALOG = "com.ixnovio.canwenetwork.dismiss_dialog";
	private Context mContext;

	public CWNProgDialog(Context context) {
		super(context);
		mContext = context;
	} 
	
	public static CWNProgDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		CWNProgDialog dialog = new CWNProgDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	@Override
	public void show() {
		try {
			// The receiver is registered for each show that succeeds and unregistered in dismiss, so
			// each show must be paired with a dismiss.
			super.show();
			mContext.registerReceiver(mDismissReceiver, new IntentFilter(DISMISS_DIALOG));
		}
		catch(Exception e) {
			Logger.error("CWNProgDialog - show", e);
		}	
	}
	
	@Override
	public void dismiss() {
		try {
			// The receiver is removed before the window closes; errors from either step are
			// logged, not thrown.
			mContext.unregisterReceiver(mDismissReceiver);
			super.dismiss();
		}
		catch(Exception e) {
			Logger.error("CWNProgDialog - dismiss", e);
		}
	}
	
	/**
	 * Calls this dialog's own dismiss, so one broadcast both closes the dialog and unregisters the
	 * receiver.
	 */
	private BroadcastReceiver mDismissReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			dismiss();
		}
	};
	
	
}
