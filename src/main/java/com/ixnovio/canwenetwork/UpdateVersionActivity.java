/*
 * Shows an update prompt that Back cannot dismiss; the update action opens UPDATE_URL with
 * ACTION_VIEW in whichever app handles it.
 */
package com.ixnovio.canwenetwork;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class UpdateVersionActivity extends Activity {

	private static final String UPDATE_URL = "http://app-update.example/go";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_version);
	}
	
	/**
	 * Returning without calling super swallows the Back press.
	 */
	@Override
	public void onBackPressed() {
		return;
	}
	
	public void onUpdateClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UPDATE_URL));
		startActivity(intent);
	}
}
