/*
 * Posts JSON through one OkHttp client to configured URLs, adding the API key header to each
 * request, and reports outcomes through ResponseListener. setKey must be called before sending,
 * because every request reads apiKey. sendLog and sendBatch pick the single or batch URL and pass
 * it to send, which calls postRequest; executeRequest routes a RequestHandler to one of the two.
 * preValidateURIs nulls any URL that fails URI parsing, and the matching send method then returns
 * null.
 */
package com.miterix;

import androidx.annotation.NonNull;

import com.cynovik.Konsole;
import com.miterix.interfaces.ResponseListener;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class EndPoints {

    public static final MediaType JSON
            = MediaType.get("application/json");
    private String apiKey;
    public String verifyAPI;
    public String postLog;
    public  int timeout;
    public String postLogBatch;
    private String registerUrl;

    /**
     * Built once in the constructor and reused for every call made by this instance.
     */
    OkHttpClient httpClient;

    public EndPoints(String verifyAPI, String postLog, String postLogBatch, String registerUrl) {
        this.verifyAPI = verifyAPI;
        this.postLog = postLog;
        this.postLogBatch = postLogBatch;
        this.registerUrl = registerUrl;
        httpClient = new OkHttpClient();
    }

    /**
     * Only syntax is checked; an empty or relative string parses and counts as valid.
     */
    public static boolean isUriValid(String uri){
        try {
            new URI(uri);
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Posts device_uuid and birth_date as a JSON body built by concatenation. onQueued fires
     * before enqueue; the callback then calls onSuccess with the UTF-8 body text whatever the HTTP
     * status, or onFailure with code -1 when the transport fails.
     */
    Call registerDevice(String id, long birthDate, ResponseListener listener){
        RequestBody body = RequestBody.create("{\"device_uuid\":\"" + id + "\",\"birth_date\":" + birthDate + "}", JSON);
        Request request = new Request.Builder()
                .url(registerUrl)
                .post(body)
                .addHeader("x-phoenix-cloud-api-key", apiKey)
                .build();

        Call c = httpClient.newCall(request);
        listener.onQueued();
        c.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(-1, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseBody = null;
                try {
                    // If reading the body fails, the listener gets onFailure instead.
                    responseBody = new String(response.body().bytes(), "UTF-8");
                } catch (Exception e) {
                    listener.onFailure(response.code(), null, e);
                    response.close();
                    return;
                }
                if (PhoenixCloud.isDebug()) {
                    Konsole.debugResponse(response.code(), responseBody, null);
                }

                // Non-2xx statuses also arrive here, so the listener has to inspect the code.
                listener.onSuccess(response.code(), responseBody);
                try {
                    response.close();
                } catch (Exception e) {}
            }
        });
        return c;
    }

    /**
     * Unlike registerDevice, success is judged by isSuccessful (2xx) and no body is passed to the
     * listener; in debug mode the body is read only to log it.
     */
    Call postRequest(String url, String data, ResponseListener listener) {
        RequestBody body = RequestBody.create(data, JSON);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("x-phoenix-cloud-api-key", apiKey)
                .build();

        Call c = httpClient.newCall(request);
        listener.onQueued();
        if (PhoenixCloud.isDebug()) {
            // In debug mode a simulated success also runs on a separate thread with no callback;
            // it only formats the payload and records its uuid values into
            // EndPointsTest.seenUuids.
            EndPointsTest.test(url, data, null, true, 200, 0);
        }
        c.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(-1, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (PhoenixCloud.isDebug()) {
                    try {
                        Konsole.debugResponse(response.code(), response.body().bytes(), null);
                    } catch (IOException e) {}
                }

                if (response.isSuccessful()) {
                    listener.onSuccess(response.code(), null);
                } else {
                    listener.onFailure(response.code(), null, new Exception());
                }
                try {
                    response.close();
                } catch (Exception e){

                }
            }
        });
        return c;
    }


    /**
     * Requires a non-empty key and at least one non-empty log URL; the URLs are not parsed here,
     * so preValidateURIs is what drops malformed ones.
     */
    public boolean canSend() {
        if (apiKey == null || apiKey.isEmpty()) return false;
        if ((postLog == null || postLog.isEmpty()) && (postLogBatch == null || postLogBatch.isEmpty())) return false;
        return true;
    }

    public RequestHandler createRequestHandler(String data, boolean isBatch) {
        RequestHandler r = new RequestHandler(data, isBatch);
        return r;
    }

    /**
     * The Call returned by sendBatch or sendLog is discarded, so a null return for a missing URL
     * or short data is invisible to the caller.
     */
    public void executeRequest(RequestHandler requestHandler) {
        if (requestHandler.isBatch()) {
            sendBatch(requestHandler.getData(), requestHandler.getListener());
        } else {
            sendLog(requestHandler.getData(), requestHandler.getListener());
        }
    }

    /**
     * Run this before canSend so that malformed URLs become null and read as missing.
     */
    public void preValidateURIs() {
        if (!isUriValid(verifyAPI)) {
            verifyAPI = null;
        }
        if (!isUriValid(postLog)) {
            postLog = null;
        }
        if (!isUriValid(postLogBatch)) {
            postLogBatch = null;
        }
    }

    /**
     * Any exception while building or enqueueing the request, such as a URL the Request builder
     * rejects, yields null instead of propagating, and the listener gets no onFailure for it.
     */
    public Call send(@NonNull String url, @NonNull String data, @NonNull ResponseListener listener) {
        Konsole.debugLink(url, new StringEntity(data, ContentType.TEXT_PLAIN));
        try {
            return postRequest(url, data, listener);
        } catch (Exception e) {
        }
        return null;
    }

    public Call sendBatch(@NonNull String data, @NonNull ResponseListener listener) {
        if (postLogBatch == null) return null;
        // Payloads shorter than 4 characters are treated as empty: for example "[]" or "{}"
        // returns null and no request is made.
        if (data.length() < 4) return null;
        return send(postLogBatch, data, listener);
    }

    public Call sendLog(@NonNull String data, @NonNull ResponseListener listener) {
        if (postLog == null) return null;
        if (data.length() < 4) return null;
        return send(postLog, data, listener);
    }

    public void setKey(String key) {
        apiKey = key;
    }
}
