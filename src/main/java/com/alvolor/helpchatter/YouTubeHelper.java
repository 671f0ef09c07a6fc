/*
 * Recognises YouTube and video-file links by substring and file-extension checks, and turns a
 * YouTube link into its thumbnail image URL. fetchThumbnail extracts the video id, builds a
 * YouTube oEmbed request, and passes the JSON's thumbnail_url, or a failure, to the callback
 * through ServerApiHelper's GET. One shared instance is created lazily by a holder class.
 */
package com.alvolor.helpchatter;

import java.util.Locale;

import org.json.JSONObject;

public class YouTubeHelper {

    /**
     * The holder class is loaded only on the first getInstance call, and class initialisation
     * makes that creation thread-safe.
     */
    public static class InstanceHolder {
        public static final YouTubeHelper INSTANCE = new YouTubeHelper();
    }

    public static YouTubeHelper getInstance() {
        return YouTubeHelper.InstanceHolder.INSTANCE;
    }

    public String extractVideoId(String url) {
        String videoId = "";

        int start = -1;
        // watch?v= is tested first, then /embed/, then youtu.be/. For example, "youtu.be/abc?t=5"
        // starts after "youtu.be/" and ends at "?", giving "abc".
        if (url.contains("watch?") && url.contains("v=")) {
            start = url.indexOf("v=") + 2;
        } else if (url.contains("/embed/")) {
            start = url.indexOf("/embed/") + 7;
        } else if (url.contains("youtu.be/")) {
            start = url.indexOf("youtu.be/") + 9;
        }

        if (start != -1) {
            try {
                int end = url.indexOf("&", start);
                int query = url.indexOf("?", start);
                // The id ends at whichever of "&" or "?" comes first after it. For example,
                // "watch?v=abc&t=5" gives "abc".
                if (query != -1 && (end == -1 || query < end)) {
                    end = query;
                }
                // "#" only ends the id when no "&" or "?" follows the start.
                if (end == -1) {
                    end = url.indexOf("#", start);
                }
                if (end == -1) {
                    end = url.length();
                }
                videoId = url.substring(start, end);
            } catch (Exception e) {
                e.printStackTrace();
                videoId = "";
            }
        }

        return videoId;
    }

    public void fetchThumbnail(String url, final ResultCallback resultCallback) {
        String videoId = extractVideoId(url);
        // On an empty id the callback runs at once on the caller's thread, before any network
        // request.
        if (videoId.isEmpty()) {
            resultCallback.onResult(false, "");
            return;
        }

        String realUrl = "https://www.youtube.com/oembed?url=www.youtube.com/watch?v=" + videoId + "&format=json";
        ServerApiHelper.getInstance().httpGet(realUrl, null, (isSuccessful, response) -> {
            if (isSuccessful) {
                try {
                    JSONObject jo = new JSONObject(response);
                    // A response without thumbnail_url still reports success, but with an empty
                    // string, which callers must treat as no thumbnail.
                    resultCallback.onResult(true, jo.optString("thumbnail_url", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                    resultCallback.onResult(false, "");
                }
            } else {
                resultCallback.onResult(false, "");
            }
        });
    }

    public boolean isVideoFile(String path) {
        boolean isVideoFile = false;

        // The extension is the text after the last dot, lower-cased, so "clip.MP4" counts as a
        // video and a path with no dot never does.
        String[] splitPath = path.split("\\.");
        if (splitPath.length > 1) {
            String extension = splitPath[splitPath.length - 1].toLowerCase(Locale.ROOT);
            isVideoFile = (extension.equals("mp4") || extension.equals("3gp") || extension.equals("ogg") || extension.equals("webm") || extension.equals("mkv"));
        }

        return isVideoFile;
    }

    public boolean isYouTubeUrl(String url) {
        // This is a plain substring test on any part of the string, not a parse of the host.
        return (url.contains("youtube.com/watch?") || url.contains("youtube.com/embed/") || url.contains("youtu.be/") || url.contains("youtube-nocookie.com/embed/"));
    }
}
