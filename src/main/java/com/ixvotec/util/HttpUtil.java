/*
 * Each public method builds a JSON body through body(), which always adds the current share UUID,
 * and posts a Runnable to BackgroundThread. On that thread, request() performs the HTTP call,
 * toJson parses the answer, and the results are written to SharePreferenceHelper or to
 * ShareCommons flags. Every method returns before its request runs, so callers learn of completion
 * only through those stored values, the optional callback of getH5ShareUrl, or, for Check, an
 * engine call on the GL thread. All requests share one thread, so they run one after another in
 * posting order.
 */
package com.ixvotec.util;

import android.os.Build;

import com.ixvotec.share.ShareCommons;
import com.ixvotec.tile2.GameApp;
import com.ixvotec.tile2.ui.LoveShareActivity;
import com.ixvotec.util.concurrent.BackgroundThread;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

/**
 * Client of the share server. Game data for a share is posted with the current share UUID; the
 * server composes the share picture and answers with its URL, or answers the H5 page and banner
 * URLs. The answers land in the SharePreferenceHelper keys the share code reads. Requests run on
 * BackgroundThread.
 */
public class HttpUtil {
    /**
     * Base URL of the share server (ShareCommons.SHARE_HOST_URL); a test points it at a local
     * server.
     */
    public static String sShareHostUrl = ShareCommons.SHARE_HOST_URL;

    /**
     * Runs on the background thread once the request ends, whether or not it succeeded.
     */
    public interface IRequestFinishCallback {
        void onReqFinish();
    }

