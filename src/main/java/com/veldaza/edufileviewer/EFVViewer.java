/*
 * Hosts a lesson viewer made of two WebViews: one shows the lesson content and the other runs the
 * Viewer.html controller page. onCreate reads the intent extras, builds the spinner dialogs and
 * starts LoadingTask. That task configures both WebViews, unpacks the bundled script archive into
 * a temporary folder on external storage, parses the lesson XML with SAX and then loads the
 * controller page. The public methods build controller scripts, open items, and read or write
 * notes, bookmarks and progress. That data is kept per lesson id in the user's downloads.json
 * array. The most recent minutes value is returned to the caller as the "progress" result extra
 * when the user goes back.
 */
package com.veldaza.edufileviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class EFVViewer extends Activity {
	
	/**
	 * Shown while the lesson loads; LoadingTask sets it to null when it finishes, so any later use
	 * must check for null.
	 */
	public ProgressDialog _progressDialog;
	/**
	 * Shown by gotoUrl before each page is loaded into _webView; touching outside the dialog does
	 * not close it.
	 */
	public ProgressDialog _webProgressDialog;
	/**
	 * Stays null until loadLesson has parsed the XML; while it is null, getItemList returns "[]".
	 */
	private EPLesson _lesson = null;
	/**
	 * Shows lesson content opened through gotoUrl; getCurrentSlideIndex sends its query script
	 * here.
	 */
	private WebView _webView;
	/**
	 * Hosts the controller page; controller.* scripts are run here, and setRightPanelSize changes
	 * its width.
	 */
	private WebView _webView2;
	private RelativeLayout _logoLayout;
	/**
	 * Holds the last minutes string passed to saveProgress; it is sent back as the "progress"
	 * result extra and is null if saveProgress never ran.
	 */
	private String _lessonMessages;
	private String _progress;
	/**
	 * Set to true at the end of LoadingTask; before that, a back press stops the XML handler.
	 */
	private Boolean _isReady = false;
	private String _language;
	/**
	 * Root folder that holds html/Viewer.html and each user's downloads.json.
	 */
	private String _edufilePath;
	private String _username;
	private String _lessonId;
	/**
	 * Kept in a field so onBackPressed can stop a parse that is still running.
	 */
	private LessonXMLHandler _handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_efvviewer);
		
		_lessonMessages = getIntent().getStringExtra("messages");
		_language = getIntent().getStringExtra("language");		
		_edufilePath = getIntent().getStringExtra("edufilePath");
		_username = getIntent().getStringExtra("username");
		_lessonId = getIntent().getStringExtra("lessonId");
		
		_progressDialog = new ProgressDialog(this);
     	_progressDialog.setMessage("Loading lesson...");
     	_progressDialog.setIndeterminate(true);
     	_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
 		
 		 _webProgressDialog = new ProgressDialog(this);
    	 _webProgressDialog.setMessage("Loading...");
    	 _webProgressDialog.setIndeterminate(true);
    	 _webProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	 _webProgressDialog.setCanceledOnTouchOutside(false);	 
 		
 		StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
 		StrictMode.setVmPolicy(vmPolicy);
 		
 		// setActivity must be called before execute, because doInBackground posts its work through
 		// _activity.
 		LoadingTask task = new LoadingTask();
 		task.setActivity(this);
 		task.execute();
	}
	
	@Override
	public void onBackPressed() { 
		// Any failure while stopping the handler is ignored, so the back press always goes ahead.
		try {
			if (!_isReady && _handler != null) {	
				_handler.stop();
			}
		} catch (Exception ex) {
			
		}
		 
	     // The result must be set before super.onBackPressed finishes the activity, or the caller
	     // would not receive it.
	     setResult();
	     
	     super.onBackPressed();
	}
	
 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {
 		// The back key is handled here as well: the result is set first so it goes out with
 		// finish.
 		if (keyCode == KeyEvent.KEYCODE_BACK) {
 			setResult();
 			finish();
 		}
 		
 		return super.onKeyDown(keyCode, event);
 	}
 	
 	private void setResult() {
 		try {
 			// The extra is put even when _progress is null.
 			Intent result = new Intent();
 			result.putExtra("progress", _progress);
 			
 	        setResult(RESULT_OK, result); 		
 		} catch (Exception ex) {
 			
 		}
 	}
 	
 	@Override
 	public boolean onCreateOptionsMenu(Menu menu) {
 		// Returns true without adding any items, so the menu is empty.
 		return true;
 	}
	
	private void loadLesson() {		
		// Runs on LoadingTask's worker thread.
		File tempLessonDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EduFileViewerTemp");
    	File fileScripts = new File(tempLessonDir.getAbsoluteFile(), "JSScripts.zip");
    	try {
	    	// The old folder is renamed to a name with the current milliseconds appended (for
	    	// example EduFileViewerTemp followed by the millisecond count) and then deleted, so a
	    	// fresh folder can take the original name straight away.
	    	if (tempLessonDir.isDirectory()){
	    		try {
			    	File renamedDir = new File(tempLessonDir.getAbsolutePath()+System.currentTimeMillis());
			    	tempLessonDir.renameTo(renamedDir);
					IOUtils.deleteRecursive(renamedDir);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			tempLessonDir.mkdir();
		
	    	// The bundled JSScripts.zip is copied out of the assets into the temp folder and then
	    	// unpacked into its JSScripts subfolder.
	    	InputStream is = getAssets().open("JSScripts/JSScripts.zip");
			FileOutputStream out = new FileOutputStream(fileScripts);
			IOUtils.copyAndClose(is, out);
			
			File scriptsDirectory = new File(tempLessonDir, "JSScripts");
			if (!scriptsDirectory.isDirectory()) {
				scriptsDirectory.mkdir();
			}
			
			IOUtils.unzip(scriptsDirectory.getAbsolutePath(), fileScripts.getAbsolutePath());
			// A .nomedia file tells the Android media scanner to skip this folder; a single space
			// is written so the file has content.
			IOUtils.saveDataToFile(new File(tempLessonDir, ".nomedia").getAbsolutePath(), " ");
	    } catch (IOException ex) {
	    	ex.printStackTrace();
	    }
    	
		// The lessonpath extra gives the location of the lesson XML. A null result or any
		// exception calls finish, but the loading task keeps running after that.
		String path = getIntent().getStringExtra("lessonpath");
		try {
			_lesson = parseLessonXml(tempLessonDir.getAbsolutePath(), path);
			if (_lesson == null) {
				finish();
			}
		} catch (Exception ex) {
			finish();
		}
		
		Log.v("EFV", "Lesson loaded...");
	}
	
	/**
	 * Returns null when the parser cannot be created or when parsing or reading fails; each
	 * failure is logged under the SAX XML tag. The temp folder path is given to the handler.
	 */
	private EPLesson parseLessonXml(String tempFolder, String lessonXmlPath) {
		EPLesson lesson = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// external entities resolve to nothing
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// Stored in the field before parsing starts, so a back press during the parse can
			// reach it.
			_handler = new LessonXMLHandler(tempFolder);
			xr.setContentHandler(_handler);
			
			InputStream is = new FileInputStream(lessonXmlPath);
			try {
				xr.parse(new InputSource(is));
			} finally {
				// The stream is closed even if parse throws.
				is.close();
			}
			
			lesson = _handler.getLesson();
		} catch (ParserConfigurationException e) {
			Log.e("SAX XML", "sax parse error", e);
		} catch (SAXException se) {
			Log.e("SAX XML", "sax error", se);
		} catch (IOException ioe) {
			Log.e("SAX XML", "sax parse io error", ioe);
		}
		
		return lesson;
	}
	
	/**
	 * Builds one string of JavaScript statements for the controller page: it assigns
	 * controller.lesson (info, message, notes, progress), then calls setItemList, setBookmarkList
	 * and setLanguage. Each item object has name, fileType, path and totalSlides.
	 */
	public String getItemList() {
		if (_lesson == null) {
			return "[]";
		}
		
		String jsonString = "[";
		for (int i = 0; i < _lesson.mPlaybackItems.size(); i++) {
			EPLessonItem item = _lesson.mPlaybackItems.get(i);
			File tempLessonDir = new File(Environment.getExternalStorageDirectory(), "EduFileViewerTemp");
	    	File scriptsDirectory = new File(tempLessonDir.getAbsoluteFile(), "JSScripts");
			
			String filePath = item.FilePath;
			
			String fileType = "";
			int totalSlides = 1;
			// Audio and video files get fileType "Video", site files get "SiteFile", and every
			// other item gets an empty string. Web pages use their Url as the path.
			switch (item.ItemType) {
			case EPFileItemType:
				if (item.FileType == EPLessonItem.EPFileType.EPAudioFileType || item.FileType == EPLessonItem.EPFileType.EPVideoFileType) {
					fileType = "Video";
				} else if (item.FileType == EPLessonItem.EPFileType.EPSiteFileFileType) {
					fileType = "SiteFile";					
				}				
				break;			
			case EPWebPageItemType:
				filePath = item.Url;				
				break;
			default:
				break;
			}
			
			// The fallback path takes the name with backslashes turned into slashes, passes it
			// through IOUtils.replaceSpecialCharacters, keeps the text after the last slash and
			// places it in the temp folder. For example, "unit\intro\a.mp4" becomes tempDir/a.mp4
			// when that step leaves the name unchanged.
			if (filePath == null) {
				String itemName = item.Name.replace("\\", "/");
				itemName = IOUtils.replaceSpecialCharacters(itemName);
				itemName = itemName.substring(itemName.lastIndexOf('/')+1);
				File itemPath = new File(tempLessonDir.getAbsolutePath(), itemName);
				filePath = itemPath.toString();
			}
			
			// For a site file, slides are counted in the data folder next to it: files whose
			// lowercase name contains "slide" and ends in ".js". With slide1.js, Slide2.JS and
			// notes.js present, the count is 2. If there is no data folder, the count stays 1.
			if (item.FileType == EPLessonItem.EPFileType.EPSiteFileFileType) {
				File lessonDir = new File(filePath).getParentFile();
				File contentDir = new File(lessonDir.getAbsolutePath(), "data");
				
				if (contentDir.exists()) {
					File[] slideFiles = contentDir.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							return (filename.toLowerCase().contains("slide") && filename.toLowerCase().endsWith(".js"));
						}							
					});
					
					totalSlides = slideFiles.length;
				}
			} else {
				totalSlides = 1;
			}
			
			// A comma goes before every item except the first.
			if (i > 0) {
				jsonString += ",";
			}
			
			// prepare item name
			String itemName = item.Name.replace('\\', '/');
			// The display name does not go through the special-character replacement used for the
			// fallback path.
			itemName = itemName.substring(itemName.lastIndexOf("/") + 1);			
			
			// name and path are escaped with JSONObject.quote; fileType is one of the fixed
			// strings and is inserted without quoting.
			jsonString += "{" +
					"\"name\": " + JSONObject.quote(itemName) + "," +
					"\"fileType\": \"" + fileType + "\"," +
					"\"path\": " + JSONObject.quote(filePath) + "," + 
					"\"totalSlides\": " + totalSlides +
				"}";
		}
		
		jsonString += "]";
		
		// Each of these calls reads downloads.json again from disk.
		String bookmarks = getBookmarksJson();
		String notes = getNotesJson();
		String progress = getProgressJson();
		
		// info is a quoted JSON string. message and notes sit inside single quotes, which relies
		// on cleanJson having turned apostrophes into &apos;. progress is inserted as a raw
		// expression. Applying cleanJson to notes a second time changes nothing, because the first
		// pass leaves no newline or apostrophe behind.
		String result = 
				"controller.lesson = {" +
					"    info: " + JSONObject.quote(cleanJson(_lesson.mObjective)) + "," +
					"    message: '" + cleanJson(_lessonMessages) + "'," +
					"    notes: '" + cleanJson(notes) + "', " +
					"\t progress: " + progress +
					"};" +
				"controller.setItemList(" + jsonString + ");" +
				"controller.setBookmarkList('" + bookmarks + "');"
				+ "controller.setLanguage('" + _language + "');"
				;
		
		return result;
	}
	
	/**
	 * Returns an empty string for null or empty input. For example, "it's\r\nok" becomes
	 * "it&apos;s<br /><br />ok".
	 */
	private String cleanJson(String value) {
		if (value == null || value.equals("")) {
			return "";
		}
		
		return value.replace("\n", "<br />")
				.replace("\r", "<br />")
				.replace("'", "&apos;");	
	}
	
	/**
	 * If the file is missing it is treated as "[]". The first entry whose id matches _lessonId
	 * supplies notes. With no match or no notes key the result is empty, and an entry without id
	 * throws JSONException, which ends the scan with only a log entry.
	 */
	private String getNotesJson() {
		String notes = "";
		
		String downloadsPath = new File(_edufilePath, _username + "/downloads.json").getAbsolutePath();
		String jsonString = (new File(downloadsPath)).exists() ? IOUtils.readFile(downloadsPath) : "[]";
		
		try {
			JSONArray array = new JSONArray(jsonString);
			
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				if (obj.getString("id").equals(_lessonId)) {
					if (obj.has("notes")) {
						notes = obj.getString("notes");
					}
					
					break;
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return cleanJson(notes);
	}
	
	/**
	 * Reads the whole file, changes it and writes the whole file back. If no entry matches,
	 * nothing is added but the file is still rewritten.
	 */
	public void saveNotes(String notes) {
		String downloadsPath = new File(_edufilePath, _username + "/downloads.json").getAbsolutePath();
		String jsonString = (new File(downloadsPath)).exists() ? IOUtils.readFile(downloadsPath) : "[]";
		
		try {
			JSONArray array = new JSONArray(jsonString);
			
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				if (obj.getString("id").equals(_lessonId)) {
					obj.put("notes", notes);
					
					break;
				}
			}
			
			// The elements joined with commas inside brackets give back the text of the whole
			// array.
			jsonString = "[" + array.join(",") + "]";
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		IOUtils.saveDataToFile(downloadsPath, jsonString);
	}
	
	/**
	 * Defaults to "[]". The stored value is read as a string and is later inserted into the script
	 * as a raw expression.
	 */
	private String getProgressJson() {
		String progress = "[]";
		
		String downloadsPath = new File(_edufilePath, _username + "/downloads.json").getAbsolutePath();
		String jsonString = (new File(downloadsPath)).exists() ? IOUtils.readFile(downloadsPath) : "[]";
		
		try {
			JSONArray array = new JSONArray(jsonString);
			
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				if (obj.getString("id").equals(_lessonId)) {
					if (obj.has("progress")) {
						progress = obj.getString("progress");
					}
					
					break;
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return cleanJson(progress);
	}
	
	/**
	 * minutes is kept in _progress for the activity result; the progress string is stored under
	 * the lesson's "progress" key.
	 */
	public void saveProgress(String progress, String minutes) {
		_progress = minutes;
		String downloadsPath = new File(_edufilePath, _username + "/downloads.json").getAbsolutePath();
		String jsonString = (new File(downloadsPath)).exists() ? IOUtils.readFile(downloadsPath) : "[]";
		
		try {
			JSONArray array = new JSONArray(jsonString);
			
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				if (obj.getString("id").equals(_lessonId)) {
					obj.put("progress", progress);
					
					break;
				}
			}
			
			jsonString = "[" + array.join(",") + "]";
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		IOUtils.saveDataToFile(downloadsPath, jsonString);		
	}
		
	/**
	 * Follows the same lookup as getNotesJson, reading the "bookmarks" key with "[]" as the
	 * default.
	 */
	private String getBookmarksJson() {
		String bookmarks = "[]";
		
		String downloadsPath = new File(_edufilePath, _username + "/downloads.json").getAbsolutePath();
		String jsonString = (new File(downloadsPath)).exists() ? IOUtils.readFile(downloadsPath) : "[]";
		
		try {
			JSONArray array = new JSONArray(jsonString);
		
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				if (obj.getString("id").equals(_lessonId)) {
					if (obj.has("bookmarks")) {
						bookmarks = obj.getString("bookmarks");
					}
					
					break;
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return cleanJson(bookmarks);		
	}
	
	/**
	 * Follows the same read-change-write cycle as saveNotes, using the "bookmarks" key.
	 */
	public void saveBookmarks(String bookmarks) {
		String downloadsPath = new File(_edufilePath, _username + "/downloads.json").getAbsolutePath();
		String jsonString = (new File(downloadsPath)).exists() ? IOUtils.readFile(downloadsPath) : "[]";
		
		try {
			JSONArray array = new JSONArray(jsonString);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				if (obj.getString("id").equals(_lessonId)) {
					obj.put("bookmarks", bookmarks);
					
					break;
				}
			}
			
			jsonString = "[" + array.join(",") + "]";
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		IOUtils.saveDataToFile(downloadsPath, jsonString);		
	}
	
	public void sendNotes(String content) {
		File tempLessonDir = new File(Environment.getExternalStorageDirectory(), "EduFileViewerTemp");
		File notesFile = new File(tempLessonDir, "notes.txt");
		
		// The content is written to notes.txt in the temp folder so it can be attached as a file.
		IOUtils.saveDataToFile(notesFile.getAbsolutePath(), content);
		
		// send via email
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);  
		emailIntent.setData(Uri.parse("mailto:"));  
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(notesFile));
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "My Notes");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Notes attached.");
		startActivity(android.content.Intent.createChooser(emailIntent, "Send notes to email..."));		
	}
	
	public void setRightPanelSize(String s) {
		// The number is parsed on the calling thread, so a non-numeric value throws before
		// anything is posted. The width is in dp and is converted to pixels: 300 at density 2.0
		// gives 600 px.
		final int width = Integer.parseInt(s);
		runOnUiThread(new Runnable() {
			public void run() {
				float density = getResources().getDisplayMetrics().density;
				int w = (int) (width * density);
				_webView2.getLayoutParams().width = w;
				_webView2.requestLayout();
			}
		});
	}
		
	public void gotoUrl(String url) {
		url = url.replace("\\", "/");
		if (url.indexOf("/") == 0) {
			url = "file://" + url;
		}
		
		final String local = url;
		// PDF files and names ending in doc or docx (compared in lower case) open in an external
		// viewer; if no app can handle them, a toast is shown instead.
		if (local.toLowerCase().endsWith(".pdf")) {
			try {			
				Intent target = new Intent(Intent.ACTION_VIEW);
				target.setDataAndType(Uri.parse(local), "application/pdf");
				target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
				startActivity(target);	
			} catch (ActivityNotFoundException ex) {			
				Toast.makeText(this, "No PDF Viewer Installed", Toast.LENGTH_LONG).show();			
			}
		} else if (local.toLowerCase().endsWith("doc") || local.toLowerCase().endsWith("docx")) {
			try {			
				Intent target = new Intent(Intent.ACTION_VIEW);
				target.setDataAndType(Uri.parse(local), "application/msword");
				target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
				startActivity(target);						
			} catch (ActivityNotFoundException ex) {			
				Toast.makeText(this, "No Word viewer installed.", Toast.LENGTH_LONG).show();
			}
		} else {
			// Any other URL loads in _webView on the UI thread after the spinner is shown;
			// exceptions are ignored.
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						_webProgressDialog.show();
					 	_webView.loadUrl(local);
					} catch (Exception ex) {
						
					}
				}
			});
		}
	}
	
	public void showTools() {
		// Opens a fixed web page in whichever app handles ACTION_VIEW.
		Intent target = new Intent(Intent.ACTION_VIEW);
		target.setData(Uri.parse("http://download.lessontools.example/tools/index.html"));
		
		startActivity(target);		
	}
	
	/**
	 * Works as a two-step round trip. With an empty slideIndex, the content page is asked to pass
	 * window.currentSlideIndex back through the Android bridge's getCurrentSlideIndex. With a
	 * non-empty slideIndex, the pair is forwarded to controller.setCurrentSlideIndex on the
	 * controller page.
	 */
	public void getCurrentSlideIndex(String fileId, String slideIndex){ 
		if (slideIndex.equals("")) {
			runOnUiThread(new Runnable() {
				public void run() {
					_webView.loadUrl("javascript: window.Android.getCurrentSlideIndex('" + fileId + "', window.currentSlideIndex);");					
				}
			});	
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					String script = String.format("controller.setCurrentSlideIndex('%s', '%s')", fileId, slideIndex); 
					_webView2.loadUrl("javascript: " + script);
				}
			});	
		}		
	}
	
	public void updateProgress(String minutes) {
		runOnUiThread(new Runnable() {
			public void run() {
				// minutes is inserted unquoted as the second argument, so it must be valid
				// JavaScript such as a number. The first argument turns
				// controller.lastSiteFileIndex into a string.
				String script = String.format("controller.updateProgress('' + controller.lastSiteFileIndex, %s)", minutes);
				_webView2.loadUrl("javascript: " + script);
			}
		});
	}
	
	/**
	 * onPreExecute shows the dialog on the UI thread. doInBackground looks up the views, posts the
	 * WebView setup to the UI thread, loads the lesson on the worker thread, then posts the code
	 * that reveals the views and loads the controller page.
	 */
	private class LoadingTask extends AsyncTask<String, Integer, String> {
		private EFVViewer _activity = null;
		
		 @Override
		 protected void onPreExecute() {
			 super.onPreExecute();
			 
		     _progressDialog.show();
		 }
	
		 @Override
		 protected String doInBackground(String... params) {			 
			 _webView = findViewById(R.id.webView1);
			 	
			 _webView2 = findViewById(R.id.webView2);
				
			// WebView settings must be changed on the UI thread, so they are posted here instead
			// of being applied on the worker thread. The post does not wait, so loadLesson may run
			// while this setup is still executing.
			_activity.runOnUiThread(new Runnable() {
				public void run() {
			     	_webView.getSettings().setJavaScriptEnabled(true);
			     	_webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			     	_webView.setWebViewClient(new CustomWebViewClient(_activity));
			     	// Each WebView gets its own ViewerJavasScriptInterface bound to this activity,
			     	// registered under the name "Android".
			     	_webView.addJavascriptInterface(new ViewerJavasScriptInterface(EFVViewer.this), "Android");
			     	_webView.setWebChromeClient(new WebChromeClient());      		     	
			     	_webView.getSettings().setUserAgentString("EduFileViewer-Android");
			     	_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			     	_webView.getSettings().setAllowFileAccess(true);			     	
			     	_webView.getSettings().setAllowContentAccess(true);
			     	// These setters run only on API 17 or later.
			     	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			     		_webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			     		_webView.getSettings().setAllowFileAccessFromFileURLs(false);
			     		_webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			     	}
			 	
		     		_webView2.getSettings().setJavaScriptEnabled(true);
			     	_webView2.getSettings().setPluginState(WebSettings.PluginState.ON);
			     	_webView2.addJavascriptInterface(new ViewerJavasScriptInterface(EFVViewer.this), "Android");      		     	
			     	_webView2.getSettings().setUserAgentString("EduFileViewer-Android");
			     	_webView2.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			     	_webView2.getSettings().setAllowFileAccess(true);			     	
			     	_webView2.getSettings().setAllowContentAccess(true);
			     	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			     		_webView2.getSettings().setMediaPlaybackRequiresUserGesture(false);
			     		_webView2.getSettings().setAllowFileAccessFromFileURLs(false);
			     		_webView2.getSettings().setAllowUniversalAccessFromFileURLs(false);
			     	}
			     	
		             // In the controller page, links starting with http open in an external app,
		             // and any other URL loads in the same view; both branches return true.
		             _webView2.setWebViewClient(new WebViewClient(){
		                   @Override
		                   public boolean shouldOverrideUrlLoading(WebView view, String url) {
		                       if (url.startsWith("http")) {
		                           startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		                           return true;
		                       }
		                       view.loadUrl(url);
		                       return true;
		                   }
		             });
				}
			});
			 
			 _logoLayout = findViewById(R.id.logoLayout);
			 
			 loadLesson();
			
			_activity.runOnUiThread(new Runnable() {
				public void run() {	 
			    	 _logoLayout.setVisibility(View.GONE);			    	 
			    	 _webView.setVisibility(View.VISIBLE);
			    	 
			    	 _webView2.setVisibility(View.VISIBLE);
			    	 // This is posted only after loadLesson has returned, so _lesson is already
			    	 // set, or the activity is finishing, before this page starts to load.
			    	 _webView2.loadUrl("file://" + _edufilePath + "/html/Viewer.html");
				}
			});
			
			 // From this point on, a back press no longer stops the XML handler.
			 _isReady = true;
			
			 try {			
				 // The dialog is dismissed from the worker thread and any exception is swallowed.
				 // The field is cleared in finally, so the dismissal happens at most once.
				 if (_progressDialog != null && _progressDialog.isShowing()){
					 _progressDialog.dismiss(); 
				 }
			 } catch(Exception e) { 
				 
			 }
			 finally {
				 _progressDialog = null;
			 }
			
			 return null;
		 }
		 
		 /**
		  * Must be called before execute, because doInBackground uses _activity to reach the UI
		  * thread.
		  */
		 public void setActivity(EFVViewer activity) {
		     _activity = activity;
		 }
		 
		 @Override
		 public void onPostExecute(String result) {
			_activity.runOnUiThread(new Runnable() {
				public void run () {
					
				}
			});
		 }
	 }
}
