/*
 * Runs MainActivity under Robolectric against a local EduServer on port 8765 whose files sit in
 * one temporary folder shared by all tests. Each test launches the activity through its launcher
 * intent, takes the object registered on the main WebView as "Android" and calls it as the page
 * would. The results are checked as the last URL loaded into the WebView, files under the
 * EduFileViewer folder, started intents and toasts. Background tasks are awaited by idling the
 * main looper until a toast appears.
 */
package com.veldaza.edufileviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import eduserver.EduServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the main screen does, through MainJavasScriptInterface as the edu system's page calls it, with the stubs/ server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static File _serverDir;
	private static HttpServer _server;
	
	private MainActivity _main;
	private WebView _webView;
	private MainJavasScriptInterface _page;
	private File _edufileDir;
	
	/** Stands in for the device's media provider, which Robolectric lacks and which scans the camera's output file. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Answers a call with the file URI of the path passed as 'arg'.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}
	
	@BeforeClass
	public static void startServer() throws Exception {
		_serverDir = Files.createTempDirectory("eduserver").toFile();
		// Started once for the whole class; the app's server URL must point at this port, as
		// launchLoadsTheEduPage checks.
		_server = EduServer.start(_serverDir, 8765);
	}
	
	@AfterClass
	public static void stopServer() {
		_server.stop(0);
	}
	
	@Before
	public void launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.veldaza.edufileviewer");
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		// setup() runs onCreate through onResume, so the server page has already been loaded.
		_main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		_webView = _main.findViewById(R.id.webView);
		// The object the page's scripts reach as window.Android; tests call it directly.
		_page = (MainJavasScriptInterface) shadowOf(_webView).getJavascriptInterface("Android");
		_edufileDir = new File(Environment.getExternalStorageDirectory(), "EduFileViewer");
	}
	
	private String script() {
		// runScript sends scripts as "javascript:" URLs, so the last loaded URL is the last script
		// the activity sent.
		return shadowOf(_webView).getLastLoadedUrl();
	}
	
	private String read(String path) {
		return IOUtils.readFile(new File(_edufileDir, path).getAbsolutePath());
	}
	
	private void write(String path, String data) {
		// Creates parent folders so a profile's subfolders can be filled before a call.
		new File(_edufileDir, path).getParentFile().mkdirs();
		IOUtils.saveDataToFile(new File(_edufileDir, path).getAbsolutePath(), data);
	}
	
	private String awaitToast() throws InterruptedException {
		// Polls up to 400 times, 25 ms apart (about 10 seconds), idling the main looper so an
		// AsyncTask's onPostExecute can run; returns null if no toast came.
		for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		return ShadowToast.getTextOfLatestToast();
	}
	
	@Test
	public void launchLoadsTheEduPage() {
		assertEquals("http://localhost:8765", script());
		assertTrue(shadowOf(_webView).getWebViewClient() instanceof MainWebViewClient);
		assertTrue(_webView.getSettings().getJavaScriptEnabled());
		assertTrue(new File(_edufileDir, "html/Viewer.html").isFile());
		assertFalse(_page.isTablet());
		
		// The new activity sees an xlarge screen, which meets the >= large test.
		RuntimeEnvironment.setQualifiers("+xlarge");
		assertTrue(Robolectric.setupActivity(MainActivity.class)._isTablet);
	}
	
	@Test
	public void continueLoadingAsksForStorageFirst() {
		write("profiles.json", "[{\"eduUsername\":\"ann\"}]");
		write("uploads.json", "{\"UUID\":\"u\"}");
		_page.continueLoading();
		ShadowActivity.PermissionsRequest request = shadowOf(_main).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// The URL is unchanged, so no script was sent before the permission was granted.
		assertEquals("http://localhost:8765", script());
		
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Delivers the grant as the system would, with the code the activity asked with.
		_main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		// The missing courses and lessons files become [].
		assertEquals("javascript: controller.loadLocalData([{\"eduUsername\":\"ann\"}], [], [], {\"UUID\":\"u\"})", script());
	}
	
	@Test
	public void continueLoadingOnceGranted() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		_page.continueLoading();
		assertNull(shadowOf(_main).getLastRequestedPermission());
		assertEquals("javascript: controller.loadLocalData([], [], [], {})", script());
	}
	
	@Test
	public void profiles() throws Exception {
		_page.executeCommand("edit-profile");
		assertEquals("javascript: controller.saveProfile()", script());
		
		_page.saveProfile("ann", "pw1", "A1");
		_page.saveProfile("bob", "pw2", "B2");
		// Saving the same eduUsername again replaces the first entry in place.
		_page.saveProfile("ann", "pw3", "A1");
		JSONArray profiles = new JSONArray(read("profiles.json"));
		assertEquals(2, profiles.length());
		assertEquals("pw3", profiles.getJSONObject(0).getString("eduPassword"));
		assertEquals("B2", profiles.getJSONObject(1).getString("accountID"));
		
		_page.loadProfiles("[{\"eduUsername\":\"ann\",\"authUsername\":\"a1\"},{\"eduUsername\":\"bob\",\"authUsername\":\"b2\"}]");
		write("a1/Lessons/x.epl", "x");
		_page.deleteProfile("a1", "ann");
		assertEquals("[{\"eduUsername\":\"bob\",\"authUsername\":\"b2\"}]", read("profiles.json"));
		// The deleted profile's folder goes with all its lessons.
		assertFalse(new File(_edufileDir, "a1").exists());
	}
	
	@Test
	public void savesAndListsLessons() throws Exception {
		_page.saveLessons("[{\"name\":\"Math\"}]", "[{\"fileName\":\"f1\"}]");
		assertEquals("[{\"name\":\"Math\"}]", read("courses.json"));
		assertEquals("[{\"fileName\":\"f1\"}]", read("lessons.json"));
		
		write("ann/Lessons/f1.epl", "x");
		String lessons = "[{\"authUsername\":\"ann\",\"fileName\":\"f1\",\"courseName\":\"Math\"},"
				+ "{\"authUsername\":\"ann\",\"fileName\":\"f2\",\"courseName\":\"Art\"},"
				+ "{\"authUsername\":\"bob\",\"fileName\":\"f1\",\"courseName\":\"Math\"}]";
		// The one-argument form applies no filter. Only the first profile's f1 exists on disk, so
		// the same file name under the other profile is still false.
		_page.loadLessons(lessons);
		assertEquals("javascript: controller.setLessons([{\"authUsername\":\"ann\",\"fileName\":\"f1\",\"courseName\":\"Math\",\"downloaded\":true},"
				+ "{\"authUsername\":\"ann\",\"fileName\":\"f2\",\"courseName\":\"Art\",\"downloaded\":false},"
				+ "{\"authUsername\":\"bob\",\"fileName\":\"f1\",\"courseName\":\"Math\",\"downloaded\":false}])", script());
		
		// Both filters are applied, leaving one lesson.
		_main.loadLessons(lessons, "ann", "Math");
		assertEquals("javascript: controller.setLessons([{\"authUsername\":\"ann\",\"fileName\":\"f1\",\"courseName\":\"Math\",\"downloaded\":true}])", script());
	}
	
	@Test
	public void downloadsLessonFromTheServer() throws Exception {
		new File(_serverDir, "lessons").mkdirs();
		Files.write(new File(_serverDir, "lessons/f1.epl").toPath(), "<Lesson/>".getBytes());
		// An existing entry with an extra field checks that the download merges into it.
		write("ann/downloads.json", "[{\"id\":\"f1\",\"notes\":\"mine\",\"courseName\":\"Old\"}]");
		
		_page.downloadLesson("ann", "f1", "Math", "G1", "2027-06-30");
		// Blocks until the background task reports.
		assertEquals("Lesson downloaded", awaitToast());
		assertEquals("<Lesson/>", read("ann/Lessons/f1.epl"));
		JSONObject entry = new JSONArray(read("ann/downloads.json")).getJSONObject(0);
		assertEquals("mine", entry.getString("notes"));
		assertEquals("Math", entry.getString("courseName"));
		assertEquals("2027-06-30", entry.getString("expiryDate"));
	}
	
	@Test
	public void downloadOfAMissingLessonFails() throws Exception {
		// The server has no such lesson, so the request fails before anything is stored.
		_page.downloadLesson("ann", "none", "Math", "G1", "");
		assertEquals("Lesson download failed", awaitToast());
		assertFalse(new File(_edufileDir, "ann/Lessons/none.epl").exists());
		assertFalse(new File(_edufileDir, "ann/downloads.json").exists());
	}
	
	@Test
	public void viewsLessonAndTakesBackItsProgress() {
		// Two entries share fileName "f1"; only the one whose courseName matches supplies
		// messages.
		write("lessons.json", "[{\"fileName\":\"f1\",\"courseName\":\"Art\",\"messages\":\"no\"},{\"fileName\":\"f1\",\"courseName\":\"Math\",\"messages\":\"Due Monday\"}]");
		_page.viewLesson("ann", "f1", "Math");
		
		Intent intent = shadowOf(_main).getNextStartedActivity();
		assertEquals(EFVViewer.class.getName(), intent.getComponent().getClassName());
		assertEquals(new File(_edufileDir, "ann/Lessons/f1.epl").getAbsolutePath(), intent.getStringExtra("lessonpath"));
		assertEquals(_edufileDir.getAbsolutePath(), intent.getStringExtra("edufilePath"));
		assertEquals("ann", intent.getStringExtra("username"));
		assertEquals("f1", intent.getStringExtra("lessonId"));
		// Comes from the test environment's default locale.
		assertEquals("en", intent.getStringExtra("language"));
		assertEquals("Due Monday", intent.getStringExtra("messages"));
		
		// Delivers the viewer's result under REQUEST_LESSON, which reports progress for the lesson
		// last opened.
		shadowOf(_main).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("progress", "12"));
		assertEquals("javascript: controller.setLessonProgress(\"f1\", \"12\")", script());
	}
	
	@Test
	public void deletesLesson() throws Exception {
		write("ann/Lessons/f1.epl", "x");
		write("ann/Lessons/f2.epl", "x");
		write("ann/downloads.json", "[{\"id\":\"f1\"},{\"id\":\"f2\"}]");
		write("bob/Lessons/f1.epl", "x");
		// Deletes across every profile folder; the f2 file and its downloads entry stay.
		_page.deleteLesson("f1");
		
		assertFalse(new File(_edufileDir, "ann/Lessons/f1.epl").exists());
		assertFalse(new File(_edufileDir, "bob/Lessons/f1.epl").exists());
		assertTrue(new File(_edufileDir, "ann/Lessons/f2.epl").exists());
		assertEquals("[{\"id\":\"f2\"}]", read("ann/downloads.json"));
	}
	
	@Test
	public void opensEvaluation() {
		_page.viewEvaluation("7", "I agree", "[1,2]", "true", "t&9");
		Intent intent = shadowOf(_main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Each query value is encoded on its own, including & as %26.
		assertEquals("http://localhost:8765/evaluation?fileID=7&honorCode=I%20agree&maps=%5B1%2C2%5D&showReport=true&taskID=t%269", intent.getDataString());
	}
	
	@Test
	public void savesAndLoadsSchedules() {
		_page.saveSchedule("week", "{\"mon\":\"it's\"}");
		_page.executeCommand("load-local-schedule=week");
		// The schedule arrives as an escaped JavaScript string, not as an object.
		assertEquals("javascript: controller.loadSchedule(\"week\", \"{\\\"mon\\\":\\\"it's\\\"}\")", script());
		
		_page.executeCommand("load-local-schedule=never");
		// A schedule never saved gives an empty string.
		assertEquals("javascript: controller.loadSchedule(\"never\", \"\")", script());
	}
	
	@Test
	public void picksFilesForUpload() throws Exception {
		_page.executeCommand("browse-file-for-upload");
		Intent browse = shadowOf(_main).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, browse.getAction());
		// The last path segment "essay.txt" names the local copy.
		Uri picked = Uri.parse("content://files.example/docs/essay.txt");
		shadowOf(_main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("essay".getBytes()));
		shadowOf(_main).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(picked));
		File copy = new File(_edufileDir, "essay.txt");
		assertEquals("essay", IOUtils.readFile(copy.getAbsolutePath()));
		assertEquals("javascript: controller.setUploadFile(" + JSONObject.quote(copy.getAbsolutePath()) + ")", script());
		
		_page.browsePicture();
		assertEquals(Intent.ACTION_PICK, shadowOf(_main).getNextStartedActivity().getAction());
		
		// Registers MediaScanner under the media authority so calls to it during the camera flow
		// are answered.
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		_page.takePicture();
		Intent camera = shadowOf(_main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera returns no data; the script uses the path the activity chose for the output
		// file.
		shadowOf(_main).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("javascript: controller.setUploadFile(" + JSONObject.quote(output.getPath()) + ")", script());
	}
	
	@Test
	public void uploadsFileToTheServer() throws Exception {
		write("essay.txt", "my essay");
		// The space in the file name is encoded in the URL; the server stores the body under
		// uploads/<directory>/<fileName>.
		_page.uploadFile(new File(_edufileDir, "essay.txt").getAbsolutePath(), "essay 1.txt", "class7", "ann", "kid", "Math", "Fractions");
		assertEquals("File uploaded", awaitToast());
		assertEquals("my essay", new String(Files.readAllBytes(new File(_serverDir, "uploads/class7/essay 1.txt").toPath())));
		
		_page.saveUploads("[{\"fileName\":\"essay 1.txt\"}]", "u-1");
		// Keys keep the order they were put in: UUID, then uploads.
		assertEquals("{\"UUID\":\"u-1\",\"uploads\":[{\"fileName\":\"essay 1.txt\"}]}", read("uploads.json"));
	}
	
	@Test
	public void chatAndItsBadge() {
		_page.executeCommand("open-chat");
		// The dialog's content view holds the chat WebView as its first child.
		WebView chat = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://talk.viewer.example/", shadowOf(chat).getLastLoadedUrl());
		assertTrue(shadowOf(chat).getJavascriptInterface("Android") instanceof MainJavasScriptInterface);
		
		TextView badge = _main.findViewById(R.id.chatCount);
		assertEquals(View.GONE, badge.getVisibility());
		// The "chat-count=3" command shows the badge with that number.
		_page.executeCommand("chat-count=3");
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
		((MainJavasScriptInterface) shadowOf(chat).getJavascriptInterface("Android")).updateChatCount("0");
		assertEquals(View.GONE, badge.getVisibility());
	}
	
	@Test
	public void webViewClientKeepsTheChatInside() {
		MainWebViewClient client = (MainWebViewClient) shadowOf(_webView).getWebViewClient();
		// An external URL returns true and is opened by another app; a query that mentions the
		// chat host still counts as external.
		assertTrue(client.shouldOverrideUrlLoading(_webView, "https://news.example/a"));
		assertEquals("https://news.example/a", shadowOf(_main).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(_webView, "http://news.example/?from=talk.viewer.example"));
		assertEquals("http://news.example/?from=talk.viewer.example", shadowOf(_main).getNextStartedActivity().getDataString());
		// The chat host and file URLs stay in the WebView, and no activity is started.
		assertFalse(client.shouldOverrideUrlLoading(_webView, "http://talk.viewer.example/room"));
		assertFalse(client.shouldOverrideUrlLoading(_webView, "file:///sdcard/a.html"));
		assertNull(shadowOf(_main).getNextStartedActivity());
		
		// A finished server page adds no script; the finished chat page gets a script that reports
		// its unread count through updateChatCount.
		client.onPageFinished(_webView, "http://localhost:8765/home");
		assertEquals("http://localhost:8765", script());
		client.onPageFinished(_webView, "http://talk.viewer.example/");
		assertTrue(script().contains("window.Android.updateChatCount(window.edusystem.chat.unreadMessages)"));
	}
}
