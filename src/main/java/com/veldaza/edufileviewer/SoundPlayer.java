/*
 * Plays one audio source per call with a new MediaPlayer. The player releases itself when playback
 * completes, or right away when setup throws. play does not read the stored activity and webView.
 */
package com.veldaza.edufileviewer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;

public class SoundPlayer {

    private WebView webView;
    private Activity activity;

    public SoundPlayer(Activity activity, WebView webView) {
        this.webView = webView;
        this.activity = activity;
    }

    public void play(String url2play) {
        // A new player is created on every call, so overlapping calls play at the same time.
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        try {
        	Log.d("", "play: " + url2play);
            mediaPlayer.setDataSource(url2play);
            // The synchronous prepare blocks the calling thread until the source is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IllegalArgumentException e) {
            // Each failure is logged with an empty tag and the player is released. Nothing is
            // rethrown, so the caller never learns that playback failed.
            Log.d("", "IllegalArgumentException" + e.getMessage());
            mediaPlayer.release();
        } catch (IllegalStateException e) {
            Log.d("", "IllegalStateException" + e.getMessage());
            mediaPlayer.release();
        } catch (IOException e) {
            Log.d("", "IOException" + e.getMessage());
            mediaPlayer.release();
        }

    }

}
