/*
 * Builds analytics events for the game and routes them through the shared KaAnalytics dispatcher
 * to Firebase, Tenjin, Phoenix or session-log networks, chosen by a network-type mask. The
 * constructor captures app and device facts once. initializeKaAnalyticsNetworks must then build
 * and load the four networks before any event can reach one. Most logging methods return early
 * unless an instance has been registered through setSharedInstance. Helper methods convert JSON
 * strings into the HashMaps that events carry, logging parse failures instead of throwing. Phoenix
 * events built from JSON also push a set of player-state dimensions to PhoenixCloud before they
 * are dispatched.
 */
package com.alvolor.sharedlibs.kaAnalytics;

import android.content.Context;
import android.util.Log;

import com.ixvotec.tile2.GameApp;
import com.ixvotec.tiles2.R;
import com.ixvotec.util.NativeUtil;
import com.alvolor.sharedlibs.MetricsConstants;
import com.alvolor.sharedlibs.android.lib.appinfo.AppInfo;
import com.alvolor.sharedlibs.android.lib.deviceinfo.DeviceInfo;
import com.alvolor.sharedlibs.kaAnalytics.analyticsNetwork.KaFirebaseAnalyticsNetwork;
import com.alvolor.sharedlibs.kaAnalytics.analyticsNetwork.KaPhoenixAnalyticsNetwork;
import com.alvolor.sharedlibs.kaAnalytics.analyticsNetwork.KaSessionLogsAnalyticsNetwork;
import com.alvolor.sharedlibs.kaAnalytics.analyticsNetwork.KaTenjinAnalyticsNetwork;
import com.alvolor.sharedlibs.kaErrorLog.KaErrorLog;
import com.alvolor.sharedlibs.kaSesionLogs.KaSessionLogs;
import com.alvolor.store.PlayPassManager;
import com.miterix.PhoenixCloud;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONObject;

public class KaAnalyticsManager {
    /**
     * This stays null until setSharedInstance is called, so sharedInstance can return null, and
     * the logging methods that check it do nothing until then.
     */
    private static KaAnalyticsManager instance = null;
    public static KaAnalyticsManager sharedInstance() {
        return instance;
    }
    public static void setSharedInstance(KaAnalyticsManager newInstance){
        instance = newInstance;
    }

    private Context context = null;
    private boolean sessionLogsEnabled = false;
    private KaSessionLogs sessionLogs = null;
    private String packageName = null;
    private String uuid = null;
    private String buildVersion = null;
    private String sessionId = null;
    private String deviceModel = null;
    private String systemVersion = null;
    private boolean debuggable;

    /**
     * App and device values are read once here and reused for every event. The debuggable flag is
     * cached too, although isDebuggable asks AppInfo again on each call.
     */
    public KaAnalyticsManager(final Context app) {
        sessionLogs = KaSessionLogs.getSharedInstance(app);
        context = app;
        packageName = AppInfo.getPackageName();
        uuid = AppInfo.getUUID();
        buildVersion = AppInfo.getBuildVersion();
        systemVersion = DeviceInfo.getSystemVersion();
        deviceModel = DeviceInfo.getDeviceModel();
        debuggable = AppInfo.debuggable();
    }

    /**
     * Builds the current GMT date without zero padding. Calendar.MONTH is zero-based, hence the
     * +1, so the fifth of March in year y comes out as "y-3-5".
     */
    private String getUtcDate() {
        Calendar currentDate = Calendar.getInstance();
        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        currentDate.setTimeZone(timeZone);

        int day = currentDate.get(Calendar.DAY_OF_MONTH);
        int month = currentDate.get(Calendar.MONTH);
        int year = currentDate.get(Calendar.YEAR);
        return year + "-" + Integer.toString(month+1) + "-" + Integer.toString(day);
    }

    private String getSystemVersion(){
        return systemVersion;
    }

