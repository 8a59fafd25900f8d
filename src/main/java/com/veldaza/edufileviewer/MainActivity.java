/*
 * Hosts the main WebView, which loads the server page and registers a MainJavasScriptInterface
 * under the name "Android"; the public methods here store and read JSON files in an EduFileViewer
 * folder on external storage. Results go back to the page as "javascript:" URLs that call
 * controller functions, always loaded on the UI thread through runScript. The top-level files
 * profiles.json, courses.json, lessons.json and uploads.json hold shared data, while each
 * profile's downloaded lessons and its downloads.json sit in a folder named by its authUsername.
 * Lesson downloads and file uploads run in AsyncTasks that report with a toast. Results from the
 * lesson viewer, the file and picture pickers and the camera come back through onActivityResult,
 * sorted by request code, with _lessonId and _pictureFile carrying state from the start of each
 * request to its result.
 */
package com.veldaza.edufileviewer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	
	/**
	 * Request codes sort results in onRequestPermissionsResult and onActivityResult; browseFile
	 * and browsePicture share REQUEST_FILE, so both results go through the same copy step.
	 */
	private static final int REQUEST_STORAGE = 1;
	private static final int REQUEST_LESSON = 2;
	private static final int REQUEST_FILE = 3;
	private static final int REQUEST_CAMERA = 4;
	
	/**
	 * True for the large and xlarge screen size classes; public so it can be read from outside the
	 * class.
	 */
	public boolean _isTablet;
	private WebView _webView;
	private TextView _chatCount;
	/**
	 * Root of all stored data, set in onCreate before the page can call any other method.
	 */
	private File _edufileDir;
	/**
	 * Set by takePicture and read when the camera result arrives; null until a picture has been
	 * requested.
	 */
	private File _pictureFile;
	/**
	 * The id of the lesson last opened by viewLesson, which is the file name without ".epl"; it is
	 * sent back with the progress the viewer returns.
	 */
	private String _lessonId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Screen size values are ordered small < normal < large < xlarge, so masking the size bits
		// and comparing with >= LARGE counts both large and xlarge screens as tablets.
		_isTablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		_edufileDir = new File(Environment.getExternalStorageDirectory(), "EduFileViewer");
		
		// Copies every asset under html/ into the data folder on each launch, overwriting earlier
		// copies; an IOException is only logged and the server page still loads.
		try {
			File htmlDir = new File(_edufileDir, "html");
			htmlDir.mkdirs();
			for (String name : getAssets().list("html")) {
				InputStream is = getAssets().open("html/" + name);
				FileOutputStream out = new FileOutputStream(new File(htmlDir, name));
				IOUtils.copyAndClose(is, out);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		_chatCount = findViewById(R.id.chatCount);
		_webView = findViewById(R.id.webView);
		setUpWebView(_webView);
		// Only the server page is loaded here; reading local data waits until the page calls
		// continueLoading.
		_webView.loadUrl(getString(R.string.server_url));
	}
	
	/**
	 * Shared by the main view and the chat dialog's view, so both register the same interface
	 * under "Android", send the same user agent and may read local files.
	 */
	private void setUpWebView(WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MainWebViewClient(this));
		webView.addJavascriptInterface(new MainJavasScriptInterface(this), "Android");
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setUserAgentString("EduFileViewer-Android");
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowContentAccess(true);
	}
	
	/**
	 * Interface calls do not run on the UI thread, and WebView.loadUrl must, hence the post. The
	 * script is not escaped here: callers pass raw JSON or wrap strings with JSONObject.quote.
	 */
	private void runScript(final String script) {
		runOnUiThread(new Runnable() {
			public void run() {
				_webView.loadUrl("javascript: " + script);
			}
		});
	}
	
	/**
	 * Returns the whole file as text, or 'empty' when the file is absent, so callers always parse
	 * valid JSON ("[]" or "{}").
	 */
	private String readData(File file, String empty) {
		return file.exists() ? IOUtils.readFile(file.getAbsolutePath()) : empty;
	}
	
	/**
	 * For example, authUsername "a1" and name "downloads.json" give <root>/a1/downloads.json.
	 */
	private File profileFile(String authUsername, String name) {
		return new File(new File(_edufileDir, authUsername), name);
	}
	
	/** The index of the entry of 'array' whose 'key' is 'value', or the array's length when there is none */
	private int indexOf(JSONArray array, String key, String value) throws JSONException {
		// optString yields "" for a missing key, so an entry without 'key' matches only an empty
		// 'value'. Returning the length on a miss lets callers write put(index, value) as an
		// upsert: replace the match, or append.
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).optString(key).equals(value)) {
				return i;
			}
		}
		return array.length();
	}
	
	/** The entries of 'array' whose 'key' is not 'value' */
	private JSONArray without(JSONArray array, String key, String value) throws JSONException {
		// Builds a new array and leaves the input untouched; entries without 'key' count as "" and
		// are kept unless 'value' is empty.
		JSONArray kept = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (!array.getJSONObject(i).optString(key).equals(value)) {
				kept.put(array.get(i));
			}
		}
		return kept;
	}
	
	public void continueLoading() {
		// From Android 6 the storage permission is asked for at run time. Without it the method
		// asks and returns, and onRequestPermissionsResult calls it again once it is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE);
			return;
		}
		
		// The four files' contents are put into the call as JSON literals; missing files become
		// [], [], [] and {}.
		runScript("controller.loadLocalData("
				+ readData(new File(_edufileDir, "profiles.json"), "[]") + ", "
				+ readData(new File(_edufileDir, "courses.json"), "[]") + ", "
				+ readData(new File(_edufileDir, "lessons.json"), "[]") + ", "
				+ readData(new File(_edufileDir, "uploads.json"), "{}") + ")");
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denial, or a cancelled request with empty grantResults, leaves the page without local
		// data and asks no more.
		if (requestCode == REQUEST_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			continueLoading();
		}
	}
	
	public void invokeSaveProfile() {
		// Hands the save back to the page, which then stores the profile through saveProfileData.
		runScript("controller.saveProfile()");
	}
	
	/**
	 * Upsert keyed by eduUsername. Saving (ann, pw1), (bob, pw2), then (ann, pw3) finds index 0
	 * for the third call and replaces that entry, so the array keeps 2 entries. The new object
	 * replaces the whole entry, so fields written by loadProfilesJson, such as authUsername, are
	 * dropped.
	 */
	public void saveProfileData(String eduUsername, String eduPassword, String accountID) {
		File profilesFile = new File(_edufileDir, "profiles.json");
		try {
			JSONArray profiles = new JSONArray(readData(profilesFile, "[]"));
			JSONObject profile = new JSONObject();
			profile.put("eduUsername", eduUsername);
			profile.put("eduPassword", eduPassword);
			profile.put("accountID", accountID);
			
			profiles.put(indexOf(profiles, "eduUsername", eduUsername), profile);
			
			IOUtils.saveDataToFile(profilesFile.getAbsolutePath(), profiles.toString());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	public void loadProfilesJson(String json) {
		// Overwrites profiles.json with the page's text as given; nothing is parsed or checked.
		IOUtils.saveDataToFile(new File(_edufileDir, "profiles.json").getAbsolutePath(), json);
	}
	
	/**
	 * The trimmed list is written before the profile folder is removed, so if the folder deletion
	 * throws, the entry is already gone but the files remain.
	 */
	public void deleteProfile(String authUsername, String eduUsername) {
		File profilesFile = new File(_edufileDir, "profiles.json");
		try {
			JSONArray profiles = without(new JSONArray(readData(profilesFile, "[]")), "eduUsername", eduUsername);
			IOUtils.saveDataToFile(profilesFile.getAbsolutePath(), profiles.toString());
			IOUtils.deleteRecursive(new File(_edufileDir, authUsername));
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
	}
	
	public void saveLessons(String coursesJson, String lessonsJson) {
		// Both files are overwritten verbatim; continueLoading later passes them back to the page
		// unchanged.
		IOUtils.saveDataToFile(new File(_edufileDir, "courses.json").getAbsolutePath(), coursesJson);
		IOUtils.saveDataToFile(new File(_edufileDir, "lessons.json").getAbsolutePath(), lessonsJson);
	}
	
	/**
	 * An empty authUsername or courseName disables that filter. Each lesson kept gets a
	 * "downloaded" flag. For example, with only <root>/ann/Lessons/f1.epl on disk, lessons (ann,
	 * f1), (ann, f2) and (bob, f1) get true, false and false. On a JSON error, whatever was
	 * collected so far is still sent.
	 */
	public void loadLessons(String lessonsJson, String authUsername, String courseName) {
		JSONArray result = new JSONArray();
		try {
			JSONArray lessons = new JSONArray(lessonsJson);
			for (int i = 0; i < lessons.length(); i++) {
				JSONObject lesson = lessons.getJSONObject(i);
				if ((!authUsername.equals("") && !authUsername.equals(lesson.optString("authUsername")))
						|| (!courseName.equals("") && !courseName.equals(lesson.optString("courseName")))) {
					continue;
				}
				
				// The profile's lesson file list is read again for every lesson, not cached.
				ArrayList<String> files = IOUtils.getLessonFiles(lesson.optString("authUsername"));
				// Lesson entries store the file name without the extension, so ".epl" is appended
				// to match the name on disk.
				lesson.put("downloaded", files.contains(lesson.optString("fileName") + ".epl"));
				result.put(lesson);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		runScript("controller.setLessons(" + result.toString() + ")");
	}
	
	public void downloadLesson(String authUsername, String fileName, String courseName, String courseGroup, String expiryDate) {
		DownloadTask task = new DownloadTask();
		// DownloadTask reads its parameters by position, so this order must stay the same.
		task.execute(authUsername, fileName, courseName, courseGroup, expiryDate);
	}
	
	public void viewLesson(String authUsername, String fileName, String courseName) {
		// Removes every ".epl" in the name, not only a trailing one; the id is kept for the result
		// in onActivityResult.
		_lessonId = fileName.replace(".epl", "");
		
		// Only an entry matching both fileName and courseName supplies messages; with none, a null
		// extra is passed. In the test, two entries share "f1" and only the "Math" one is used.
		String messages = null;
		try {
			JSONArray lessons = new JSONArray(readData(new File(_edufileDir, "lessons.json"), "[]"));
			for (int i = 0; i < lessons.length(); i++) {
				JSONObject lesson = lessons.getJSONObject(i);
				if (lesson.optString("fileName").equals(_lessonId) && lesson.optString("courseName").equals(courseName) && lesson.has("messages")) {
					messages = lesson.getString("messages");
					break;
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		Intent intent = new Intent(this, EFVViewer.class);
		// fileName is used as given for the path, while _lessonId above has the extension removed.
		intent.putExtra("lessonpath", profileFile(authUsername, "Lessons/" + fileName).getAbsolutePath());
		intent.putExtra("edufilePath", _edufileDir.getAbsolutePath());
		intent.putExtra("username", authUsername);
		intent.putExtra("lessonId", _lessonId);
		intent.putExtra("language", Locale.getDefault().getLanguage());
		intent.putExtra("messages", messages);
		// The viewer's progress comes back in onActivityResult under REQUEST_LESSON.
		startActivityForResult(intent, REQUEST_LESSON);
	}
	
	/**
	 * Every child of the root, including html and schedules, is treated as a profile folder;
	 * deleting a file that does not exist just returns false. listFiles returns null when the root
	 * is missing or is not a folder.
	 */
	public void deleteLesson(String fileName) {
		File[] profiles = _edufileDir.listFiles();
		if (profiles == null) {
			return;
		}
		
		for (File profile : profiles) {
			new File(profile, "Lessons/" + fileName + ".epl").delete();
			
			File downloadsFile = new File(profile, "downloads.json");
			if (downloadsFile.exists()) {
				try {
					// DownloadTask stores "id" without the extension, so the same bare fileName
					// matches here.
					JSONArray downloads = without(new JSONArray(readData(downloadsFile, "[]")), "id", fileName);
					IOUtils.saveDataToFile(downloadsFile.getAbsolutePath(), downloads.toString());
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	public void viewEvaluation(String fileID, String honorCode, String mapsArray, String showReport, String taskID) {
		String url = getString(R.string.server_url) + "/evaluation?fileID=" + Uri.encode(fileID) + "&honorCode=" + Uri.encode(honorCode)
				+ "&maps=" + Uri.encode(mapsArray) + "&showReport=" + Uri.encode(showReport) + "&taskID=" + Uri.encode(taskID);
		
		// Opens in whatever app handles the view intent, outside this WebView.
		Intent target = new Intent(Intent.ACTION_VIEW);
		target.setData(Uri.parse(url));
		
		startActivity(target);
	}
	
	/**
	 * The name becomes the file name: "week" is stored as schedules/week.json.
	 */
	public void saveSchedule(String scheduleName, String scheduleData) {
		File schedulesDir = new File(_edufileDir, "schedules");
		schedulesDir.mkdirs();
		IOUtils.saveDataToFile(new File(schedulesDir, scheduleName + ".json").getAbsolutePath(), scheduleData);
	}
	
	public void loadLocalSchedule(String scheduleName) {
		// A missing schedule gives "". Both values go to the page as quoted string literals, so it
		// receives the schedule JSON as a string to parse, not as an object.
		String data = readData(new File(_edufileDir, "schedules/" + scheduleName + ".json"), "");
		runScript("controller.loadSchedule(" + JSONObject.quote(scheduleName) + ", " + JSONObject.quote(data) + ")");
	}
	
	public void browseFile() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Any MIME type; CATEGORY_OPENABLE limits the choice to content that can be opened as a
		// stream, which the copy in onActivityResult needs.
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, REQUEST_FILE);
	}
	
	public void browsePicture() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, REQUEST_FILE);
	}
	
	public void takePicture() {
		// The current time in milliseconds keeps names apart; the camera app writes into this file
		// through EXTRA_OUTPUT.
		_pictureFile = new File(_edufileDir, "picture" + System.currentTimeMillis() + ".jpg");
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(_pictureFile));
		startActivityForResult(intent, REQUEST_CAMERA);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, and _lessonId and _pictureFile keep their values.
		if (resultCode != RESULT_OK) {
			return;
		}
		
		if (requestCode == REQUEST_LESSON && data != null) {
			runScript("controller.setLessonProgress(" + JSONObject.quote(_lessonId) + ", " + JSONObject.quote(data.getStringExtra("progress")) + ")");
		} else if (requestCode == REQUEST_CAMERA) {
			// The camera returns no data needed here; the path comes from _pictureFile, set in
			// takePicture.
			runScript("controller.setUploadFile(" + JSONObject.quote(_pictureFile.getAbsolutePath()) + ")");
		} else if (requestCode == REQUEST_FILE && data != null && data.getData() != null) {
			try {
				File file = new File(_edufileDir, data.getData().getLastPathSegment());
				InputStream is = getContentResolver().openInputStream(data.getData());
				FileOutputStream out = new FileOutputStream(file);
				IOUtils.copyAndClose(is, out);
				
				runScript("controller.setUploadFile(" + JSONObject.quote(file.getAbsolutePath()) + ")");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * UploadTask gets the local path as params[0] and the full upload URL, with every query value
	 * encoded, as params[1].
	 */
	public void uploadFile(String filePath, String fileName, String directory, String profileName, String childName, String courseName, String courseTitle) {
		UploadTask task = new UploadTask();
		task.execute(filePath, getString(R.string.server_url) + "/upload?fileName=" + Uri.encode(fileName) + "&directory=" + Uri.encode(directory)
				+ "&profileName=" + Uri.encode(profileName) + "&childName=" + Uri.encode(childName)
				+ "&courseName=" + Uri.encode(courseName) + "&courseTitle=" + Uri.encode(courseTitle));
	}
	
	/**
	 * Writes {"UUID": ..., "uploads": [...]}, the object continueLoading hands back to the page.
	 * If uploadsJson is not a JSON array, nothing is written.
	 */
	public void saveUploads(String uploadsJson, String UUID) {
		try {
			JSONObject uploads = new JSONObject();
			uploads.put("UUID", UUID);
			uploads.put("uploads", new JSONArray(uploadsJson));
			IOUtils.saveDataToFile(new File(_edufileDir, "uploads.json").getAbsolutePath(), uploads.toString());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Each call builds a new WebView with the same setup, so the chat page can call the interface
	 * too, for example updateChatCount.
	 */
	public void showChat() {
		runOnUiThread(new Runnable() {
			public void run() {
				WebView chatView = new WebView(MainActivity.this);
				setUpWebView(chatView);
				chatView.loadUrl(getString(R.string.chat_url));
				
				Dialog dialog = new Dialog(MainActivity.this);
				dialog.setContentView(chatView);
				dialog.show();
			}
		});
	}
	
	public void updateChatCount(final String count) {
		runOnUiThread(new Runnable() {
			public void run() {
				_chatCount.setText(count);
				// Only the exact text "0" hides the badge; any other text, including "", shows it.
				_chatCount.setVisibility(count.equals("0") ? View.GONE : View.VISIBLE);
			}
		});
	}
	
	/**
	 * Downloads on a background thread; params are authUsername, fileName, courseName, courseGroup
	 * and expiryDate, in that order.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {
			String authUsername = params[0];
			String fileName = params[1];
			try {
				URL url = new URL(getString(R.string.server_url) + "/lessons/" + Uri.encode(fileName) + ".epl");
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// HttpURLConnection.getInputStream throws for error responses such as 404, so a
				// missing lesson fails before any folder or file is made.
				InputStream is = connection.getInputStream();
				File lessonsDir = profileFile(authUsername, "Lessons");
				lessonsDir.mkdirs();
				FileOutputStream out = new FileOutputStream(new File(lessonsDir, fileName + ".epl"));
				IOUtils.copyAndClose(is, out);
				
				// Merges into the existing entry for this id, so fields this task does not set
				// survive; only the four fields below are overwritten.
				File downloadsFile = profileFile(authUsername, "downloads.json");
				JSONArray downloads = new JSONArray(readData(downloadsFile, "[]"));
				int index = indexOf(downloads, "id", fileName);
				JSONObject download = index < downloads.length() ? downloads.getJSONObject(index) : new JSONObject();
				download.put("id", fileName);
				download.put("courseName", params[2]);
				download.put("courseGroup", params[3]);
				download.put("expiryDate", params[4]);
				downloads.put(index, download);
				IOUtils.saveDataToFile(downloadsFile.getAbsolutePath(), downloads.toString());
				
				return true;
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			return false;
		}
		
		@Override
		public void onPostExecute(Boolean result) {
			// onPostExecute runs on the UI thread, where the toast must be shown.
			Toast.makeText(MainActivity.this, result ? "Lesson downloaded" : "Lesson download failed", Toast.LENGTH_LONG).show();
		}
	}
	
	private class UploadTask extends AsyncTask<String, Integer, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The file's bytes are streamed as the raw POST body to the URL built in
				// uploadFile.
				HttpURLConnection connection = (HttpURLConnection) new URL(params[1]).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				InputStream is = new FileInputStream(params[0]);
				OutputStream out = connection.getOutputStream();
				IOUtils.copyAndClose(is, out);
				
				// Only 200 counts as success; any other code, or an IOException, gives false.
				return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return false;
		}
		
		@Override
		public void onPostExecute(Boolean result) {
			Toast.makeText(MainActivity.this, result ? "File uploaded" : "File upload failed", Toast.LENGTH_LONG).show();
		}
	}
}
