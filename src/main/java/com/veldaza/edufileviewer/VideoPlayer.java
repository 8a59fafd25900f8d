package com.veldaza.edufileviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VideoPlayer {
	private Activity _activity;
	private WebView _webView;
	
	public VideoPlayer(Activity activity, WebView webView)
	{
		this._webView = webView;
		this._activity = activity;
	}
	
	public void play(String videoPath) throws IOException
	{
		// The file name is the text after the last '/', for example "videos/intro.mp4" gives
		// "intro.mp4". A path with no slash is kept whole.
		String filename = videoPath.substring(videoPath.lastIndexOf("/")+1, videoPath.length());

		File file = new File(_activity.getFilesDir() + "/" + filename);
		// The copy is made only when the file is absent, so a changed asset with the same name is
		// not copied again.
		if (!file.exists()) {
			copy(videoPath, filename);
		}

		Uri uri = Uri.parse("file://" + _activity.getFilesDir() + "/" + filename);
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
        intent.setDataAndType(uri, "video/*");
        _activity.startActivity(intent);
	}
	
    private void copy (String src, String dst) throws IOException {
        // src is a path relative to the assets root. An IOException from open propagates out
        // through play.
        InputStream in = _activity.getAssets().open(src);
        // Opened world-readable so the external viewer app can read the copy.
        FileOutputStream out = _activity.openFileOutput(dst, Context.MODE_WORLD_READABLE);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at the end of the stream, so the loop copies in chunks of up to 1024
        // bytes until the input is exhausted.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
}