    /**
     * Maps the three special launch types to their reporting names, and any other LaunchType falls
     * through to "default", so the result is never null. A null launchType makes the switch throw
     * a NullPointerException.
     */
    private String getLaunchTypeName(MetricsConstants.LaunchType launchType) {
        String launchTypeName = "default";
        switch (launchType) {
            case PUSH_NOTIFICATION:
                launchTypeName = "pushnotification";
                break;
            case LOCAL_NOTIFICATION:
                launchTypeName = "localnotification";
                break;
            case URL_SCHEME:
                launchTypeName = "customurl";
                break;
        }
        return launchTypeName;
    }

    /**
     * Gives the current GMT time as H:M:S with no zero padding, for example 9:5:7 rather than
     * 09:05:07.
     */
    private String getUtcTime() {
        Calendar currentTime = Calendar.getInstance();
        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        currentTime.setTimeZone(timeZone);

        int hour = currentTime.get(Calendar.HOUR_OF_DAY);
        int minute = currentTime.get(Calendar.MINUTE);
        int second = currentTime.get(Calendar.SECOND);
        return Integer.toString(hour)+ ":" + Integer.toString(minute) + ":" + Integer.toString(second);
    }

    private boolean isDebuggable() {
        return AppInfo.debuggable();
    }

    /**
     * Besides filling the map, this resets sessionId to "-1" in debuggable builds or "" otherwise.
     * When session logs are enabled, it calls startSession with that id on every call. The "ios"
     * key carries the Android system version. Because the map is raw, these keys overwrite any
     * entries of the same name that the caller already put in.
     */
    private void addCommonMetrics(HashMap metricsData) {

        if(debuggable) {
            sessionId  = "-1";
        }
        else {
            sessionId = "";
        }
        if (sessionLogsEnabled) {
            sessionLogs.startSession(packageName, uuid, buildVersion, sessionId);
            sessionLogs.debugLogEnabled = debuggable;
        }
        metricsData.put("device", deviceModel);
        metricsData.put("ios", getSystemVersion());
        metricsData.put("date", getUtcDate());
        metricsData.put("time", getUtcTime());
        metricsData.put("uniqueid", uuid);
        metricsData.put("version", buildVersion);
    }
    /**
     * Copies each top-level key together with the value returned by JSONObject.get, so nested
     * objects stay JSONObject or JSONArray. A null object yields an empty map. If reading fails
     * partway through, the error is logged and the entries copied so far are returned.
     */
    public HashMap<String, Object> JsonObjectToStringObjectHashMap(JSONObject object) {
        HashMap<String, Object> data = new HashMap<>();
        if (object == null)
            return data;

        try {
            Iterator<String> keys = object.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, object.get(key));
            }

        } catch (Exception e) {
            KaErrorLog.getSharedInstance().logExceptionStack("Error during processing Json HashMap", "", e);
        }

        return data;
    }

    /**
     * Like the Object variant, but each value is turned into a string with toString, so
     * JSONObject.NULL becomes the text "null" and nested objects become their JSON text.
     */
    public HashMap<String, String> JsonObjectToStringStringHashMap(JSONObject object) {
        HashMap<String, String> data = new HashMap<>();
        if (object == null)
            return data;

        Iterator<String> keys = object.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, object.get(key).toString());
            }
        } catch (Exception e) {
            KaErrorLog.getSharedInstance().logExceptionStack("Error during processing Json HashMap", "", e);
            return data;
        }

        return data;
    }

    /**
     * If parsing throws, the failure is logged along with the input, json stays null, and the
     * converter returns an empty map.
     */
    public HashMap<String, Object> JsonStringToStringObjectHashMap(String jsonString) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
        } catch (Exception e) {
            KaErrorLog.getSharedInstance().logExceptionStack("Failed to create Json Object with string", "JsonString = " + jsonString, e);
        }

        return JsonObjectToStringObjectHashMap(json);
    }

    /**
     * Parse failures here are swallowed without logging, so a malformed string silently gives an
     * empty map.
     */
    public HashMap<String, String> JsonStringToStringStringHashMap(String jsonString) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
        } catch (Exception e) {

        }

        return JsonObjectToStringStringHashMap(json);
    }

    /**
     * Sets player-state values as PhoenixCloud dimensions ahead of a Phoenix event. The three
     * boost balances are skipped for App_Launch and First_Launch events. Any exception stops the
     * remaining dimensions from being set and is logged rather than propagated, so the event is
     * still dispatched by the caller.
     */
    private void setPhoenixDimensions(final String eventString) {
        try {
            PhoenixCloud.setDimension("is_subscriber", NativeUtil.getIsSubscriber());
            PhoenixCloud.setDimension("has_subscription", NativeUtil.getIsSubscriber());
            PhoenixCloud.setDimension("user_game", NativeUtil.getPlayCount());
            PhoenixCloud.setDimension("user_sessions", NativeUtil.getGameStartTimes());
            PhoenixCloud.setDimension("flight", NativeUtil.getFlightNumber());
            PhoenixCloud.setDimension("has_subscription_trial", NativeUtil.getIsSubscriptionTrial());
            PhoenixCloud.setDimension("iap_count", NativeUtil.getPurchaseCount());
            PhoenixCloud.setDimension("coin_bal", NativeUtil.getCurCoin(false));
            PhoenixCloud.setDimension("gem_bal", NativeUtil.getDiamond(false));
            PhoenixCloud.setDimension("fastpass_bal", NativeUtil.getCurHP(false));
            PhoenixCloud.setDimension("has_no_ads", NativeUtil.hasNoAds());
            PhoenixCloud.setDimension("play_pass_active", PlayPassManager.getInstance().hasActivePlayPassSubscription());

            if (!eventString.equals("App_Launch") &&
                    !eventString.equals("First_Launch")){
                PhoenixCloud.setDimension("boost_freeze_bal", NativeUtil.getBoostCount(1));
                PhoenixCloud.setDimension("boost_shield_bal", NativeUtil.getBoostCount(2));
                PhoenixCloud.setDimension("boost_speed_bal", NativeUtil.getBoostCount(0));
            }

            PhoenixCloud.setDimension("OS_volume", NativeUtil.getAudioVolumn(3) *100 / 15);
            PhoenixCloud.setDimension("OS_is_muted", NativeUtil.getAudioMute());
            PhoenixCloud.setDimension("OS_is_DND", NativeUtil.getAudioDND());

            PhoenixCloud.setDimension("is_tablet",  GameApp.getInstance().getResources().getBoolean(R.bool.isTablet));

            PhoenixCloud.setDimension("song_unlocked", NativeUtil.getSongUnlockedCount());
            PhoenixCloud.setDimension("song_played", NativeUtil.getSongPlayedCount());
            PhoenixCloud.setDimension("star_collected", NativeUtil.getStarCount());
            PhoenixCloud.setDimension("crowns_collected", NativeUtil.getCrownCount());
            PhoenixCloud.setDimension("favorite_song", NativeUtil.getFavoriteSong());
            PhoenixCloud.setDimension("favorite_song_artist", NativeUtil.getFavoriteSongArtist());
            PhoenixCloud.setDimension("favorite_song_played", NativeUtil.getFavoriteSongPlayed());
            PhoenixCloud.setDimension("total_song_of_day", NativeUtil.getSongOfTheDayPlayCount());
            PhoenixCloud.setDimension("total_journey_of_star", NativeUtil.getJourneyPlayCount());
            PhoenixCloud.setDimension("total_pianist_challenge", NativeUtil.getPianistPlayCount());
            PhoenixCloud.setDimension("total_music_hall", NativeUtil.getMusicHallPlayCount());
            PhoenixCloud.setDimension("has_subscription_gift", NativeUtil.getHasSubscriptionGift());
        } catch (Exception e) {
            KaErrorLog.getSharedInstance().logExceptionStack("Phoenix setDimension() failed.", "", e);
        }
    }

    //// Analytics
    public void LogFirebaseEvent(String eventName, String jsonString) {
        // Values are stringified from the JSON, so a malformed jsonString produces an event with
        // empty metrics rather than an error. Delivery happens asynchronously, and only to
        // networks whose type bits overlap the Firebase type.
        if (instance == null) return;

        KaEvent kaEvent = new KaEvent();
        kaEvent.evntName = eventName;
        kaEvent.setMetricsData(JsonStringToStringStringHashMap(jsonString));

        KaAnalytics.getSharedInstance().logEventWithAllowedNetworks(kaEvent, KaAnalyticsNetworkType.ANALYTICS_NETWORK_FIREBASE);
    }

    /**
     * The event carries only a name and no metrics data. The logcat line is written as soon as the
     * event is queued, not after Tenjin logs it.
     */
    public void LogTenjinEvent(String eventName){
        if (instance == null) return;

        KaEvent kaEvent = new KaEvent();
        kaEvent.evntName = eventName;

        KaAnalytics.getSharedInstance().logEventWithAllowedNetworks(kaEvent, KaAnalyticsNetworkType.ANALYTICS_NETWORK_TENJIN);

        Log.d("Tenjin", "LogTenjinEvent: " + eventName);
    }

    /**
     * Dispatches the given event exactly as built, without reading evntString and without setting
     * any Phoenix dimensions.
     */
    public void LogPhoenixEvent(String evntString, KaEvent event) {
        if (instance == null) return;
        KaAnalytics.getSharedInstance().logEventWithAllowedNetworks(event, KaAnalyticsNetworkType.ANALYTICS_NETWORK_PHOENIX);
    }

    /**
     * Dimensions are set synchronously before the event is queued to the analytics thread, and the
     * raw JSON is echoed to logcat only in debuggable builds. Failures anywhere in these steps are
     * logged together with the JSON input instead of being thrown.
     */
    public void LogPhoenixEvent(String evntName, String jsonString) {
        if (instance == null) return;

        try {
            KaEvent event = new KaEvent();
            event.evntName = evntName;
            HashMap<String, Object> data = JsonStringToStringObjectHashMap(jsonString);
            event.setMetricsData(data);
            setPhoenixDimensions(evntName);
            KaAnalytics.getSharedInstance().logEventWithAllowedNetworks(event, KaAnalyticsNetworkType.ANALYTICS_NETWORK_PHOENIX);
            if (debuggable) {
                Log.d("Phoenix", "'" + evntName + "': " + jsonString);
            }

        } catch (Exception e) {
            KaErrorLog.getSharedInstance().logExceptionStack("Failed to log Phoenix event.", "JsonString = " + jsonString, e);
        }
    }

    /**
     * This method has no shared-instance check. The reported unit_price is 0.7 times the given
     * price, so 2.0 is sent as "1.4", and localizedTitle is stored under the "currency" key. The
     * event goes to Tenjin only in non-debuggable builds with a non-zero price, and debuggability
     * is read from AppInfo again here rather than from the cached flag.
     */
    public void LogIAPSuccess(String productId, String localizedTitle, int quantity, double unitPriceValue, String purchaseData, String signatureData) {
        KaEvent kaEvent = new KaEvent();
        kaEvent.evntName = "IAP_Success";
        HashMap<String, String> data = new HashMap<>();


        data.put("product_id", productId);
        data.put("currency", localizedTitle);
        data.put("quantity", Integer.toString(quantity));
        data.put("unit_price", Double.toString(unitPriceValue * 0.7));
        data.put("purchase_data", purchaseData);
        data.put("data_signature", signatureData);

        kaEvent.setMetricsData(data);

        if (!isDebuggable() && unitPriceValue!=0) {
            KaAnalytics.getSharedInstance().logEventWithAllowedNetworks(kaEvent, KaAnalyticsNetworkType.ANALYTICS_NETWORK_TENJIN);
        }
    }

    /**
     * Builds four networks: Firebase and Phoenix from inline JSON configs, and Tenjin from a
     * config made from null. It then replaces KaAnalytics' list with them in the order session
     * logs, Firebase, Tenjin, Phoenix, which is the order every dispatch loop visits them.
     * sessionLogsEnabled is copied from the session-log network both before and after the other
     * networks are built, and addCommonMetrics uses it to decide whether to start a session.
     */
    public void initializeKaAnalyticsNetworks() {

        // Initialize all KaAnalyticsNetworks required
        KaAnalyticsNetwork kaSessionLogsAnalyticsNetwork = new KaSessionLogsAnalyticsNetwork();
        sessionLogsEnabled = kaSessionLogsAnalyticsNetwork.isNetworkEnabled;

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("networkID", "com.alvolor.firebase");
            jsonObject.put("name", "Firebase");
            jsonObject.put("class", "KAFirebaseLogUtil");
            jsonObject.put("enable", 1);
            jsonObject.put("configurationValue1", "-");
            jsonObject.put("configurationValue2", "-");
            jsonObject.put("safeModeIdentifier", "-");
            jsonObject.put("errorLogging", 0);
        } catch (Exception e) {
        }

        KaAnalyticsNetworkConfigData kaFirebaseConfig = new KaAnalyticsNetworkConfigData(jsonObject);
        KaFirebaseAnalyticsNetwork kaFirebaseAnalyticsNetwork = new KaFirebaseAnalyticsNetwork(kaFirebaseConfig, context);

        JSONObject phoenixJsonObject = new JSONObject();

        try
        {
            phoenixJsonObject.put("networkID", "com.alvolor.phoenix");
            phoenixJsonObject.put("name", "Phoenix");
            phoenixJsonObject.put("class", "KaPhoenixAnalyticsNetwork");
            phoenixJsonObject.put("enable", 1);
            phoenixJsonObject.put("configurationValue1", "YOUR_PHOENIX_API_KEY");
            phoenixJsonObject.put("configurationValue2", "-");
            phoenixJsonObject.put("safeModeIdentifier", "-");
            phoenixJsonObject.put("errorLogging", 1);
        } catch (Exception e) {
        }
        KaAnalyticsNetworkConfigData kaPhoenixConfig = new KaAnalyticsNetworkConfigData(phoenixJsonObject);
        KaPhoenixAnalyticsNetwork kaPhoenixAnalyticsNetwork = new KaPhoenixAnalyticsNetwork(context, "com.alvolor.pianotiles2gp", kaPhoenixConfig);

        KaAnalyticsNetworkConfigData emptyConfigData = new KaAnalyticsNetworkConfigData(null);
        KaTenjinAnalyticsNetwork kaTenjinAnalyticsNetwork = new KaTenjinAnalyticsNetwork(emptyConfigData, context);

        sessionLogsEnabled = kaSessionLogsAnalyticsNetwork.isNetworkEnabled;

        ArrayList<KaAnalyticsNetwork> analyticsNetworks = new ArrayList<>();
        analyticsNetworks.add(kaSessionLogsAnalyticsNetwork);
        analyticsNetworks.add(kaFirebaseAnalyticsNetwork);
        analyticsNetworks.add(kaTenjinAnalyticsNetwork);
        analyticsNetworks.add(kaPhoenixAnalyticsNetwork);

        // Load all analytics networks
        KaAnalytics.getSharedInstance().loadAllNetworksFromAnalyticsNetworksArray(analyticsNetworks);
    }

    /**
     * Requires the shared instance to be registered. Common metrics go in first, which also starts
     * a session log when session logs are enabled; type and sub_type are added after them, with
     * sub_type carrying the advertising ID. getLaunchTypeName never returns null, so type is
     * always set.
     */
    public void logLaunchGameWithAdId(MetricsConstants.LaunchType launchType, String advertisingId) {
        if (instance == null) return;

        String launchTypeString = getLaunchTypeName(launchType);
        HashMap<String, Object> data = new HashMap<>();
        addCommonMetrics(data);

        if (launchTypeString != null){
            data.put("type", launchTypeString);
        }
        data.put("sub_type", advertisingId);

        KaEventWithDeltaDNA kaEvent = new KaEventWithDeltaDNA();
        kaEvent.evntName = "App_Launch";
        kaEvent.category = "Heartbeat";
        kaEvent.setMetricsData(data);

        // The App_Launch event reaches only networks whose type bits overlap the session-log type.
        KaAnalytics.getSharedInstance().logEventWithAllowedNetworks(kaEvent, KaAnalyticsNetworkType.ANALYTICS_NETWORK_KASESSION_LOG);
    }
}
