/*
 * Action that closes the window by finishing the activity it was built with; the factory uses it
 * for the close-window command URL.
 */
package com.ixnovio.canwenetwork.specialevents.impl;

import android.app.Activity;

import com.ixnovio.canwenetwork.specialevents.IUrlHandler;

public class CloseWindowUrlHandler implements IUrlHandler {

	private Activity mActivity;
	public CloseWindowUrlHandler(Activity activity) {
		mActivity = activity;
	}

	public void handleUrl() {
		mActivity.finish();		
	}

}
