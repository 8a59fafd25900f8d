package com.veldaza.edufileviewer;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The item view's client: dismisses the loading dialog that gotoUrl shows once the page has loaded. */
public class CustomWebViewClient extends WebViewClient {
	private EFVViewer _activity;
	
	public CustomWebViewClient(EFVViewer activity) {
		_activity = activity;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		
		if (_activity._webProgressDialog != null && _activity._webProgressDialog.isShowing()) {
			_activity._webProgressDialog.dismiss();
		}
	}
}
