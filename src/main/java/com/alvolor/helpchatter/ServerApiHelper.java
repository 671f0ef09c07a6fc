package com.alvolor.helpchatter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerApiHelper implements HttpRequests.TextResponseCallback {

    /* API method paths */
    private final static String ADD_HELPFUL_VOTE_API = "deviceFaq/addHelpfulVote";
    private final static String GET_APP_INFO_API = "deviceApp/getAppInfo";
    private final static String GET_FAQ_INFO_API = "deviceFaq/getFaqDeviceInfo";
    private final static String CHECK_FAQ_DATA_API = "deviceFaq/checkFaqData";
    private final static String GET_NEW_MESSAGES_API = "deviceChat/getNewMessages";
    private final static String GET_OLD_MESSAGES_API = "deviceChat/getOldMessages";
    private final static String RATING_CONVERSATION_API = "deviceChat/ratingConversation";
    private final static String UPDATE_USER_API = "user/updateUser";
    private final static String ADD_EVENT_API = "deviceEvent/addEvent";
    private final static String LINK_DEVICE_API = "devicePush/linkDevice";
    private final static String OPEN_PUSH_API = "devicePush/openPush";

    private final static String TAG = "Helpchatter";

    /**
     * Starts false and becomes true only after a successful response. It is set back to false only
     * for errors that match noInternetErrorList.
     */
    private boolean isConnected;
    private boolean hasUploadMetaData;
    private List<String> noInternetErrorList = new ArrayList<>();
    private String serverUrl;
    /**
     * Read only in init, so setCustomServerUrl must be called before init to take effect.
     */
    private String customServerUrl = "";
    private String bundleId;
    private String deviceId;
    private String privateKey;
    private String lastReproUrl = "";
    private String vipStatus;
    private String firebaseToken;
    private Map<String, String> customMetaData;
    private String username;
    private String languageCode;
    private Context applicationContext;
    private RequestQueue requestQueue;


    /**
     * success is false for every failure, and result then holds the error text instead of the
     * response body.
     */
    public interface ResponseCallback {
        void onResult(boolean success, String result);
    }

    private synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(applicationContext);
        }
        return requestQueue;
    }

    public static ServerApiHelper getInstance(){
        return InstanceHolder.instance;
    }

    /**
     * The instance is created the first time getInstance touches this holder class, and the JVM
     * runs that initialisation only once, even across threads.
     */
    public static class InstanceHolder {
        public final static ServerApiHelper instance = new ServerApiHelper();
    }

    /**
     * Handle the failure of the request, it logs an error.
     * @param callback The ResponseCallback given to be called when the request is done.
     * @param errorString String with the error information.
     */
    private void handleRequestFailure(ResponseCallback callback, String errorString) {

        Helpchatter.getInstance().logError("Request failed: error=" + errorString);

        boolean connectionError = false;

        // This is a plain substring match on the error text, so "java.net.UnknownHostException:
        // Unable to resolve host ..." counts as no connection. Other failures are logged and
        // reported as events but leave isConnected unchanged.
        for (String errorListItem : noInternetErrorList) {
            if (errorString.contains(errorListItem)) {
                connectionError = true;
                break;
            }
        }

        if (! connectionError) {
            /* Unknown error detected, please log */
            Helpchatter.getInstance().logError("ServerApiHelper.handleRequestFailure: URL=" + lastReproUrl + ",error=" + errorString);
            Utilities.getInstance().logEvent(errorString, "ServerApiHelper.handleRequestFailure: URL=" + lastReproUrl);
        } else {
            isConnected = false;
        }

        if (callback != null) {
            callback.onResult(false, errorString);
        }
    }

    /**
     * Handles a successful request result.
     * @param callback The ResponseCallback given to be called when the request is done.
     * @param responseString The response given by the server as a String.
     */
    private void handleRequestSuccess(ResponseCallback callback, String responseString) {
        isConnected = true;

        if (callback != null) {
            callback.onResult(true, responseString);
        }
    }

    /**
     * Sends a GET request for the given API method with the given data.
     * @param data Map with all the required data for the request.
     * @param methodName The API method path appended to the server URL.
     * @param callback The ResponseCallback to be called when the request is done.
     */
    private void sendRequest(final HashMap<String, String> data, String methodName, final ResponseCallback callback) {

        // Built before either transport so handleRequestFailure can log the URL of the request
        // that failed. The Volley path sends this signed URL; HttpRequests gets the base URL plus
        // the data map, which already holds the hash.
        lastReproUrl = Utilities.getInstance().buildSignedUrl(data, serverUrl + "/" + methodName);
        Helpchatter.getInstance().debugLog("reproUrl = " + lastReproUrl);

        if (Utilities.getInstance().isAsyncHttpSupported()) {
            // This object is passed as the completion target and callback as the requester, so the
            // result comes back through onHttpRequestComplete.
            HttpRequests.get(serverUrl + "/" + methodName, false, data, callback, this);
            return;
        }

        // Only the Volley path needs the context. With no context the request is dropped and the
        // callback is never called.
        if (applicationContext == null) {
            Helpchatter.getInstance().logError("context = null!");
            return;
        }

        RequestQueue queue = getRequestQueue();

        final ServerApiHelper helper = this;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, lastReproUrl,
            response -> helper.handleRequestSuccess(callback, response),
            error -> helper.handleRequestFailure(callback, error.toString())
        );

        queue.add(stringRequest);
    }

    /**
     * [addHelpfulVote] API, it adds a helpful vote to a specific FAQ with the given app faq id and state.
     * @param appFaqId App faq id in which the helpful vote is placed into.
     * @param isHelpful Boolean indicating the state of the vote [isHelpful: true or false]
     * @param callback The ResponseCallback to be called when the request is done.
     */
    public void addHelpfulVote(int appFaqId, boolean isHelpful, ResponseCallback callback) {

        HashMap<String, String> data = new HashMap<>();
        data.put("bundleId", bundleId);
        data.put("appFaqId", String.valueOf(appFaqId));
        data.put("state", isHelpful ? "1" : "0");

        // The signature covers every field put so far. "hash" is added only after it is computed,
        // and any field put after this line would go out unsigned.
        String hash = ApiUtils.computeSignature(data, privateKey);
        data.put("hash", hash);

        sendRequest(data, ADD_HELPFUL_VOTE_API, callback);
    }

    /**
     * [checkFaqData] API, it checks the FAQ data for the app and language.
     * @param callback The ResponseCallback to be called when the request is done.
     */
    public void checkFaqData(ResponseCallback callback) {

        HashMap<String, String> data = new HashMap<>();
        data.put("bundleId", bundleId);
        data.put("languageCode", languageCode);

        String hash = ApiUtils.computeSignature(data, privateKey);
        data.put("hash", hash);

        sendRequest(data, CHECK_FAQ_DATA_API, callback);
    }

    /**
     * [getAppInfo] API, is used for retrieving the app settings.
     * @param callback The ResponseCallback given to be called when the request is done
     *                 and get the results.
     */
    public void getAppInfo(ResponseCallback callback) {

        HashMap<String, String> data = new HashMap<>();
        data.put("bundleId", bundleId);

        String hash = ApiUtils.computeSignature(data, privateKey);
        data.put("hash", hash);

        sendRequest(data, GET_APP_INFO_API, callback);
    }

    /**
     * [getFaqDeviceInfo] API, is used for retrieving the FAQ info for this device and language.
     * @param callback The ResponseCallback given to be called when the request is done
     *                 and get the results.
     */
    public void getFaqInfo(ResponseCallback callback) {

        HashMap<String, String> data = new HashMap<>();
        data.put("bundleId", bundleId);
        data.put("deviceId", deviceId);
        data.put("languageCode", languageCode);

        String hash = ApiUtils.computeSignature(data, privateKey);
        data.put("hash", hash);

        sendRequest(data, GET_FAQ_INFO_API, callback);
    }

    /**
     * [getNewMessages] API, is used for retrieving messages starting from the given timestamp.
     * @param startTimestamp Timestamp from where to start to send messages [startTimeStamp].
     * @param callback The ResponseCallback given to be called when the request is done.
     */
    public void getNewMessages(long startTimestamp, ResponseCallback callback) {

        HashMap<String, String> data = new HashMap<>();
        data.put("bundleId", bundleId);
        data.put("deviceId", deviceId);
        data.put("startTimestamp", String.valueOf(startTimestamp));

        String hash = ApiUtils.computeSignature(data, privateKey);
        data.put("hash", hash);

        sendRequest(data, GET_NEW_MESSAGES_API, callback);
    }

    /**
     * [getOldMessages] API, is used for retrieving messages that are older
     * than the given timestamp.
     * @param timestamp Timestamp from where to start to send older messages [timeStamp].
     * @param callback The ResponseCallback given to be called when the request is done.
     */
    public void getOldMessages(long timestamp, ResponseCallback callback) {

        HashMap<String, String> data = new HashMap<>();
        data.put("bundleId", bundleId);
        data.put("deviceId", deviceId);
        data.put("timestamp", String.valueOf(timestamp));

        String hash = ApiUtils.computeSignature(data, privateKey);
        data.put("hash", hash);

        sendRequest(data, GET_OLD_MESSAGES_API, callback);
    }

    /**
     * Get request to a given URL using the HttpRequests class when it is supported,
     * otherwise using Android Volley.
     * @param url The URL for the request.
     * @param data The data HashMap filled with the query parameters.
     * @param callback The ResponseCallback given to be called when the request is done,
     *                 and get the results.
     */
    public void httpGet(String url, HashMap<String, String> data, ResponseCallback callback) {

        // Unlike sendRequest, a missing context stops both transports, and the callback is not
        // called.
        if (applicationContext == null) {
            return;
        }

        if (Utilities.getInstance().isAsyncHttpSupported()) {
            HttpRequests.get(url, false, data, callback, this);
            return;
        }

        RequestQueue queue = getRequestQueue();

        // The Volley path calls the callback directly, so the callback must not be null here, and
        // isConnected is not updated. The HttpRequests path goes through onHttpRequestComplete and
        // does update it.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
            response -> callback.onResult(true, response),
            error -> callback.onResult(false, error.getMessage())
        );

        queue.add(stringRequest);
    }

    /**
     * Initialises the Api Helper, it initialises the server URL, bundle id,
     * privateKey and device id.
     * @param context Context used for Volley Api requests.
     * @param bundleId App bundle id.
     * @param privateKey Key used to create a signature for all requests.
     * @param username Name of the user sent with the metadata.
     */
    public void init(Context context, String bundleId, String privateKey, String username) {

        String cUrl = "https://www.supportdesk.example/api";

        if (! customServerUrl.isEmpty()) {
            cUrl = customServerUrl;
        }

        serverUrl = cUrl;
        applicationContext = context;
        this.bundleId = bundleId;
        // deviceId is read once here, and onUpdateProfileId reads it again when the id changes.
        deviceId = Helpchatter.getUDID();
        this.privateKey = privateKey;
        this.username = username;
        // Every init resets the VIP status, so setVipStatus has to be called after init to change
        // it.
        vipStatus = "Non-VIP";
        languageCode = Utilities.getInstance().getLanguageCode();

        // A token handed over before init is persisted here. setFirebaseToken persists it only
        // once Helpchatter is initialised.
        if (firebaseToken != null && !firebaseToken.isEmpty()) {
            SharedPrefs.putString("hcFirebaseToken", firebaseToken);
            SharedPrefs.commit();
        }

        if (Utilities.getInstance().isAsyncHttpSupported()) {
            HttpRequests.ensureInitialized();
            // These timeout and retry settings apply only to HttpRequests, not to the Volley path.
            HttpRequests.setTimeout(10);
            HttpRequests.setRetries(2, 10);
        }

        // These are substrings of error texts from both transports that mark a failure to reach
        // the server. Each call to init appends them again.
        noInternetErrorList.add("Unable to resolve host");
        noInternetErrorList.add("Failed to connect to www.supportdesk.example");
        noInternetErrorList.add("Connection timed out");
        noInternetErrorList.add("Software caused connection abort");
        noInternetErrorList.add("Connection closed by peer");
        noInternetErrorList.add("Connection reset by peer");
        noInternetErrorList.add("Connection refused");
        noInternetErrorList.add("Network is unreachable");
        noInternetErrorList.add("Cannot retry due to connection time");
        noInternetErrorList.add("No route to host");
        noInternetErrorList.add("com.android.volley.TimeoutError");
        noInternetErrorList.add("SocketTimeoutException");
        noInternetErrorList.add("UnknownHostException");
        noInternetErrorList.add("NoConnectionError");
        noInternetErrorList.add("ConnectTimeoutException");
        noInternetErrorList.add("SSLHandshakeException");
        noInternetErrorList.add("reason phrase: Certificate Error");
        noInternetErrorList.add("java.net.SocketException: Connection reset");
    }

    /**
     * Returns true if the device is connected, false otherwise.
     * @return boolean True if the device is connected
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * [linkDevice] API, links this device and reports whether push notifications are enabled.
     */
    public void linkDevice() {

        HashMap<String, String> data = new HashMap<>();
        data.put("bundleId", bundleId);
        data.put("deviceId", deviceId);

        boolean isPushEnabled = Utilities.getInstance().areNotificationsEnabled();
        data.put("isPushEnabled", isPushEnabled ? "1" : "0");

        String hash = ApiUtils.computeSignature(data, privateKey);
        data.put("hash", hash);

        sendRequest(data, LINK_DEVICE_API, null);
    }

    /**
     * Sends the device metadata through the [updateUser] API, including device model, operating
     * system version, app version, storage info and the custom metadata.
     */
    public void logMetaData(boolean includeDetailedStorageInfo, ResponseCallback callback) {
        // Without a context nothing is sent and hasUploadMetaData stays false, so the setters will
        // not resend later.
        if (applicationContext == null) {
            return;
        }

        final String PT_VERSION = "PT2.0.7.11";
        String device = Build.MODEL;
        String osVersion = Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT;
        String versionName = "";

        try {
            PackageManager manager = applicationContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    applicationContext.getPackageName(), 0
            );
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject metaData = new JSONObject();
        try {
            metaData.put("deviceModel", device);
            metaData.put("os", osVersion);
            metaData.put("appVersion", versionName);
            metaData.put("hv", PT_VERSION);
            metaData.put("name", username);
            metaData.put("vip", vipStatus);

            // Falls back to the token stored in SharedPrefs, so a token persisted in an earlier
            // run is still sent.
            if (firebaseToken == null || firebaseToken.isEmpty()) {
                firebaseToken = SharedPrefs.getStringOrDefault("hcFirebaseToken", "");
            }

            if (!firebaseToken.isEmpty()) {
                metaData.put("firebaseId", firebaseToken);
            }

            String countryCode = Utilities.getInstance().getCountryCode();

            metaData.put("country", countryCode);
            metaData.put("languageCode", languageCode);

            // getStorageInfo must return at least two entries: free space first, then total space.
            String [] storageData = Utilities.getInstance().getStorageInfo(includeDetailedStorageInfo);
            metaData.put("freeSpace", storageData[0]);
            metaData.put("totalSpace", storageData[1]);

            metaData.put("debug", "0");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Custom entries go in last, so a custom key such as "name" replaces the built-in value.
        if (customMetaData != null) {

            for (String key : customMetaData.keySet()) {
                try {
                    String value = customMetaData.get(key);
                    metaData.put(key, value);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        updateUser(metaData.toString(), callback);

        // Set after the first upload whether or not it succeeds. From then on setCustomMetaData,
        // setFirebaseToken and setVipStatus resend the metadata, without detailed storage info and
        // without a callback.
        hasUploadMetaData = true;
    }

    /**
     * It is called when an HttpRequests request is completed.
     * @param success Boolean indicating if the response had issues or not.
     * @param responseCode Integer indicating if response code [should be 200].
     * @param responseText String containing the response data given by the server.
     * @param requester The ResponseCallback passed with the request.
     * @param error Throwable indicating an error in case there is one.
     */
    @Override
    public void onHttpRequestComplete(boolean success,
                                      int responseCode,
                                      String responseText,
                                      Object requester,
                                      Throwable error) {
        // The requester is the callback given to sendRequest or httpGet. It is null for calls that
        // pass no callback, such as linkDevice and openPush.
        ResponseCallback callback = (ResponseCallback) requester;

        // Only a 200 status counts as success, whatever the success flag says. Any other code goes
        // to handleRequestFailure with the error text.
        if (responseCode == 200) {
            handleRequestSuccess(callback, responseText);
        }
        else {
            handleRequestFailure(callback, String.valueOf(error));
        }
    }

    public void onUpdateProfileId(){
        // Only requests built after this call use the new id.
        deviceId = Helpchatter.getUDID();
    }

    /**
     * [openPush] API, reports an opened push notification.
     */
    public void openPush() {

        HashMap<String, String> data = new HashMap<>();
        data.put("bundleId", bundleId);
        data.put("deviceId", deviceId);

        String hash = ApiUtils.computeSignature(data, privateKey);
        data.put("hash", hash);

        sendRequest(data, OPEN_PUSH_API, null);
    }

    /**
     * [ratingConversation] API, sends the rating of a conversation.
     * @param rating  Rating score given by the user in the survey.
     * @param messageTime Message time from where the survey will be done.
     * @param callback An instance of ResponseCallback class to be called when the request is done
     *                 and to get the results.
     */
    public void ratingConversation(int rating, long messageTime, ResponseCallback callback) {

        HashMap<String, String> data = new HashMap<>();
        data.put("bundleId", bundleId);
        data.put("deviceId", deviceId);
        data.put("messageTime", String.valueOf(messageTime));
        data.put("chatSurvey", String.valueOf(rating));

        String hash = ApiUtils.computeSignature(data, privateKey);
        data.put("hash", hash);

        sendRequest(data, RATING_CONVERSATION_API, callback);
    }

    public void setCustomMetaData(Map<String, String> data) {
        // The map is held as passed, so later changes by the caller show up in the next metadata
        // upload.
        customMetaData = data;
        if (hasUploadMetaData) logMetaData(false, null);
    }

    public void setCustomMetaData(String data) {
        try {
            // The old map is replaced before parsing. Malformed JSON therefore leaves it empty or
            // partly filled, and the resend is skipped.
            customMetaData = new HashMap<>();
            JSONObject dataObject = new JSONObject(data);

            Iterator<String> keys = dataObject.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                String value = dataObject.getString(key);
                customMetaData.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (hasUploadMetaData) {
            logMetaData(false, null);
        }
    }

    public void setCustomServerUrl(String customServerUrl) {
        this.customServerUrl = customServerUrl;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;

        if (Helpchatter.getInstance().isInit()) {
            SharedPrefs.putString("hcFirebaseToken", firebaseToken);
            SharedPrefs.commit();
        }

        if (hasUploadMetaData) logMetaData(false, null);
    }

    /**
     * Unlike the other setters, this does not resend the metadata; the new name goes out with the
     * next upload.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public void setVipStatus(@NonNull String vipStatus) {
        this.vipStatus = vipStatus;
        if (hasUploadMetaData) logMetaData(false, null);
    }

    public void tagEvent(String eventName, String data) {
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("bundleId", bundleId);
        requestData.put("deviceId", deviceId);
        requestData.put("eventName", eventName);

        // Only send the event when the data is valid JSON
        try {
            // Parsed only to check it. A null string, or anything that is not a JSON object, drops
            // the event silently; otherwise the original string is sent unchanged.
            new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        requestData.put("metaData", data);

        String hash = ApiUtils.computeSignature(requestData, privateKey);
        requestData.put("hash", hash);

        sendRequest(requestData, ADD_EVENT_API, null);
    }

    public void tagEvent(String eventName, Map<String, String> data) {
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("bundleId", bundleId);
        requestData.put("deviceId", deviceId);
        requestData.put("eventName", eventName);

        try {
            JSONObject dataObject = new JSONObject();
            // A null map sends "{}". A null value leaves its key out, because JSONObject.put with
            // null removes the mapping, and a null key throws, which drops the event.
            if (data != null) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    dataObject.put(entry.getKey(), entry.getValue());
                }
            }
            requestData.put("metaData", dataObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String hash = ApiUtils.computeSignature(requestData, privateKey);
        requestData.put("hash", hash);

        sendRequest(requestData, ADD_EVENT_API, null);
    }

    /**
     * [updateUser] API, is used for sending the device and user metadata.
     * @param deviceData A JSON string representing all the device data to be sent to the server.
     * @param callback An instance of ResponseCallback class to be called when the request is done
     *                 and to get the results.
     */
    public void updateUser(String deviceData, ResponseCallback callback) {

        HashMap<String, String> data = new HashMap<>();
        data.put("bundleId", bundleId);
        data.put("deviceId", deviceId);
        data.put("metaData", deviceData);

        String hash = ApiUtils.computeSignature(data, privateKey);
        data.put("hash", hash);

        sendRequest(data, UPDATE_USER_API, callback);
    }
}
