package com.ixnovio.canwenetwork.specialevents.impl;

import android.app.Activity;
import android.webkit.WebView;

import com.ixnovio.canwenetwork.specialevents.IUrlHandler;
import com.ixnovio.canwenetwork.specialevents.IUrlHandlerFactory;
import com.ixnovio.canwenetwork.utils.Logger;

public class UrlHandlerFactory implements IUrlHandlerFactory {
	
	public IUrlHandler getHandler(Activity activity, WebView webview, String url) {
		IUrlHandler handler = null;
		try {
			// Only links with the canwe prefix are handled; other links give null.
			if(url.startsWith(CANWE_PREFIX)) {
				// Matches the close marker anywhere in the link, not only right after the prefix.
				if(url.contains(CLOSE_WINDOW)) {
					handler = new CloseWindowUrlHandler(activity);
				}
			}
		}
		catch(Exception e) {
			// A null url lands here and the method returns null.
			Logger.error("", e);
		}
		return handler;
	}
		
}
