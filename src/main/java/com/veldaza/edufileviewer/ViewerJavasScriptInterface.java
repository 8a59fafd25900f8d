/*
 * JavaScript bridge for the EFVViewer activity. executeCommand dispatches commands matched by
 * substring and returns a string, which only get-item-list fills. The other methods forward notes,
 * bookmarks, slide index and progress to the activity. playSound receives calls from the audio
 * override that LessonXMLHandler injects on older Android versions, and executeCommand receives
 * that page script's update-progress commands.
 */
package com.veldaza.edufileviewer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.IOException;

public class ViewerJavasScriptInterface{
	
	EFVViewer _activity;
	
	ViewerJavasScriptInterface(Context c)
	{
		// A Context that is not an EFVViewer throws ClassCastException here.
		_activity = (EFVViewer)c;
	}
	
	@android.webkit.JavascriptInterface
	public String executeCommand(String command)
	{
		Log.v("JS Command", command);
		
		String result = "";
		
		// indexOf > -1 acts as a contains test, and the checks are separate ifs, so several
		// actions can run for one command.
		if(command.indexOf("get-item-list") > -1)
		{
			result = _activity.getItemList();
		}
		
		if(command.indexOf("show-tools") > -1)
		{
			_activity.showTools();
		}
		
		if(command.indexOf("set-right-panel-size") > -1)
		{
			// For example "set-right-panel-size=300" passes "300". A command without '=' throws at
			// parts[1].
			String[] parts = command.split("=");
			String size = parts[1];
			
			_activity.setRightPanelSize(size);
		}
		
		if(command.indexOf("goto-url") > -1)
		{
			// Removes the prefix instead of splitting, so the URL keeps its own '=' characters,
			// for example "goto-url=page.html?a=1" gives "page.html?a=1".
			String url = command.replace("goto-url=", "");
			_activity.gotoUrl(url);
		}
		
		if(command.indexOf("get-current-slide-index") > -1)
		{
			String fileId = command.replace("get-current-slide-index=", "");
			// The slide index is passed empty here, and the two-argument bridge method below
			// supplies it.
			_activity.getCurrentSlideIndex(fileId, "");
		}
		
		if(command.indexOf("update-progress") > -1)
		{
			// The value comes from the injected slide-change handler, for example
			// "update-progress=3" passes "3".
			String[] parts = command.split("=");
			String progress = parts[1];
			
			_activity.updateProgress(progress);
		}
		
		return result;
	}
	
	@JavascriptInterface
	public void playSound(String path)
	{
		if(path == null || path.equals("undefined"))
			return;
		
		// The extension test ignores case, but a path with a query after the extension, such as
		// "a.mp3?x=1", is skipped.
		if(!path.toLowerCase().endsWith(".mp3") && !path.toLowerCase().endsWith(".wav") && !path.toLowerCase().endsWith(".ogg"))
			return;
		
		Log.v("PLAY_AUDIO", path);
		
		MediaPlayer mp = new MediaPlayer();
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		
		try {
			mp.setDataSource(path);
			// prepare blocks the bridge thread until the source is ready. Each exception is
			// printed and the player released.
			mp.prepare();
			mp.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mp.release();
		} catch (SecurityException e) {
			e.printStackTrace();
			mp.release();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mp.release();
		} catch (IOException e) {
			e.printStackTrace();
			mp.release();
		}
	}
	
	@JavascriptInterface
	public void saveNotes(String notes)
	{
		this._activity.saveNotes(notes);
	}
	
	@JavascriptInterface
	public void saveBookmarks(String bookmarks)
	{
		this._activity.saveBookmarks(bookmarks);
	}
	
	@JavascriptInterface
	public void sendNotes(String data)
	{
		this._activity.sendNotes(data);
	}
	
	@JavascriptInterface
	public void getCurrentSlideIndex(String fileId, String slideIndex)
	{
		this._activity.getCurrentSlideIndex(fileId, slideIndex);
	}
	
	@JavascriptInterface
	public void saveProgress(String progress, String minutes)
	{
		this._activity.saveProgress(progress, minutes);
	}
}
