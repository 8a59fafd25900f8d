/*
 * Handles navigation for the main WebView. External http and https links open in another app
 * through an ACTION_VIEW intent. Pages whose URL contains "talk." get a polling script that
 * reports changes in the unread chat count to the Android bridge.
 */
package com.veldaza.edufileviewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainWebViewClient extends WebViewClient {

    private Context context = null;

    public MainWebViewClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The "http" prefix also covers https. Links to the excluded host, and non-http schemes,
        // return false and load inside the WebView.
        if (url.startsWith("http")
                && !"talk.viewer.example".equals(Uri.parse(url).getHost())) {
            Intent intent = new Intent(
                    android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            this.context.startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (url.contains("talk.")) {
            // The script checks every 500 ms and calls updateChatCount only when the count differs
            // from the last one seen, so the bridge receives one call per change.
            view.loadUrl("javascript: window.setInterval(()=> { " +
                    "if(window.unreadMessages != window.edusystem.chat.unreadMessages) { " +
                    "window.unreadMessages=window.edusystem.chat.unreadMessages; " +
                    "window.Android.updateChatCount(window.edusystem.chat.unreadMessages); " +
                    "}}, 500);");
        }
    }
}
