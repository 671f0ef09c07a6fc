/*
 * Holds one chat message and converts it to and from JSON. The JSONObject constructor reads the
 * source either as an ordinal or as a name, while toJsonString writes the name and stores the time
 * under createdAt, so its output reads back through fromJsonString. Media can come from the
 * imageUrl and videoUrl fields, from the first URL in the text, or from a MediaUpload attachment.
 * A timestamp of 0 marks an unsent message, whose time label shows progressText instead of a clock
 * time. chatSurvey doubles as a flag set in which the 16 bit marks a hidden message. downloadImage
 * swaps imageUrl for image data on a worker thread and then runs the callback.
 */
package com.alvolor.helpchatter;

import android.graphics.Bitmap;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    /**
     * create sets this from the same clock reading as timestamp, so a locally made message has sid
     * equal to its creation time in milliseconds.
     */
    public long sid;
    public String               message;
    public ValueWrapper sender;
    public long timestamp;
    public MessageSource source;
    /**
     * Kept as "" rather than null, because hasImage calls isEmpty on it; after downloadImage
     * succeeds it holds image data text rather than a link.
     */
    public String               imageUrl = "";
    public String               videoUrl = "";
    public int uploadProgress = -1;
    public MediaUpload attachment;
    /**
     * Zero means no rating request; hasAskRating tests for non-zero, and toJsonString leaves the
     * key out when it is 0.
     */
    public int askRating = 0;
    /**
     * Bit field: the 16 bit is the hidden flag used by isHidden, markHidden and setFlags; 0 means
     * no flags and leaves the key out of JSON.
     */
    public int chatSurvey = 0;
    /**
     * Only fromTimestamp sets this to true.
     */
    public boolean             isRemote;

    /**
     * Shown by getTimeLabel while timestamp is 0; setProgressText replaces it during an upload.
     */
    public String progressText = "0%";

    public enum MessageSource {

        Client, Server;

        /**
         * Builds a new array on each call, in declaration order, so index 0 is Client and 1 is
         * Server, matching the ordinals read by the JSON constructor.
         */
        public static MessageSource[] getAllSources() {
            return new MessageSource[] {Client, Server};
        }
    }

    /**
     * One clock reading feeds both sid and timestamp, so the two always match and a new message is
     * never treated as unsent.
     */
    public static Message create(String text, String senderName, MessageSource src)
    {
        long nowTime = System.currentTimeMillis();

        Message msg = new Message();
        msg.sid = nowTime;
        msg.message = text;
        msg.sender = new ValueWrapper(senderName);
        msg.timestamp = nowTime;
        msg.source = src;
        msg.imageUrl = "";
        msg.videoUrl = "";
        msg.askRating = 0;
        msg.chatSurvey = 0;
        return msg;
    }

    public Message()
    {
        askRating = 0;
        chatSurvey = 0;
    }

    /**
     * With an attachment, imageUrl takes attachment.getFormat() rather than a link; videoUrl keeps
     * its "" default.
     */
    public Message(long seqID, String text, ValueWrapper from, long since, MessageSource src, MediaUpload attachment, int askRating, int survey)
    {
        this.sid = seqID;
        this.message = text;
        this.sender = from;
        this.timestamp = since;
        this.source = src;
        this.imageUrl = (attachment != null) ? attachment.getFormat() : "";
        this.attachment = attachment;
        this.askRating = askRating;
        this.chatSurvey = survey;
    }

    /**
     * Keys are read in order, so a JSONException stops at the first failing key, is logged, and
     * leaves the later fields at their defaults. For example, a missing "sender" leaves sender
     * null, timestamp 0 and source null. An unknown source name or an out-of-range ordinal throws
     * an unchecked exception past this catch and up to the caller.
     */
    public Message(JSONObject obj, boolean useNativeSource) {

        try {

            sid = obj.getLong("sid");
            message = obj.getString("message");
            sender = new ValueWrapper(obj.getString("sender"));

            // "timestamp" wins over "createdAt"; if neither key is present, timestamp stays 0 and
            // the message counts as unsent.
            if (obj.has("timestamp")) {

                timestamp = obj.getLong("timestamp");

            } else if (obj.has("createdAt")) {

                timestamp = obj.getLong("createdAt");
            }

            if (useNativeSource) {

                // Ordinal 0 maps to Client and 1 to Server.
                source =  MessageSource.values()[obj.getInt("source")]; // source given as ordinal

            } else {

                String srcStr = obj.getString("source"); // source given as name
                source = MessageSource.valueOf(srcStr);
            }

            // optString defaults keep both URL fields non-null for hasImage, hasVideo and
            // getVideoLink.
            imageUrl = obj.optString("image", "");
            videoUrl = obj.optString("video", "");
            askRating = obj.optInt("askRating", 0);
            chatSurvey = obj.optInt("chatSurvey", 0);

        } catch (JSONException e) {
            Helpchatter.getInstance().logError("Create Message failed. obj=" + obj + ",error=" + e);
        }
    }

    /**
     * Reads source by name, the form toJsonString writes. Any failure, including malformed JSON,
     * is logged and turned into a null return.
     */
    public static Message fromJsonString(String jsonString) {

        try {

            JSONObject sobj = new JSONObject(jsonString);
            Message msg = new Message(sobj, false);
            return msg;

        } catch (Exception e) {
            Helpchatter.getInstance().logError("Message.fromJsonString: jsonString=" + jsonString + ",error=" + e);
        }
        return null;
    }

    /**
     * Carries only a time and the remote mark; message, sender and source stay null.
     */
    public static Message fromTimestamp(long timestamp) {

        Message msg = new Message();
        msg.timestamp = timestamp;
        msg.isRemote = true;
        return msg;
    }

    /**
     * sender and source must be non-null, since getValue() and name() are called on them. Optional
     * keys are written only when hasImage, hasVideo, hasAskRating or hasChatSurvey hold.
     */
    public String toJsonString() {

        JSONObject obj = new JSONObject();

        try {

            obj.put("sid",  sid);
            obj.put("message", message);
            obj.put("sender",  sender.getValue());
            obj.put("createdAt", timestamp);
            obj.put("source", source.name()); // store the source by name

            // Add image if exist
            if (hasImage()) {
                obj.put("image", imageUrl);
            }

            // Add video if exist
            if (hasVideo()) {
                // hasVideo is also true when the text holds a video link, so this can write
                // "video" as "" while the link stays inside "message".
                obj.put("video", videoUrl);
            }

            if (hasAskRating()) {
                obj.put("askRating", askRating);
            }

            if (hasChatSurvey()) {
                obj.put("chatSurvey", chatSurvey);
            }

        } catch (JSONException e) {
            Helpchatter.getInstance().logError("Message.toJsonString: error=" + e);
        }

        return obj.toString();
    }

    public String getMessage() {
        return message;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ValueWrapper getSender() {
        return sender;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public MessageSource getSource() {
        return source;
    }

    public long getSid() {
        return sid;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    public void setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public void setAskRating(int askRating) {
        this.askRating = askRating;
    }

    public int getAskRating() {
        return askRating;
    }

    public int getChatSurvey() {
        return chatSurvey;
    }

    public boolean hasImage()
    {
        return !imageUrl.isEmpty();
    }

    public boolean hasAskRating() {
        return askRating != 0;
    }

    public boolean hasChatSurvey() {
        return chatSurvey != 0;
    }

    /**
     * Tests only the 16 bit. For example, chatSurvey 18 is hidden and chatSurvey 2 is not.
     */
    public boolean isHidden() {
        return (chatSurvey & 16) == 16;
    }

    public void markHidden() {
        chatSurvey |= 16;
    }

    /**
     * Once the hidden bit is set, later flag updates are ignored, so a hidden message stays
     * hidden.
     */
    public void setFlags(int chatSurvey) {

        if (!isHidden()) {
            this.chatSurvey = chatSurvey;
        }
    }

    /**
     * Clears the hidden bit from the returned value; 18 gives 2.
     */
    public int getFlagsWithoutHidden() {
        return chatSurvey & (~16);
    }

    /**
     * A stored videoUrl always counts as a video. Otherwise only the first URL in the text is
     * checked, so text with an image link first and a YouTube link second returns false.
     */
    public boolean hasVideo()
    {
        if (videoUrl.isEmpty()) { // Check again in case of link at MSG

            boolean hasVideo = false;
            if (message != null) {

                List<String> list = Utilities.getInstance().extractUrls(message);
                if (!list.isEmpty()) {

                    String url = list.get(0);
                    if (YouTubeHelper.getInstance().isYouTubeUrl(url)) {
                        hasVideo = true;
                    }
                    else if (YouTubeHelper.getInstance().isVideoFile(url)) {
                        hasVideo = true;
                    }
                }
            }
            return hasVideo;
        }
        return true;
    }

    /**
     * Falls back to the first URL of any kind in the text without testing whether it is a video.
     * In that branch message must be non-null, because extractUrls runs a matcher on it.
     */
    public String getVideoLink() {

        String videoUrl = "";
        if (!this.videoUrl.isEmpty()) {
            videoUrl = this.videoUrl;
        }
        else {

            List<String> urlList = Utilities.getInstance().extractUrls(message);
            if (urlList.size() > 0) {
                videoUrl = urlList.get(0);
            }
        }
        return videoUrl;
    }

    /**
     * True only for links that YouTubeHelper recognises as YouTube, so a direct video file link
     * can make hasVideo true and this false.
     */
    public boolean isVideoLink() {
        return YouTubeHelper.getInstance().isYouTubeUrl(getVideoLink());
    }

    /**
     * An unsent message shows a fixed symbol followed by progressText, for example the symbol and
     * "45%" after setProgressText("45%"). Otherwise the time is formatted with the "h:mm a"
     * pattern set up in Utilities.init.
     */
    public String getTimeLabel() {
        return (timestamp == 0) ? ("\u2196 " + progressText) : Utilities.getInstance().formatTime(timestamp);
    }

    public boolean isRemote() {
        return isRemote;
    }

    public boolean isPhotoUpload() {
        return (attachment != null) && attachment.isImage;
    }

    public boolean isVideoUpload() {
        return (attachment != null) && attachment.isVideo;
    }

    public MediaUpload getAttachment() {
        return attachment;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isUnsent() {
        return timestamp == 0;
    }

    // Unsent client photo message that still holds its photo attachment
    public boolean isClientPhotoPlaceholder() {
        // message must be non-null, because equals is called on it.
        return (source == MessageSource.Client) && (timestamp == 0) && (message.equals("(photo)")) && isPhotoUpload();
    }

    public boolean isClientVideoPlaceholder() {
        // Also requires an empty videoUrl, so once setVideoUrl stores the uploaded link, the
        // message stops counting as a placeholder.
        return (source == MessageSource.Client) && (timestamp == 0) && (message.equals("(video)")) && (videoUrl.isEmpty()) && isVideoUpload();
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * Closes the attachment and then drops it, so a second call does nothing, and isPhotoUpload
     * and isVideoUpload both return false afterwards.
     */
    public void releaseAttachment() {

        if (attachment != null) {
            attachment.close();
        }
        attachment = null;
    }

    public void setProgressText(String progressText) {
        this.progressText = progressText;
    }

    /**
     * An invalid URL runs the callback at once on the caller's thread. Otherwise the work moves to
     * a new thread, and the callback runs there after imageUrl has been replaced or the request
     * has failed with an IOException.
     */
    public void downloadImage(CompletionCallback callback) {

        if (!URLUtil.isValidUrl(imageUrl)) {

            callback.invoke();
            return;
        }

        //use the valid url
        Thread thread =  new Thread() {

            @Override
            public void run() {

                URL url = null;

                try {
                    url = new URL(imageUrl);

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    callback.invoke();
                    return;
                }

                HttpURLConnection urlConnection = null;
                try {

                    urlConnection = (HttpURLConnection) url.openConnection();

                    // Read timeout is 20 s and connect timeout is 30 s.
                    urlConnection.setReadTimeout(20000);
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.connect();

                    String lowercaseUrl = imageUrl.toLowerCase(Locale.ROOT);

                    if ((lowercaseUrl.startsWith("http")) && (lowercaseUrl.endsWith(".txt"))) {

                        // The .txt file holds the image as text (a data URI).
                        java.util.Scanner scanner = new java.util.Scanner(urlConnection.getInputStream(), "UTF-8").useDelimiter("\\A");
                        // The "\A" delimiter matches only at the start of input, so next() returns
                        // the whole body. An empty body leaves imageUrl as the original link.
                        if (scanner.hasNext()) {
                            String text = scanner.next();
                            imageUrl = text;
                        }
                        scanner.close();

                    } else if (urlConnection.getContentLength() > 0) {

                        // Reached only when a content length above 0 is reported; an unknown
                        // length (-1) or 0 leaves imageUrl unchanged, but the callback still runs.
                        // PNG is the default format for other extensions.
                        String dataFormat = "data:image/png;base64,";
                        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;

                        // Tests the lowercased URL, so ".JPG" matches, but a query after the
                        // extension does not: "a.jpg?x=1" falls back to PNG.
                        if (lowercaseUrl.endsWith(".jpg") || lowercaseUrl.endsWith(".jpeg")) {
                            dataFormat = "data:image/jpeg;base64,";
                            format = Bitmap.CompressFormat.JPEG;

                        } else if (lowercaseUrl.endsWith(".gif")) {
                            dataFormat = "data:image/gif;base64,";
                            format = Bitmap.CompressFormat.PNG;
                        }

                        // BitmapLoader reads the image from the open connection, using the chosen
                        // format and data prefix, and its result becomes the new imageUrl.
                        String base64Str = BitmapLoader.getInstance().loadBitmap(urlConnection, format, dataFormat);
                        imageUrl = base64Str;
                    }
                    callback.invoke();

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.invoke();
                } finally {
                    // Runs on both the success path and the IOException path, so the connection is
                    // always released once it has been opened.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        };
        thread.start();
    }
}
