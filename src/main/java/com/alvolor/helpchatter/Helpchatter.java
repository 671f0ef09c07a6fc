package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import com.alvolor.helpchatter.faq.FaqContentActivity;
import com.alvolor.helpchatter.faq.FaqMainActivity;
import com.alvolor.helpchatter.shake.ShakeHelper;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the help chat: set up once by init, then opens the chat or the FAQ, forwards
 * push data and tokens, and holds the app info that the server sends (company, app name, store
 * link, what the user may send or save).
 */
public class Helpchatter {
    private static final String TAG = "Helpchatter";
    private static final Helpchatter instance = new Helpchatter();

    private static Context context;
    private static WeakReference<Activity> activityRef = new WeakReference<>(null);
    private static boolean faqEnabled;
    private static String udid;
    private static String chatInputText = "";

    private boolean initialized;
    private String bundleId = "";
    private String username = "";
    private String companyName = "";
    private String appName = "";
    private String appStoreLink = "";
    private boolean imageEnabled = true;
    private boolean videoEnabled = true;
    private boolean savePhotoEnabled = true;

    public static Helpchatter getInstance() {
        return instance;
    }

    public static void init(Activity activity, String bundleId, String userName) {
        Context ctx = activity.getApplicationContext();
        context = ctx;
        activityRef = new WeakReference<>(activity);
        boolean debug = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Utilities.getInstance().init(ctx, TAG, debug);
        SharedPrefs.init(ctx);
        instance.bundleId = bundleId;
        instance.username = userName;
        SharedPrefs.putString("hcUserName", userName);
        SharedPrefs.commit();
        // The app info of the last session sets up the chat screen until the server answers.
        String appInfo = SharedPrefs.getString("hcAppInfo");
        if (appInfo != null) {
            instance.setAppInfo(appInfo);
        }

        ServerApiHelper.getInstance().init(ctx, bundleId, getAppKey(), userName);
        ErrorReporter.getInstance().init(ctx);
        ErrorReporter.getInstance().setSerializer(new ObjectSerializer());
        ShakeHelper.getInstance().setAppContext(ctx);
        ShakeHelper.getInstance().setActivity(activity);
        ShakeHelper.getInstance().setScreenshotEnabled(true);
        MessageManager.getInstance().setUserName(userName);
        instance.initialized = true;

        ServerApiHelper.getInstance().linkDevice();
    }

    public static void enableFAQ(boolean enabled) {
        faqEnabled = enabled;
    }

    public static void openHelpchatter(Activity activity) {
        if (!instance.isInit()) {
            return;
        }
        Class<?> screen = faqEnabled ? FaqMainActivity.class : HelpchatterActivity.class;
        activity.startActivity(new Intent(activity, screen));
    }

    public static void openConversation() {
        startFromContext(new Intent(context, HelpchatterActivity.class));
    }

    public static void openFaqContent(int position) {
        Intent intent = new Intent(context, FaqContentActivity.class);
        intent.putExtra("faqIndex", position);
        startFromContext(intent);
    }

    private static void startFromContext(Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * A random id made on first use and kept in the SDK's preferences.
     */
    public static String getUDID() {
        if (udid == null) {
            udid = SharedPrefs.getString("hcUDID");
            if (udid == null) {
                udid = UUID.randomUUID().toString();
                SharedPrefs.putString("hcUDID", udid);
                SharedPrefs.commit();
            }
        }
        return udid;
    }

    /**
     * The key that signs requests. The game gives none, so requests are signed with an empty key.
     */
    public static String getAppKey() {
        return "";
    }

    public static HcEnum.DayNightMode getDayNightMode() {
        return HcEnum.DayNightMode.AUTO;
    }

    public static void setChatInputText(String text) {
        chatInputText = text;
    }

    public static void setFirebaseToken(String token) {
        ServerApiHelper.getInstance().setFirebaseToken(token);
    }

    /**
     * A data message carrying "hc" shows a notification that opens the chat. Its "icon" value, if
     * any, names the small icon's drawable.
     */
    public static void handleFirebaseMessage(Context ctx, Map<String, String> data) {
        if (data == null || !data.containsKey("hc")) {
            return;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        int iconId = -1;
        if (data.containsKey("icon")) {
            int found = ctx.getResources().getIdentifier(data.get("icon"), "drawable", ctx.getPackageName());
            iconId = found != 0 ? found : -1;
        }
        NotificationHelper.showNotification(ctx, bundle, HelpchatterActivity.class, iconId, -1);
    }

    public static void onPause() {
        ShakeHelper.getInstance().disableShake();
    }

    /**
     * The host's intent is handled by KaHelpchatter when the host gets it; here the host only
     * becomes the screen that a shake captures.
     */
    public static void onResume(Intent intent) {
        Activity activity = activityRef.get();
        if (activity != null) {
            ShakeHelper.getInstance().setActivity(activity);
        }
        ShakeHelper.getInstance().enableShake();
    }

    public boolean isInit() {
        return initialized;
    }

    public void logError(String message) {
        Log.e(TAG, message);
    }

    public void debugLog(String message) {
        if (Utilities.getInstance().debugEnabled) {
            Log.d(TAG, message);
        }
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getUsername() {
        return username;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppStoreLink() {
        return appStoreLink;
    }

    public boolean canSendingImage() {
        return imageEnabled;
    }

    public boolean canSendingVideo() {
        return videoEnabled;
    }

    public boolean canSavePhoto() {
        return savePhotoEnabled;
    }

    /**
     * No custom action bar is configured.
     */
    public ColorConfig getCustomActionBarInfo() {
        return null;
    }

    public String getChatInputText() {
        return chatInputText;
    }

    /**
     * Reads the getAppInfo reply: {companyName, appName, appStoreLink, canSendImage, canSendVideo,
     * canSavePhoto}, and keeps it for the next start.
     */
    public void setAppInfo(String body) {
        try {
            JSONObject info = new JSONObject(body);
            companyName = info.optString("companyName", companyName);
            appName = info.optString("appName", appName);
            appStoreLink = info.optString("appStoreLink", appStoreLink);
            imageEnabled = info.optBoolean("canSendImage", imageEnabled);
            videoEnabled = info.optBoolean("canSendVideo", videoEnabled);
            savePhotoEnabled = info.optBoolean("canSavePhoto", savePhotoEnabled);
            SharedPrefs.putString("hcAppInfo", body);
            SharedPrefs.commit();
        } catch (JSONException e) {
            logError("Helpchatter.setAppInfo: error=" + e);
        }
    }

    /**
     * Opened from a notification: when the process was restarted, init runs again with the
     * opening activity, this app's package and the user name the push carried, else the one the
     * last init kept.
     */
    public boolean initWithClickData(Activity activity, Bundle data) {
        if (!isInit()) {
            SharedPrefs.init(activity);
            init(activity, activity.getPackageName(), data.getString("userName", SharedPrefs.getStringOrDefault("hcUserName", "")));
        }
        return isInit();
    }
}
