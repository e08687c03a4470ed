/*
 * Shows an error dialog over a transparent theme in one of two layouts. Retry mode shows retry and
 * cancel buttons; otherwise a single OK button appears, and a connection error switches the text
 * to an offline message. For connection errors, the static showConnectivityDialog keeps one dialog
 * at a time and a static retry task, and pressing OK rechecks connectivity, then either runs that
 * task or gives up. The back key and the offline path broadcast CWNProgDialog.DISMISS_DIALOG, so
 * any waiting progress dialog closes too.
 */
package com.ixnovio.canwenetwork.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.network.impl.RequestSender;

public class CWNErrorDialog extends Dialog {
	
	private Context mContext;
	/**
	 * Static, so OK runs the task given to the latest showConnectivityDialog call, whichever
	 * instance is clicked.
	 */
	private static RequestSender.SendRequestTask mRetryTask;
	/**
	 * The most recent connectivity dialog; a new call closes it, if it is still showing, before
	 * replacing it.
	 */
	private static CWNErrorDialog mConnectionDialog;
	private RequestSender.SendRequestTask mRequest; 
	private Boolean mRetry;
	private Boolean mConnectionError;

	public CWNErrorDialog(Context context, boolean retry, boolean connectionError) {
		super(context, R.style.Theme_Transparent);
		mContext = context;
		mRetry = retry;
		mConnectionError = connectionError;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error_dialog);
		
		View retryButtons = findViewById(R.id.buttons);
		View okButton = findViewById(R.id.ok);
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView msg = (TextView) findViewById(R.id.message);
		// Default title, replaced below only for a connection error shown without retry.
		title.setText("Something went wrong");
				
		if(mRetry) {
			retryButtons.setVisibility(View.VISIBLE);
			okButton.setVisibility(View.GONE);
			
			((Button) findViewById(R.id.retry)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onRetryClick();
				}
			});
			((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onCancelClick();
				}
			});
		}
		else {
			retryButtons.setVisibility(View.GONE);
			okButton.setVisibility(View.VISIBLE);

			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onOkClick();
				}
			});
			
			// The offline text applies only when retry is off, which is how showConnectivityDialog
			// builds the dialog.
			if(mConnectionError) {
				title.setText("You aren't online!");
				msg.setText("Please reconnect and try again.");
			}
		}
	}
	
    @Override
	public void onBackPressed() {
    	mContext.sendBroadcast(new Intent(CWNProgDialog.DISMISS_DIALOG));    	
		super.onBackPressed();
	}
    
    public static void showConnectivityDialog(Context context, RequestSender.SendRequestTask retry) {
    	if(mConnectionDialog != null) {
    		if(mConnectionDialog.isShowing()) {
    			mConnectionDialog.dismiss();
    		}
    	}
    	mRetryTask = retry;
    	mConnectionDialog = new CWNErrorDialog(context, false, true);
		mConnectionDialog.show();
    }
    
    private void onOkClick() {
    	if(mConnectionError) {
    		// Lets check if they are back online
    		ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    		// No active network, or one that is not connected, counts as still offline: progress
    		// dialogs are told to close and the request is dropped. Otherwise the stored task runs
    		// again.
    		if (connectivityManager.getActiveNetworkInfo() == null || !connectivityManager.getActiveNetworkInfo().isConnected()) {
    			mContext.sendBroadcast(new Intent(CWNProgDialog.DISMISS_DIALOG));    	
    			dismiss();
    		}
    		else {
    			mRetryTask.execute();
    			dismiss();
    		}
    	}
    	else {
    		dismiss();
    	}
    }
    
    private void onRetryClick() {
    	// Does nothing when no request task is set on this instance.
    	if(mRequest != null) {
    		mRequest.execute();
    	}
    }

    private void onCancelClick() {
		dismiss();
    }
	
}
