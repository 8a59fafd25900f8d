/*
 * Drives the lesson viewer end to end: setup writes a lesson with three items (a PDF, a zipped
 * site and a web page), a downloads.json with per-lesson notes, progress and bookmarks, and a
 * lessons.json into external storage, then opens the lesson through the main screen's JavaScript
 * interface. open catches the intent MainActivity starts, builds EFVViewer from it and idles the
 * main looper until the panel web view has loaded a page. Each test then calls the panel's
 * interface as Viewer.html would and checks the files written, the JavaScript URLs loaded into
 * either web view and the intents started.
 */
package com.veldaza.edufileviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What the viewer does, through ViewerJavasScriptInterface as Viewer.html calls it, on a lesson opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	/**
	 * Starts like a PDF header; compared byte for byte with what the viewer extracts.
	 */
	private static final byte[] PDF = "%PDF-1.4 the notes of the lesson".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * The storage folders that the viewer reads lessons from and extracts items into.
	 */
	private File _edufileDir;
	private File _tempDir;
	/**
	 * The main activity and the intent it started are kept so that keepsProgressAndReturnsItOnBack
	 * can feed the viewer's result back.
	 */
	private MainActivity _main;
	private Intent _started;
	private EFVViewer _viewer;
	/**
	 * webView1 shows the current item and webView2 the side panel that runs Viewer.html.
	 */
	private WebView _itemView;
	private WebView _panelView;
	private ViewerJavasScriptInterface _panel;
	
	/**
	 * The content is MIME Base64, broken into lines and wrapped in newlines, so the parser must
	 * accept whitespace inside an item's content.
	 */
	private static String item(String name, String filePath, String url, String contentType, String fileContentType, byte[] content) {
		return "<Item Name=\"" + name + "\" FilePath=\"" + filePath + "\" Url=\"" + url + "\" PlayInSequence=\"true\" ContentType=\"" + contentType
				+ "\" FileContentType=\"" + fileContentType + "\">\n" + Base64.getMimeEncoder().encodeToString(content) + "\n</Item>\n";
	}
	
	/**
	 * The site has two slideN.js files and one other script; itemListGivesTypesPathsAndSlides
	 * expects totalSlides 2, so only the slide files are counted.
	 */
	private static byte[] siteZip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		String[] entries = { "index.html", "<html><head><title>S</title></head><body><video><source src=\"data/v.mp4\"></video></body></html>",
				"data/slide1.js", "1", "data/slide2.js", "2", "data/other.js", "3" };
		// entries holds pairs of name and content, hence the step of two.
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		zip.close();
		return bytes.toByteArray();
	}
	
	@Before
	public void openLesson() throws Exception {
		_main = Robolectric.setupActivity(MainActivity.class);
		_edufileDir = new File(Environment.getExternalStorageDirectory(), "EduFileViewer");
		_tempDir = new File(Environment.getExternalStorageDirectory(), "EduFileViewerTemp");
		new File(_edufileDir, "ann/Lessons").mkdirs();
		// The Objective holds an apostrophe and a backslash, and the web item's Url holds &quot;
		// entities, to check how both are escaped in the script the panel receives.
		IOUtils.saveDataToFile(new File(_edufileDir, "ann/Lessons/lesson1.epl").getAbsolutePath(), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<Lesson xmlns=\"http://lessons.example/epl\">\n<Header><Title>Fractions</Title><Author>A</Author><Course>Math</Course>"
				+ "<Group>G1</Group><Objective>Add what's over, save to C:\\Work</Objective></Header>\n<Content>\n"
				+ item("notes.pdf", "C:\\docs\\notes.pdf", "", "File", "Word", PDF)
				+ item("Slides.edw", "", "", "File", "SiteFile", siteZip())
				+ "<Item Name=\"Site\" FilePath=\"\" Url=\"http://site.example/search?q=&quot;fractions&quot;\" PlayInSequence=\"true\" ContentType=\"WebPage\" FileContentType=\"Internet\"></Item>\n"
				+ "</Content>\n</Lesson>\n");
		// lesson1 is the second of two entries, so the tests check that index 1 changes and index
		// 0 is left alone; its notes hold an apostrophe and a newline for the escaping check.
		IOUtils.saveDataToFile(new File(_edufileDir, "ann/downloads.json").getAbsolutePath(),
				"[{\"id\":\"other\"},{\"id\":\"lesson1\",\"notes\":\"Page 2's\\nsum\",\"progress\":\"[null,3]\",\"bookmarks\":\"[]\"}]");
		// Supplies the "Hand it in" message that the item-list script must carry.
		IOUtils.saveDataToFile(new File(_edufileDir, "lessons.json").getAbsolutePath(),
				"[{\"fileName\":\"lesson1\",\"courseName\":\"Math\",\"messages\":\"Hand it in\"}]");
		open("lesson1");
	}
	
	/** Opens the lesson as the main screen's page does, and waits until the viewer shows it */
	private void open(String lessonId) throws Exception {
		((MainJavasScriptInterface) shadowOf((WebView) _main.findViewById(R.id.webView)).getJavascriptInterface("Android")).viewLesson("ann", lessonId, "Math");
		_started = shadowOf(_main).getNextStartedActivity();
		_viewer = Robolectric.buildActivity(EFVViewer.class, _started).setup().get();
		_itemView = _viewer.findViewById(R.id.webView1);
		_panelView = _viewer.findViewById(R.id.webView2);
		// Polls for at most 400 rounds of 25 ms, about ten seconds, running main-looper tasks
		// between sleeps until the panel has loaded a URL.
		for (int i = 0; i < 400 && shadowOf(_panelView).getLastLoadedUrl() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		_panel = (ViewerJavasScriptInterface) shadowOf(_panelView).getJavascriptInterface("Android");
	}
	
	@After
	public void clearPlayers() {
		ShadowMediaPlayer.setCreateListener(null);
	}
	
	/**
	 * Reads the file anew on every call so a test sees what the viewer has just written.
	 */
	private JSONArray downloads() throws Exception {
		return new JSONArray(IOUtils.readFile(new File(_edufileDir, "ann/downloads.json").getAbsolutePath()));
	}
	
	@Test
	public void opensLesson() throws Exception {
		// Viewer.html is copied into the html folder in storage and loaded from there as a file
		// URL.
		assertEquals("file://" + _edufileDir.getAbsolutePath() + "/html/Viewer.html", shadowOf(_panelView).getLastLoadedUrl());
		assertTrue(new File(_edufileDir, "html/Viewer.html").isFile());
		assertEquals(View.VISIBLE, _itemView.getVisibility());
		assertEquals(View.GONE, _viewer.findViewById(R.id.logoLayout).getVisibility());
		
		// Each item is extracted under its Name, not its FilePath; the site is unpacked into a
		// folder named without .edw, its page gets script tags with absolute paths plus
		// LessonUtils.init(), and its relative video source becomes an absolute file URL.
		assertArrayEquals(PDF, java.nio.file.Files.readAllBytes(new File(_tempDir, "notes.pdf").toPath()));
		assertTrue(new File(_tempDir, "JSScripts/fancybox/jquery.fancybox.js").isFile());
		assertTrue(new File(_tempDir, "JSScripts/LessonUtils.js").isFile());
		assertFalse(new File(_tempDir, "Slides.edw").exists());
		String html = IOUtils.readFile(new File(_tempDir, "Slides/index.html").getAbsolutePath());
		assertTrue(html.contains("<script src='" + _tempDir.getAbsolutePath() + "/JSScripts/jquery/jquery-1.8.3.min.js'"));
		assertTrue(html.contains("LessonUtils.init();"));
		assertTrue(html.contains("<source src=\"file://" + _tempDir.getAbsolutePath() + "/Slides/data/v.mp4\""));
		for (WebView view : new WebView[] { _itemView, _panelView }) {
			// Both web views must refuse scripts in file URLs access to other file or universal
			// origins.
			assertFalse(view.getSettings().getAllowFileAccessFromFileURLs());
			assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
		}
	}
	
	@Test
	public void anItemThatCannotBeSavedLeavesTheOthers() throws Exception {
		// a name of 300 bytes, longer than a file's name may be
		String longName = "\u5206\u6570".repeat(50) + ".edw";
		IOUtils.saveDataToFile(new File(_edufileDir, "ann/Lessons/lesson2.epl").getAbsolutePath(), "<Lesson><Header><Title>T</Title></Header><Content>"
				+ item("Slides.edw", "", "", "File", "SiteFile", siteZip()) + item(longName, "", "", "File", "SiteFile", siteZip()) + "</Content></Lesson>");
		// The viewer opened in setup is closed first, so the same main screen opens the new
		// lesson, whose header has only a Title.
		_viewer.finish();
		open("lesson2");
		
		// The name of 300 bytes fails to be saved, yet the first site must still be unpacked and
		// prepared.
		assertTrue(IOUtils.readFile(new File(_tempDir, "Slides/index.html").getAbsolutePath()).contains("LessonUtils.init();"));
	}
	
	@Test
	public void itemListGivesTypesPathsAndSlides() throws Exception {
		String script = _panel.executeCommand("get-item-list");
		
		// The item list is the JSON between "controller.setItemList(", 23 characters long, and the
		// following setBookmarkList call.
		JSONArray items = new JSONArray(script.substring(script.indexOf("controller.setItemList(") + 23, script.indexOf(");controller.setBookmarkList")));
		// fileType is named only for SiteFile; the site's path points at its index.html, and the
		// web item is named after the last segment of its URL with &quot; decoded to a quote.
		assertEquals(new JSONArray("["
				+ "{\"name\": \"notes.pdf\",\"fileType\": \"\",\"path\": \"" + _tempDir.getAbsolutePath() + "/notes.pdf\",\"totalSlides\": 1},"
				+ "{\"name\": \"Slides.edw\",\"fileType\": \"SiteFile\",\"path\": \"" + _tempDir.getAbsolutePath() + "/Slides/index.html\",\"totalSlides\": 2},"
				+ "{\"name\": \"search?q=\\\"fractions\\\"\",\"fileType\": \"\",\"path\": \"http://site.example/search?q=\\\"fractions\\\"\",\"totalSlides\": 1}]").toString(),
				items.toString());
		// The apostrophe becomes &apos; and the backslash is doubled inside the double-quoted
		// script string.
		assertTrue(script, script.contains("info: \"Add what&apos;s over, save to C:\\\\Work\","));
		assertTrue(script.contains("message: 'Hand it in',"));
		// The newline in the stored notes becomes <br /> and the apostrophe &apos;, since the text
		// sits in single quotes.
		assertTrue(script.contains("notes: 'Page 2&apos;s<br />sum', "));
		// Progress is inserted as raw JSON, not as a quoted string.
		assertTrue(script.contains("progress: [null,3]};"));
		assertTrue(script.contains("controller.setBookmarkList('[]');controller.setLanguage('en');"));
	}
	
	@Test
	public void savesAndSendsNotes() throws Exception {
		_panel.saveNotes("Check 3");
		assertEquals("Check 3", downloads().getJSONObject(1).getString("notes"));
		assertFalse(downloads().getJSONObject(0).has("notes"));
		
		// sendNotes writes notes.txt into the temp folder, and the intent it starts carries the
		// mail intent in EXTRA_INTENT, with the file attached as its stream.
		_panel.sendNotes("My notes");
		File notes = new File(_tempDir, "notes.txt");
		assertEquals("My notes", IOUtils.readFile(notes.getAbsolutePath()));
		Intent mail = shadowOf(_viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.fromFile(notes), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}
	
	@Test
	public void bookmarksTheCurrentSlide() throws Exception {
		// The command asks the item view for its slide with item index 1; the item view's own
		// interface then answers back with slide 4, which is forwarded to the panel.
		_panel.executeCommand("get-current-slide-index=1");
		assertEquals("javascript: window.Android.getCurrentSlideIndex('1', window.currentSlideIndex);", shadowOf(_itemView).getLastLoadedUrl());
		
		((ViewerJavasScriptInterface) shadowOf(_itemView).getJavascriptInterface("Android")).getCurrentSlideIndex("1", "4");
		assertEquals("javascript: controller.setCurrentSlideIndex('1', '4')", shadowOf(_panelView).getLastLoadedUrl());
		
		// Bookmarks are stored as the same JSON string, in lesson1's entry.
		_panel.saveBookmarks("[{\"item\":1,\"slide\":4}]");
		assertEquals("[{\"item\":1,\"slide\":4}]", downloads().getJSONObject(1).getString("bookmarks"));
	}
	
	@Test
	public void keepsProgressAndReturnsItOnBack() throws Exception {
		_panel.executeCommand("update-progress=5");
		assertEquals("javascript: controller.updateProgress('' + controller.lastSiteFileIndex, 5)", shadowOf(_panelView).getLastLoadedUrl());
		
		// The array is stored as progress, while "7" is held until the viewer closes and returned
		// to the main screen in the result.
		_panel.saveProgress("[null,5]", "7");
		assertEquals("[null,5]", downloads().getJSONObject(1).getString("progress"));
		
		_viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(_viewer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(_viewer).getResultCode());
		// Robolectric does not pass results back by itself, so the result is delivered by hand;
		// the main page then receives lesson1's progress of 7.
		shadowOf(_main).receiveResult(_started, Activity.RESULT_OK, shadowOf(_viewer).getResultIntent());
		assertEquals("javascript: controller.setLessonProgress(\"lesson1\", \"7\")", shadowOf((WebView) _main.findViewById(R.id.webView)).getLastLoadedUrl());
	}
	
	@Test
	public void opensItemsInsideOrOutside() {
		String pdf = new File(_tempDir, "notes.pdf").getAbsolutePath();
		// A local PDF opens in another app through ACTION_VIEW, with the MIME type taken from the
		// extension.
		_panel.executeCommand("goto-url=" + pdf);
		Intent viewer = shadowOf(_viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("file://" + pdf, viewer.getDataString());
		assertEquals("application/pdf", viewer.getType());
		
		// The .docx path does not exist, yet the type still comes from the extension alone.
		_panel.executeCommand("goto-url=C:\\docs\\plan.docx");
		assertEquals("application/msword", shadowOf(_viewer).getNextStartedActivity().getType());
		
		// a link in the panel's lesson text opens outside
		assertTrue(shadowOf(_panelView).getWebViewClient().shouldOverrideUrlLoading(_panelView, "http://outside.example/"));
		assertEquals("http://outside.example/", shadowOf(_viewer).getNextStartedActivity().getDataString());
		// The panel stays on Viewer.html after handing the outside link off.
		assertEquals("file://" + _edufileDir.getAbsolutePath() + "/html/Viewer.html", shadowOf(_panelView).getLastLoadedUrl());
		
		// With activity checking on, no app resolves the view intent, so the viewer shows a toast
		// instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		_panel.executeCommand("goto-url=" + pdf);
		assertEquals("No PDF Viewer Installed", ShadowToast.getTextOfLatestToast());
		
		String page = new File(_tempDir, "Slides/index.html").getAbsolutePath();
		// An HTML page opens inside the item view, with a progress dialog shown until
		// onPageFinished.
		_panel.executeCommand("goto-url=" + page);
		assertEquals("file://" + page, shadowOf(_itemView).getLastLoadedUrl());
		assertTrue(_viewer._webProgressDialog.isShowing());
		shadowOf(_itemView).getWebViewClient().onPageFinished(_itemView, "file://" + page);
		assertFalse(_viewer._webProgressDialog.isShowing());
	}
	
	@Test
	public void toolsPanelSizeAndSound() {
		_panel.executeCommand("show-tools");
		assertEquals("http://download.lessontools.example/tools/index.html", shadowOf(_viewer).getNextStartedActivity().getDataString());
		
		_panel.executeCommand("set-right-panel-size=120");
		// The size is in dp and is scaled by the display density, so at density 1.5 a size of 120
		// becomes 180 pixels.
		assertEquals((int) (120 * _viewer.getResources().getDisplayMetrics().density), _panelView.getLayoutParams().width);
		
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		// Only the OGG path gets media info; clip.mp4 and "undefined" must create no player at
		// all, leaving one in the list.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/s/bell.OGG"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		_panel.playSound("/s/bell.OGG");
		_panel.playSound("/s/clip.mp4");
		_panel.playSound("undefined");
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		// missing.mp3 has no media info, so its player fails and ends in the END state.
		_panel.playSound("/s/missing.mp3");
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
	}
}
