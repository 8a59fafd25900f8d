package com.veldaza.edufileviewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import eduserver.EduServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: Robolectric launches MainActivity as the launcher does, with the edu server's stand-in
 * (stubs/) serving target/eduserver on server_url's port, and prints what the main screen loaded.
 * Not a test of the plain run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	
	@Test
	public void start() throws Exception {
		File folder = new File("target/eduserver");
		folder.mkdirs();
		HttpServer server = EduServer.start(folder, 8765);
		try {
			Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.veldaza.edufileviewer");
			MainActivity main = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class), launcher).setup().get();
			WebView webView = main.findViewById(R.id.webView);
			System.out.println("Launched " + main.getClass().getName() + " (tablet: " + main._isTablet + ")");
			System.out.println("Main screen loaded: " + shadowOf(webView).getLastLoadedUrl());
			
			// the page asks for its stored data once it is ready; the user grants storage
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			((MainJavasScriptInterface) shadowOf(webView).getJavascriptInterface("Android")).continueLoading();
			System.out.println("Handed to the page: " + shadowOf(webView).getLastLoadedUrl());
		} finally {
			server.stop(0);
		}
	}
}
