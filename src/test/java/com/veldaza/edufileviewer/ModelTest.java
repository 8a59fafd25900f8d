/*
 * Checks the lesson model (EPLesson, EPLessonItem) and the helpers IOUtils, YouTubeHelper,
 * SoundPlayer and VideoPlayer under Robolectric, each test driving public calls and asserting on
 * the results. Lessons are parsed from in-memory XML through the lesson helper, and file tests
 * work inside a TemporaryFolder that JUnit makes for each test. Two tests compare the count from
 * openFiles before and after twenty repeated calls, so a helper that leaves streams open shows up
 * as growth. Media tests collect every created player through a static ShadowMediaPlayer listener,
 * which clearPlayers removes after each test.
 */
package com.veldaza.edufileviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The lesson model and helpers, held to their rules through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
	/**
	 * JUnit creates a fresh folder before each test and deletes it, with everything the helpers
	 * wrote there, afterwards.
	 */
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	
	/**
	 * The create listener is static, so without this reset one test's list of players would keep
	 * collecting players made in later tests.
	 */
	@After
	public void clearPlayers() {
		ShadowMediaPlayer.setCreateListener(null);
	}
	
	/** The files this process holds open, as Linux lists them */
	private static int openFiles() {
		// Each entry under /proc/self/fd is one open descriptor, so the entry count rises when a
		// stream is left open.
		return new File("/proc/self/fd").list().length;
	}
	
	/**
	 * The XML is encoded as UTF-8 bytes and handed to the stream-reading constructor, the same
	 * path a lesson file takes.
	 */
	private static EPLesson lesson(String xml) {
		return new EPLesson(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}
	
	@Test
	public void lessonReadsHeaderAndItems() {
		// FilePath and Url are escaped twice: the XML parser turns "&amp;apos;" into "&apos;", and
		// the assertions require the model to decode that once more into "'". The third item
		// spells ContentType and FileContentType in lower case, and the assertions require both
		// types to come back null, while PlayInSequence is accepted as "TRUE" and "true" alike.
		EPLesson lesson = lesson("<Lesson><Header><Title>Fractions</Title><Author>Ann</Author><Course>Math</Course>"
				+ "<Objective>Add</Objective><Standards>S1</Standards><Strategy>Play</Strategy><Group>G1</Group></Header><Content>"
				+ "<item Name=\"a.ppt\" FilePath=\"C:\\it&amp;apos;s &amp;amp; more.ppt\" Url=\"\" PlayInSequence=\"TRUE\" ContentType=\"File\" FileContentType=\"PowerPoint\">"
				+ Base64.getEncoder().encodeToString("slides".getBytes()) + "</item>"
				+ "<item Name=\"web\" FilePath=\"\" Url=\"http://a.example/?x=1&amp;amp;y=2\" PlayInSequence=\"no\" ContentType=\"WebPage\" FileContentType=\"Internet\"/>"
				+ "<item Name=\"odd\" FilePath=\"\" Url=\"\" PlayInSequence=\"true\" ContentType=\"file\" FileContentType=\"video\"/>"
				+ "</Content></Lesson>");
		
		assertEquals(Arrays.asList("Fractions", "Ann", "Math", "Add", "S1", "Play", "G1"), Arrays.asList(lesson.mTitle, lesson.mAuthor,
				lesson.mCourse, lesson.mObjective, lesson.mStandards, lesson.mStrategy, lesson.mGroup));
		assertEquals(3, lesson.mLessonItems.size());
		// Parsing fills only mLessonItems; the playback list has to be filled by the caller.
		assertTrue(lesson.mPlaybackItems.isEmpty());
		
		EPLessonItem file = lesson.mLessonItems.get(0);
		assertEquals("C:\\it's & more.ppt", file.FilePath);
		assertTrue(file.PlayInSequence);
		assertEquals(EPLessonItem.EPItemType.EPFileItemType, file.ItemType);
		assertEquals(EPLessonItem.EPFileType.EPPowerPointFileType, file.FileType);
		assertEquals("slides", new String(file.Content));
		
		EPLessonItem web = lesson.mLessonItems.get(1);
		assertEquals("http://a.example/?x=1&y=2", web.Url);
		assertFalse(web.PlayInSequence);
		assertEquals(EPLessonItem.EPItemType.EPWebPageItemType, web.ItemType);
		assertNull(web.Content);
		
		assertNull(lesson.mLessonItems.get(2).ItemType);
		assertNull(lesson.mLessonItems.get(2).FileType);
		// The lookup finds "web" from "WEB", so names are compared without regard to case.
		assertSame(web, lesson.getItem("WEB", "en"));
	}
	
	@Test
	public void lessonMissingAHeaderElementIsRefused() {
		// Strategy is the one header element left out, and its absence alone must reject the whole
		// lesson.
		assertThrows(IllegalArgumentException.class, () -> lesson("<Lesson><Header><Title>T</Title><Author>A</Author><Course>C</Course>"
				+ "<Objective>O</Objective><Standards>S</Standards><Group>G</Group></Header><Content/></Lesson>"));
	}
	
	@Test
	public void playListStopsAtItsEnds() {
		// On an empty lesson both index lookup and stepping return null instead of throwing.
		EPLesson lesson = new EPLesson();
		assertNull(lesson.getPlayListItemByIndex(0));
		assertNull(lesson.getNextItem());
		
		lesson.AddFile("C:\\a.pdf", new byte[0], EPLessonItem.EPFileType.EPWordFileType, "en");
		lesson.AddWebPage("Site", "http://site.example", "es");
		lesson.AddFile("b.mp4", new byte[0], EPLessonItem.EPFileType.EPVideoFileType, "EN");
		// The adders fill mLessonItems only, so the test copies them into the playback list before
		// navigating.
		lesson.mPlaybackItems.addAll(lesson.mLessonItems);
		List<EPLessonItem> items = lesson.mPlaybackItems;
		
		// Indexes are clamped to the list: 7 gives the last item and -1 the first. After the jump
		// to 7, getNextItem stays on item 2 both times, and getPreviousItem then walks 1, 0 and
		// stays on 0.
		assertSame(items.get(1), lesson.getPlayListItemByIndex(1));
		assertSame(items.get(2), lesson.getPlayListItemByIndex(7));
		assertSame(items.get(0), lesson.getPlayListItemByIndex(-1));
		assertSame(items.get(2), lesson.getNextItem());
		assertSame(items.get(2), lesson.getNextItem());
		assertSame(items.get(1), lesson.getPreviousItem());
		assertSame(items.get(0), lesson.getPreviousItem());
		assertSame(items.get(0), lesson.getPreviousItem());
		
		// AddWebPage sets both the WebPage item type and the Internet file type.
		assertEquals(EPLessonItem.EPItemType.EPWebPageItemType, items.get(1).ItemType);
		assertEquals(EPLessonItem.EPFileType.EPInternetFileType, items.get(1).FileType);
		assertEquals("http://site.example", items.get(1).Url);
		// The item was added with language "EN" and is found with "en" and an upper-case name, so
		// both parts are matched without regard to case.
		assertSame(items.get(2), lesson.getItem("B.MP4", "en"));
		assertNull(lesson.getItem("c:\\a.pdf", "es"));
		
		EPLessonItem item = items.get(0);
		assertEquals("File", item.getItemTypeStringValue(EPLessonItem.EPItemType.EPFileItemType));
		assertEquals("WebPage", item.getItemTypeStringValue(EPLessonItem.EPItemType.EPWebPageItemType));
		assertEquals("Exercise", item.getItemTypeStringValue(EPLessonItem.EPItemType.EPExerciseItemType));
		assertEquals("Evaluation", item.getItemTypeStringValue(EPLessonItem.EPItemType.EPEvaluationItemType));
		assertEquals("Unknown", item.getItemTypeStringValue(EPLessonItem.EPItemType.EPUnknownItemType));
		// A null type yields an empty string rather than "Unknown".
		assertEquals("", item.getItemTypeStringValue(null));
	}
	
	@Test
	public void unzipExtractsNestedEntriesAndRefusesClimbing() throws Exception {
		// The entry's folders data/deep do not exist under dest, so unzip has to create them
		// before writing.
		File zip = _folder.newFile("site.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("data/deep/slide1.js"));
		out.write("one".getBytes());
		out.close();
		File dest = new File(_folder.getRoot(), "site");
		assertTrue(IOUtils.unzip(dest.getAbsolutePath(), zip.getAbsolutePath()));
		assertEquals("one", IOUtils.readFile(new File(dest, "data/deep/slide1.js").getAbsolutePath()));
		// Twenty more runs must add fewer than ten descriptors; the slack covers descriptors the
		// test process opens for other reasons.
		int open = openFiles();
		for (int i = 0; i < 20; i++) {
			IOUtils.unzip(dest.getAbsolutePath(), zip.getAbsolutePath());
		}
		assertTrue(openFiles() < open + 10);
		
		// The archive is rewritten with a single entry whose path climbs above dest; unzip must
		// report failure and write nothing outside.
		out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("../evil.js"));
		out.write("bad".getBytes());
		out.close();
		assertFalse(IOUtils.unzip(dest.getAbsolutePath(), zip.getAbsolutePath()));
		assertFalse(new File(_folder.getRoot(), "evil.js").exists());
	}
	
	@Test
	public void fileHelpers() throws Exception {
		File dir = _folder.newFolder("files");
		// The extension match ignores case (a.PDF is listed) and only the last extension counts
		// (d.pdf.txt is not).
		for (String name : new String[] { "a.PDF", "b.pdf", "c.txt", "d.pdf.txt" }) {
			IOUtils.saveDataToFile(new File(dir, name).getAbsolutePath(), "text of " + name);
		}
		// Listing order depends on the file system, so the names are copied and sorted before
		// comparing.
		List<String> pdfs = new ArrayList<String>(IOUtils.getFilesOn(dir.getAbsolutePath(), "pdf"));
		Collections.sort(pdfs);
		assertEquals(Arrays.asList("a.PDF", "b.pdf"), pdfs);
		assertEquals("text of c.txt", IOUtils.readFile(new File(dir, "c.txt").getAbsolutePath()));
		// A missing file reads as an empty string instead of an exception.
		assertEquals("", IOUtils.readFile(new File(dir, "none").getAbsolutePath()));
		int open = openFiles();
		for (int i = 0; i < 20; i++) {
			IOUtils.readFile(new File(dir, "c.txt").getAbsolutePath());
		}
		assertTrue(openFiles() < open + 10);
		
		// The byte 255 checks that values above 127 survive the byte-array save and the copy
		// unchanged.
		byte[] bytes = { 0, 1, 2, (byte) 255 };
		File binary = new File(dir, "sub/b.bin");
		binary.getParentFile().mkdirs();
		IOUtils.saveDataToFile(binary.getAbsolutePath(), bytes);
		File copy = new File(dir, "copy.bin");
		IOUtils.copy(binary, copy);
		assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The stream copy returns the number of bytes moved, here all 5000.
		assertEquals(5000, IOUtils.copy(new ByteArrayInputStream(new byte[5000]), stream));
		assertEquals(5000, stream.size());
		assertEquals("plain text", IOUtils.toString(new ByteArrayInputStream("plain text".getBytes())));
		
		// The tree still holds a subfolder and several files; a second call on the now missing
		// folder also returns true.
		assertTrue(IOUtils.deleteRecursive(dir));
		assertFalse(dir.exists());
		assertTrue(IOUtils.deleteRecursive(dir));
	}
	
	@Test
	public void youTubeVideoIds() {
		assertEquals("abc123", YouTubeHelper.getVideoId("https://www.youtube.com/watch?feature=share&v=abc123"));
		assertEquals("abc123", YouTubeHelper.getVideoId("https://www.youtube.com/v/abc123"));
		assertEquals("abc123", YouTubeHelper.getVideoId("https://www.youtube.com/embed/abc123"));
		assertEquals("abc123", YouTubeHelper.getVideoId("https://youtu.be/abc123"));
		assertEquals("abc123", YouTubeHelper.getVideoId("https://youtu.be/abc123?t=42"));
		assertNull(YouTubeHelper.getVideoId("https://videos.example/watch?list=7"));
	}
	
	@Test
	public void playersPlaySoundAndHandVideoOn() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		// Only bell.mp3 is given media info, with a 1000 ms duration, so that player can start
		// while missing.mp3 fails and its player ends.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:///s/bell.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Activity activity = Robolectric.setupActivity(Activity.class);
		// the manifest's target, below 24 for MODE_WORLD_READABLE, which Robolectric raises to 24
		activity.getApplicationInfo().targetSdkVersion = 23;
		new SoundPlayer(activity, null).play("file:///s/bell.mp3");
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// Two seconds of idling pass the 1000 ms duration, so the player completes and is
		// released, reaching END.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		new SoundPlayer(activity, null).play("file:///s/missing.mp3");
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
		
		new VideoPlayer(activity, null).play("html/Viewer.html");
		File copy = new File(activity.getFilesDir(), "Viewer.html");
		assertTrue(IOUtils.readFile(copy.getAbsolutePath()).contains("controller"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("file://" + copy.getAbsolutePath(), intent.getDataString());
		assertEquals("video/*", intent.getType());
	}
}
