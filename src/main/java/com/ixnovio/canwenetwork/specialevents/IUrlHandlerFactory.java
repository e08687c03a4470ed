package com.ixnovio.canwenetwork.specialevents;

import android.app.Activity;
import android.webkit.WebView;

public interface IUrlHandlerFactory {

	public final static String CANWE_PREFIX = "canwe://";
	public final static String CLOSE_WINDOW = "CLOSE_WINDOW";
	
	/**
	 * Returns null when the link has no handler, so callers must check before calling handleUrl.
	 */
	public IUrlHandler getHandler(Activity activity, WebView webView, String url);
		
}
