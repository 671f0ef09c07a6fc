/*
 * Replaces network sending with a background thread that waits and then reports success or failure
 * to the listener. The static fields success and wait control every executeRequest call on every
 * instance. formatPayload walks the JSON to build readable text and, for successful sends, adds
 * uuid values to seenUuids.
 */
package com.miterix;

import com.cynovik.Konsole;
import com.miterix.interfaces.ResponseListener;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndPointsTest extends EndPoints {

    public EndPointsTest(String verifyAPI, String postLog, String postLogBatch, String registerUrl) {
        super(verifyAPI, postLog, postLogBatch, registerUrl);
    }

    public static boolean success = true;
    public static long wait = 1000;
    /**
     * Collects uuid values from succeeded payloads; a concurrent list is used because worker
     * threads append to it, and nothing here clears it.
     */
    static CopyOnWriteArrayList<String> seenUuids = new CopyOnWriteArrayList<>();

    /**
     * Recursively flattens JSON text into readable text. A value that parses as an array of
     * objects is expanded entry by entry under a separator line; any other value becomes a
     * key-value line, with square brackets for the identifying keys. Input that is not a JSON
     * object comes back unchanged. test ignores the returned text, so only the seenUuids side
     * effect matters there.
     */
    private static String formatPayload(final String payload, boolean check) {
        try {
            JSONObject json = new JSONObject(payload);
            Iterator iter = json.keys();
            String out = "";
            while (iter.hasNext()) {
                String key = (String) iter.next();
                try {
                    String valueS = json.getString(key);
                    // Parsing the value as an array decides the branch: plain strings and numbers
                    // throw and fall into the catch. For {"events":[{"uuid":"a"}]}, events expands
                    // and, when check is true, "a" is added to seenUuids.
                    JSONArray valueA = new JSONArray(valueS);
                    for (int i = 0; i < valueA.length(); i++) {
                        JSONObject o1 = valueA.getJSONObject(i);
                        out += "\n===============\n" + formatPayload(o1.toString(), check);
                    }
                } catch (Exception e) {
                    if (key.equals("uuid") || key.equals("session_uuid") || key.equals("at_millis") || key.equals("at") || key.equals("name")) {
                        out += "\n\n[" + key + "]:[" + json.getString(key) + "]";
                    } else {
                        out += "\n\n{" + key + "}:{" + json.getString(key) + "}";
                    }
                    if (check) {
                        String uuid = json.getString(key);
                        if (key.equals("uuid")) {
                            seenUuids.add(uuid);
                        }
                    }
                }
            }
            return out;
        } catch (Exception e) {
            return payload;
        }
    }

    /**
     * Runs on a new thread: it sleeps delay ms when delay is positive, then reports code to the
     * callback; when succeed is false, the callback gets onFailure and no uuids are recorded.
     */
    public static void test(String url, String data, ResponseListener callback, boolean succeed, int code, long delay) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (Exception e){}
                }
                if (succeed) {
                    formatPayload(data, succeed);
                    if (callback != null) callback.onSuccess(code, null);
                } else {
                    formatPayload(data, succeed);
                    if (callback != null) callback.onFailure(code, null, new Exception());
                }

            }
        })).start();
    }

    @Override
    public void executeRequest(RequestHandler requestHandler) {
        String url, data;
        ResponseListener listener;

        data = requestHandler.getData();
        url = requestHandler.isBatch() ? postLogBatch : postLog;
        listener = requestHandler.getListener();

        // Unlike sendLog and sendBatch, which return null for short payloads, this throws; the URL
        // may be null here because it is only logged.
        if (data.length() < 4) {
            throw new RuntimeException();
        }

        Konsole.debugLink(url, new StringEntity(data, ContentType.TEXT_PLAIN));
        listener.onQueued();
        test(url, data, listener, success, 200, wait);
    }

}
