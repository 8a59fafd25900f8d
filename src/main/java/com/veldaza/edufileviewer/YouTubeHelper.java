package com.veldaza.edufileviewer;

public class YouTubeHelper {
	public static String getVideoId(String videoUrl) {
		String video_id = null;

		// Look for a "v" parameter in the query string
		String[] params = videoUrl.substring(videoUrl.indexOf("?") + 1).split("&");
		for (String param : params) {
			String[] pair = param.split("=");
			if (pair[0].equals("v")) {
				video_id = pair[1];
				break;
			}
		}

		// Otherwise take the last path segment of /v/, /embed/ or youtu.be/ links
		if (video_id == null && (videoUrl.indexOf("/v/") > 0
				|| videoUrl.indexOf("/embed/") > 0
				|| videoUrl.indexOf("youtu.be/") > 0)) {
			String[] segments = videoUrl.split("/");
			video_id = segments[segments.length - 1];
			int ampIndex = video_id.indexOf("&");
			if (ampIndex > -1)
				video_id = video_id.substring(0, ampIndex);
			int queryIndex = video_id.indexOf("?");
			if (queryIndex > -1)
				video_id = video_id.substring(0, queryIndex);
		}
		return video_id;
	}
}