    /**
     * Produces "Tiles2/<versionName> (Android <release>; <model>)" and is sent with every request.
     */
    public static String getUserAgent() {
        return "Tiles2/" + Commons.getVersionName(GameApp.mContext) + " (Android "
                + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * Asks for the redeem credits of this device and hands the server's answer to the engine.
     */
    public static void Check() {
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                // This is a GET because the body is null; the uuid here comes from
                // Commons.getUUID, not from the share UUID.
                final String response = request("/redeem?uuid=" + Commons.getUUID(GameApp.mContext), null);
                if (response != null) {
                    // The engine is called on the GL thread, not the background thread; a failed
                    // request calls nothing at all.
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            NativeUtil.onRedeemcreditResponse(response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks for the H5 page of the scene in the background; returns the page URL stored so far.
     */
    public static String getH5ShareUrl(String scene, final IRequestFinishCallback callback) {
        // The body is built on the caller's thread, so the share UUID and scene are taken now, not
        // when the request runs.
        final JSONObject body = body("scene", scene);
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = toJson(request("/h5url", body));
                if (answer != null) {
                    // optString gives "" for a missing field, so an answer without h5_url or
                    // banner_url clears the stored value.
                    SharePreferenceHelper.setString(SharePreferenceHelper.KEY_SHARE_H5_URL, answer.optString("h5_url"));
                    SharePreferenceHelper.setString(SharePreferenceHelper.KEY_SHARE_BANNNER_URL, answer.optString("banner_url"));
                }
                if (callback != null) {
                    callback.onReqFinish();
                }
            }
        });
        // This returns before the post has run, so it gives whatever URL an earlier request
        // stored, possibly "" or another scene's URL. The fresh URL can be read once the callback
        // fires.
        return SharePreferenceHelper.getString(SharePreferenceHelper.KEY_SHARE_H5_URL, "");
    }

    public static void uploadValentineInfoForComposePicture() {
        // uploadInfos needs at least three entries; a shorter array throws on the caller's thread
        // before anything is posted.
        compose(body("type", "valentine", "send_to", LoveShareActivity.uploadInfos[0],
                "bless", LoveShareActivity.uploadInfos[1], "dear", LoveShareActivity.uploadInfos[2]));
    }

    public static void uploadChristmasCardInfoForComposePicture(String blessing) {
        compose(body("type", "christmas_card", "bless", blessing));
    }

    public static void uploadSongMixInfoForComposePicture(String songName, String desc) {
        compose(body("type", "song_mix", "song_name", songName, "desc", desc));
    }

    /**
     * Uploads the played track (ShareCommons.sTrackJson) for the share page; the server answers
     * the audio's URL.
     */
    public static void startUploadTrack(String scene) {
        // A null scene is sent as an empty string; sMid and sTrackJson are read at call time, not
        // when the request runs.
        final JSONObject body = body("scene", scene == null ? "" : scene, "mid", ShareCommons.sMid,
                "track", ShareCommons.sTrackJson);
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = toJson(request("/track", body));
                // Unlike the h5url answer, an answer without url leaves the previously stored
                // audio URL in place.
                if (answer != null && answer.has("url")) {
                    SharePreferenceHelper.setString(SharePreferenceHelper.KEY_SHARE_AUDIO_URL, answer.optString("url"));
                }
            }
        });
    }

    /**
     * Sends the collection card being shared and fetches its H5 page URL.
     */
    public static void startUploadInfoForCollectionSysH5() {
        // Posts only the share UUID and this scene; the answer is stored as in any getH5ShareUrl
        // call, and no callback runs.
        getH5ShareUrl("collection_system", null);
    }

    public static void getTopChartsSharePic(String rankData) {
        compose(body("type", "top_charts", "data", rankData));
    }

    public static void getSinglesRankingSharePic(String rankData) {
        compose(body("type", "singles_ranking", "data", rankData));
    }

    public static void uploadGameInfoForComposePicture(String songName, String score, String desc) {
        compose(body("type", "result", "song_name", songName, "score", score, "desc", desc));
    }

    public static void uploadGameInfoForComposePicture(int hall, String songName, String score, int level) {
        // int arguments go into the JSON as numbers and strings as strings, so this body differs
        // in types from the String-score overload.
        compose(body("type", "hall", "hall", hall, "song_name", songName, "score", score, "level", level));
    }

    public static void uploadMastersInfoForComposePicture(String score, String ranking, String highestAchievement) {
        compose(body("type", "masters", "score", score, "ranking", ranking, "achievement", highestAchievement));
    }

    public static void uploadChristmasCopyInfoForComposePicture(int success, String songName, int level, int time) {
        compose(body("type", "christmas_copy", "success", success, "song_name", songName, "level", level, "time", time));
    }

    public static void uploadNewYearInfoForComposePicture(int success, String songName, int level, int time,
                                                          int currentScore, int targetScore, int challengeType) {
        compose(body("type", "new_year", "success", success, "song_name", songName, "level", level, "time", time,
                "current_score", currentScore, "target_score", targetScore, "challenge_type", challengeType));
    }

    public static void uploadHalloweenInfoForComposePicture(int status, int level) {
        compose(body("type", "halloween", "status", status, "level", level));
    }

    public static void uploadGameInfoForCollectionSysComposePicture(String scene, String contentType) {
        // The type field carries the scene, and the ShareCommons song fields are read at call
        // time.
        compose(body("type", scene, "content_type", contentType, "song_name", ShareCommons.sSongName,
                "mid", ShareCommons.sMid, "desc", ShareCommons.sSongDesc, "score", ShareCommons.sScore));
    }

    public static void uploadVipInfoForComposePicture(int shareTimes) {
        compose(body("type", "vip", "share_times", shareTimes));
    }

    /**
     * Posts the data for a share picture; the picture's URL from the answer is stored and the
     * share marked as having its picture.
     */
    private static void compose(final JSONObject body) {
        // The flag is cleared before the post so a reader polling sUploadImgFinish waits for this
        // request. It is set again after the request ends, success or not.
        ShareCommons.sUploadImgFinish = false;
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = toJson(request("/compose", body));
                if (answer != null && answer.has("url")) {
                    // On failure the URL from an earlier compose stays stored, and sHaveUpdateImg
                    // keeps its earlier value.
                    SharePreferenceHelper.setString(SharePreferenceHelper.KEY_SHARE_CD_FILE_URL, answer.optString("url"));
                    ShareCommons.sHaveUpdateImg = true;
                }
                ShareCommons.sUploadImgFinish = true;
            }
        });
    }

    /**
     * Arguments alternate key and value. Example: body("a", 1, "b") gives {"uuid": <share uuid>,
     * "a": 1}, because the loop drops an unpaired last key.
     */
    private static JSONObject body(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            // Every body carries the share UUID; a pair whose key is "uuid" overwrites it.
            json.put("uuid", ShareCommons.getCurrentShareUUID());
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                // A null value removes the key under org.json rules, so a null song name is simply
                // absent. A non-String key throws a ClassCastException, which the catch logs,
                // keeping only the pairs put so far.
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (Exception e) {
            CMLog.printStackTrace("HttpUtil", e);
        }
        return json;
    }

    private static JSONObject toJson(String text) {
        try {
            // Returns null for null input, for text that is not JSON, and for a JSON array.
            return text == null ? null : new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * GET when body is null, else a JSON POST. Returns the answer's text, or null on any failure.
     */
    private static String request(String path, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(sShareHostUrl + path).openConnection();
            // Up to 10 s to connect and 10 s per read. A slow server delays every later request
            // queued on the shared background thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", getUserAgent());
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Closing the stream finishes the request body before the response code is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            // Any status other than 200, including other 2xx codes, counts as failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // The answer is decoded as UTF-8 whatever charset the server declares.
                return bytes.toString("UTF-8");
            }
        } catch (Exception e) {
            // Any failure, including no network or a bad URL, is logged and reported as null.
            CMLog.printStackTrace("HttpUtil", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
