/*
 * Process-wide singleton of helpers for the chat SDK. init must run first: the context and
 * dateFormat it sets back the resource, locale, clipboard, storage and time helpers, several of
 * which return empty results or do nothing while context is null. extractUrls is the one URL
 * finder, shared by linkifyText and Message to tell video links from plain links. Dialog helpers
 * check isDialogContextValid, post the HelpAlertDialog build to the activity's UI thread, and
 * check again when it runs. Other helpers reach the Unity host activity by reflection, sign
 * request parameters through ApiUtils, and map the day/night setting onto AppCompat.
 */
package com.alvolor.helpchatter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.StorageStatsManager;
import android.content.ClipData;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.safedk.android.utils.Logger;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

    /**
     * The holder class is initialised only on the first getInstance call, and class loading makes
     * that single creation thread-safe.
     */
    public static class UtilitiesHolder {
        public static final Utilities INSTANCE = new Utilities();
    }

    public static Utilities getInstance() {
        return UtilitiesHolder.INSTANCE;
    }

    /**
     * Set only by init and null before it; the null checks in later methods guard against calls
     * made before setup.
     */
    public Context context;
    public String logPrefix;
    public boolean debugEnabled;
    public SimpleDateFormat dateFormat;
    /**
     * Weak, so the host activity can still be collected; resolveUnityActivity looks it up again
     * once the reference is cleared.
     */
    public WeakReference<Activity> activityRef;

    public final int defaultLimit = 10;

    // Static storage size constants
    private static final long KILOBYTE = 1024L;
    /**
     * Units are powers of 1024.
     */
    private static final long MEGABYTE = KILOBYTE * 1024L;
    private static final long GIGABYTE = MEGABYTE * 1024L;

    public boolean asyncHttpSupported;

    // Variables to track user touch
    public float touchDownX;
    public float touchDownY;

    /**
     * The date pattern "h:mm a" with a US locale gives times such as "1:05 PM" whatever the device
     * language.
     */
    public void init(Context context, String logPrefix, boolean debugEnabled) {

        this.context = context;
        this.logPrefix = logPrefix;
        this.debugEnabled = debugEnabled;
        dateFormat = new SimpleDateFormat("h:mm a", Locale.US);

        try {

            // Referencing the async HTTP client library marks it as available
            String protocol = SSLSocketFactory.class.getName();

            // Reached only when the SSLSocketFactory class reference above resolves. If that
            // library is absent, the lookup throws NoClassDefFoundError, a LinkageError, and the
            // flag stays false.
            asyncHttpSupported = true;

        } catch (Exception | LinkageError e) {

            Helpchatter.getInstance().debugLog("Not support AsyncHttpClient: " + e);
        }
    }

    /**
     * Does nothing until Helpchatter is initialised. The key is sent as "prefix;key", so prefix
     * "hc" and key "open" give "hc;open", with desc passed through unchanged.
     */
    public void logEvent(String key, String desc) {

        if (Helpchatter.getInstance().isInit()) {

            ErrorReporter manager = ErrorReporter.getInstance();

            // Build the message
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(logPrefix);
            stringBuilder.append(";");
            stringBuilder.append(key);
            manager.reportError(stringBuilder.toString(), desc);
        }
    }

    /**
     * Calls UnitySendMessage only when a host activity resolves. A missing class or method, or a
     * failed call, is logged and does not throw.
     */
    public void sendUnityMessage(String objName, String methodName, String param) {

        try {

            Activity activity = getUnityActivity();
            if (activity != null) {

                Class unityClass = Class.forName("com.unity3d.player.UnityPlayer");
                Method method = unityClass.getMethod("UnitySendMessage", new Class[] { String.class, String.class, String.class });
                method.invoke(activity, objName, methodName, param);
            }

        } catch (Exception e) {

            Helpchatter.getInstance().logError("UnitySendMessage error! error=" + e.getMessage());
        }
    }

    /**
     * Reads the major Chrome version from the WebView's default user agent: "Chrome/90.0.4430.91"
     * gives 90, which is at least 61, so true. The first "Chrome/" token decides; no such token,
     * no context or a parse error gives false.
     */
    public boolean isEs6Supported() {

        if (context == null) {
            return false;
        }

        try {

            String ua = WebSettings.getDefaultUserAgent(context);
            Helpchatter.getInstance().debugLog("Default User Agent: " + ua);

            String[] tokens = ua.split(" ");
            for (String item : tokens) {

                if (item.startsWith("Chrome/")) {

                    String chromeStr = item.split("/")[1]; // xx.yy.aa.hhh
                    String midVer = chromeStr.split("\\.")[0]; // xx
                    int version = Integer.parseInt(midVer);
                    return (version >= 61);
                }
            }

        } catch (Exception e) {
            Helpchatter.getInstance().debugLog("Utilities.isSupportES6: Error! " + e);
        }
        return false;
    }

    /**
     * Heap headroom, not device RAM: with a max heap of 256 MB, a total of 100 MB and 20 MB free,
     * 80 MB is in use and 176 MB is returned.
     */
    public long getAvailableMemory() {

        Runtime runtime = Runtime.getRuntime();
        long availMem = runtime.maxMemory();
        long usedMem = runtime.totalMemory() - runtime.freeMemory();
        return availMem - usedMem;
    }

    /**
     * Integer division truncates: 1023 gives "1023 B", 1536 gives "1 KB", and 5 MB plus one byte
     * gives "5 MB".
     */
    public final String formatBytes(long sizeInBytes) {

        if (sizeInBytes < KILOBYTE) {
            return  sizeInBytes + " B";
        }

        if (sizeInBytes < MEGABYTE) {
            return (sizeInBytes / KILOBYTE) + " KB";
        }

        if (sizeInBytes < GIGABYTE) {
            return (sizeInBytes / MEGABYTE) + " MB";
        }

        return (sizeInBytes / GIGABYTE) + " GB";
    }

    /**
     * SHOW_FORCED keeps the keyboard up until it is explicitly hidden.
     */
    public void toggleKeyboard(Activity activity) {

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Returns "" before init instead of throwing.
     */
    public String getStringResource(int id) {
        return (context != null) ? context.getResources().getString(id) : "";
    }

    /**
     * The whole text is HTML-escaped first so user markup displays literally. URLs are then
     * searched in their escaped form, so "a&b" in a link is matched as "a&amp;b".
     */
    public Spanned linkifyText(String src) {

        // URLs are taken from the raw text and then encoded one by one below, so each encoded form
        // matches its copy inside the encoded message.
        List<String> urlList = extractUrls(src);
        // Longer URLs first, so a URL that begins another is not matched inside it.
        urlList.sort((a, b) -> b.length() - a.length());
        String msg = TextUtils.htmlEncode(src);
        List<String> anchors = new ArrayList<>();

        for (String url : urlList) {

            String encodedUrl = TextUtils.htmlEncode(url);
            // Each URL is first swapped for a placeholder, so later URLs are not matched inside an
            // inserted anchor.
            String token = "\0" + anchors.size() + "\0";

            // Video links (YouTube or video file) get the localised video label as anchor text;
            // other links show their own encoded URL.
            if (YouTubeHelper.getInstance().isYouTubeUrl(url) || YouTubeHelper.getInstance().isVideoFile(url)) {

                String videoTag = getStringResource(R.string.hc_video_link_text);
                anchors.add("<a href=\"" + encodedUrl + "\">" + videoTag + "</a>");

            } else {
                anchors.add("<a href=\"" + encodedUrl + "\">" + encodedUrl + "</a>");
            }
            // Pattern.quote and Matcher.quoteReplacement make both the URL and the token literal,
            // so "?" or "$" in a link are not read as regex syntax.
            msg = msg.replaceAll(Pattern.quote(encodedUrl), Matcher.quoteReplacement(token));
        }

        for (int i = 0; i < anchors.size(); i++) {
            msg = msg.replace("\0" + i + "\0", anchors.get(i));
        }

        // Convert newlines to HTML line breaks
        String hyper = msg.replaceAll("\n", "<br />");

        Spanned result;
        // Compact mode keeps block elements from adding extra blank lines around the converted
        // text.
        int flag = Html.FROM_HTML_MODE_COMPACT;

        result = Html.fromHtml(hyper, flag);
        return result;
    }

    /**
     * Looks in drawable first, then mipmap, and returns 0 if neither has the name. It reads
     * Helpchatter.getContext() rather than the context set by init.
     */
    public int getDrawableResId(String name) {

        Context ctx = Helpchatter.getContext();
        Resources resources = ctx.getResources();
        String pkgName = ctx.getPackageName();

        int resId = resources.getIdentifier(name, "drawable", pkgName);
        if (resId == 0) {
            resId = resources.getIdentifier(name, "mipmap", pkgName);
        }
        return resId;
    }

    /**
     * Language of the first configured locale, such as "en"; returns "" before init.
     */
    public String getLanguageCode() {

        if (context == null) {
            return "";
        }

        String lang;
        Configuration config = context.getResources().getConfiguration();

        lang = config.getLocales().get(0).getLanguage();
        return lang;
    }

    /**
     * Returns the country's display name written in English, for example "United States" for a US
     * locale, or "" before init.
     */
    public String getCountryCode() {

        if (context == null) {
            return "";
        }

        String nation;
        Configuration config = context.getResources().getConfiguration();

        nation = config.getLocales().get(0).getDisplayCountry(Locale.US);
        return nation;
    }

    public Activity getUnityActivity() {

        resolveUnityActivity();
        return (activityRef != null) ? activityRef.get() : null;
    }

    /**
     * Looks up the activity while activityRef is null or its activity has been collected, so a
     * collected reference is refreshed on the next call. A failed lookup leaves it null, so the
     * next call retries.
     */
    public final void resolveUnityActivity() {

        if (activityRef == null || activityRef.get() == null) {

            try {

                Class unityClass = Class.forName("com.unity3d.player.UnityPlayer");
                Field field = unityClass.getDeclaredField("currentActivity");
                Activity curActivity = (Activity)field.get(unityClass);

                // A null currentActivity is still wrapped, so get() returns null and the next call
                // looks it up again.
                activityRef = new WeakReference<>(curActivity);

            } catch (Exception e) {
                Helpchatter.getInstance().logError("Utilities.getUnityActivity: error=" + e);
            }
        }
    }

    /**
     * False before init.
     */
    public boolean areNotificationsEnabled() {
        return (context != null) && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * True only for an Activity that is neither finishing nor destroyed. A null context returns
     * false without a log; any other non-Activity context is logged and also returns false.
     */
    public final boolean isDialogContextValid(Context ctx) {

        boolean result = false;

        if (ctx == null) {
            // No context to show a dialog on
        } else if (ctx instanceof Activity) {

            Activity activity = (Activity)ctx;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                result = true; // Activity is valid
            }
        }
        else {
            Helpchatter.getInstance().logError("Utilities.checkDialogContext: Cannot show dialog using a non-Activity Context.");
        }
        return result;
    }

    /**
     * Needs a process whose name matches exactly and whose importance is IMPORTANCE_FOREGROUND; a
     * null process list counts as not in the foreground.
     */
    public boolean isProcessInForeground(Context ctx, String procName) {

        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();

        if (appProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo proc : appProcesses) {
            if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && proc.processName.equals(procName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isAsyncHttpSupported() {
        return asyncHttpSupported;
    }

    public boolean isDebugEnabled() { return debugEnabled; }

    /**
     * Appends the given parameters to the url as a query string
     * @param args query parameters
     * @param apiUrl base url
     * @return url with the query string appended
     */
    public String buildSignedUrl(HashMap<String, String> args, String apiUrl) {

        String urlPostField;
        if (args != null && args.size() > 0) {
            urlPostField = "?";
        } else {
            urlPostField = "";
            args = new HashMap<>();
        }

        for (String key : args.keySet()) {

            String val = args.get(key);

            // separate parameters after the first one
            if(!urlPostField.equals("?"))
                urlPostField += "&";

            urlPostField += key + "=" + Uri.encode(val);
        }

        urlPostField = apiUrl + urlPostField;

        return urlPostField;
    }

    /**
     * Computes the signature of all values of the given JSON object with the app key
     * @return signature
     */
    public String signJsonParams(JSONObject json) {

        HashMap<String, String> map = new HashMap<>();
        JSONArray keys = json.names();

        try {

            for (int i = 0; keys != null && i < keys.length(); i++) {
                String key = keys.getString(i);
                String value = json.getString(key);
                map.put(key, value);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String key = Helpchatter.getAppKey();
        return ApiUtils.computeSignature(map, key);
    }

    /**
     * The window token comes from the focused view, so nothing is hidden when no view has focus.
     */
    public void hideKeyboard(Activity activity) {

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();

        if ((view != null) && (imm != null)) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Reads the init context for the package data, so it needs init to have run;
     * showSystemErrorAlert checks this before it posts the dialog. The mail body lists the app
     * name, package, UDID, version name, device model and SDK level. A missing package or no mail
     * handler is caught, and no mail screen opens.
     */
    private void sendErrorEmail(Activity activity, DialogInterface dialog, int which) {

        final String userId = Helpchatter.getUDID();
        String manufacturer = Build.MODEL;
        String osVersion = "" + Build.VERSION.SDK_INT;
        String packageName = "null";
        String appName = "null";
        String version = "null";

        try {

            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info != null) {
                appName = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
                packageName = info.packageName;
                version = info.versionName;
            }

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});

            String errMsg = getStringResource(R.string.hc_system_error_email_subject);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, errMsg);

            errMsg = "App Name: " + appName + "(" + packageName + ")\nUDID: " + userId + "\n"
                    + "Technical: " + version + "/PT2.0.7.11/" + manufacturer + "/" + osVersion + "\n"
                    + "\n(" + getStringResource(R.string.hc_system_error_email_description) + ")";

            emailIntent.putExtra(Intent.EXTRA_TEXT, errMsg);
            startActivityWithLog(activity, emailIntent);

        } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks validity again because the activity can finish between posting this to the UI thread
     * and running it.
     */
    private void buildSystemErrorDialog(Activity activity) {

        if (!isDialogContextValid(activity)) {
            return;
        }

        HelpAlertDialog alert = new HelpAlertDialog(activity);
        alert.setTitle(R.string.hc_system_error_title);
        alert.setMessageResource(R.string.hc_system_error_message);

        alert.setPositiveButtonResource(R.string.hc_button_ok, (dialog, which) ->  {sendErrorEmail(activity, dialog, which);});
        alert.setNegativeButtonResource(R.string.hc_button_cancel, null);
        alert.show();
    }

    /**
     * Requires context as well, since the OK button leads to sendErrorEmail, which reads it.
     */
    public void showSystemErrorAlert(Activity activity) {

        if (context == null || !isDialogContextValid(activity)) {
            return;
        }

        activity.runOnUiThread(() -> buildSystemErrorDialog(activity));
    }

    private void showSingleButtonDialog(Activity activity, int titleId, int messageId) {

        if (!isDialogContextValid(activity)) {
            return;
        }

        HelpAlertDialog alert = new HelpAlertDialog(activity);
        alert.setTitle(titleId);
        alert.setMessageResource(messageId);

        // Dismissal is posted to the activity's UI thread.
        alert.setPositiveButtonResource(R.string.hc_button_ok, (dialog, which) ->  {activity.runOnUiThread(alert::dismiss);});
        alert.show();
    }

    public void showSingleButtonAlert(Activity activity, int titleId, int messageId) {

        if (!isDialogContextValid(activity)) {
            return;
        }

        activity.runOnUiThread(() -> showSingleButtonDialog(activity, titleId, messageId));
    }

    /**
     * Accepts any Context, but only an Activity gets a dialog; any other context is logged.
     */
    public void showSingleButtonAlertForContext(Context jc, int titleId, int messageId) {

        if (jc instanceof Activity) {

            Activity activity = (Activity)jc;
            showSingleButtonAlert(activity, titleId, messageId);

        } else {
            Helpchatter.getInstance().logError("Utilities.showSingleButtonAlert: context is not Activity.");
        }
    }

    /**
     * Needs both ACTION_VIEW and a data URI.
     */
    public boolean isViewIntent(Intent intent) {
        return Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    private void showMemoryAlert(Activity activity, CompletionCallback okCallback, CompletionCallback cancelCallback) {

        if (!isDialogContextValid(activity)) {
            return;
        }

        HelpAlertDialog alert = new HelpAlertDialog(activity);
        alert.setTitle(R.string.hc_popup_title);
        alert.setMessageResource(R.string.hc_available_memory_alert_message);

        alert.setPositiveButtonResource(R.string.hc_button_ok, (dialog, which) -> {
            if (okCallback != null) {
                okCallback.invoke();
            }
        });

        alert.setNegativeButtonResource(R.string.hc_button_cancel, (dialog, which) -> {
            if (cancelCallback != null) {
                cancelCallback.invoke();
            }
        });
        alert.show();
    }

    /**
     * Before init, only the cancel callback runs. Otherwise it asks the user only when checkSize
     * exceeds the heap headroom from getAvailableMemory and ctx is a live Activity. Example: 200
     * MB against 176 MB free with a live Activity shows the dialog; the same size with a
     * non-Activity context goes straight to okCallback.
     */
    public void checkMemoryBeforeDownload(Context ctx, long checkSize, CompletionCallback okCallback, CompletionCallback cancelCallback) {

        if (context == null) {

            if (cancelCallback != null) {
                cancelCallback.invoke();
            }
            return;
        }

        long availableMemory = getAvailableMemory();

        Activity activity = (ctx instanceof Activity) ? (Activity)ctx : null;

        // Ask the user first if the size exceeds the available memory
        if (checkSize > availableMemory && isDialogContextValid(activity)) {

            Helpchatter.getInstance().debugLog("checkSize=" + checkSize + ",availableMemory=" + availableMemory);
            activity.runOnUiThread(() -> showMemoryAlert(activity, okCallback, cancelCallback));

        } else {
            // Runs synchronously on the caller's thread, while on the dialog path the callbacks
            // run later from the button handlers.
            okCallback.invoke();
        }
    }

    public void copyToClipboard(String text) {

        if (context == null) {
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }

    public List<String> extractUrls(String text) {

        List<String> containedUrls = new ArrayList<>();
        String urlRegex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        Pattern pattern = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {

            String urlStr = text.substring(matcher.start(0), matcher.end(0));
            if (!containedUrls.contains(urlStr)) {
                containedUrls.add(urlStr);
            }
        }

        return containedUrls;
    }

    /**
     * @return free and total storage size of the data directory
     */
    public String[] getStorageInfo(boolean isFree) {

        String[] result = {"", ""};

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && context != null) {

            StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

            if (storageManager == null || storageStatsManager == null) {
                return result;
            }

            try {

                result[0] = formatBytes(Environment.getDataDirectory().getFreeSpace());

                //For High versions
                String factoryTotal = storageManager.getPrimaryStorageVolume().getUuid();
                // UUID.fromString throws for a volume id that is not in UUID form; the catch below
                // keeps the free value already stored.
                long bytesTotal = storageStatsManager.getTotalBytes(factoryTotal == null ? StorageManager.UUID_DEFAULT : UUID.fromString(factoryTotal));

                result[1] = formatBytes(bytesTotal);

            } catch (Exception exception) {
                exception.printStackTrace();
            }

        } else {

            //For other low versions
            try {
                long freeSpace = Environment.getDataDirectory().getFreeSpace();
                long totalSpace = Environment.getDataDirectory().getTotalSpace();
                result[0] = formatBytes(freeSpace);
                result[1] = formatBytes(totalSpace);

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Compares year and day-of-year in the default time zone, so 23:59 and 00:01 on the next day
     * give false.
     */
    public boolean isSameDay(long timestamp1, long timestamp2) {

        Calendar lastTime1 = Calendar.getInstance();
        lastTime1.setTime(new Date(timestamp1));

        Calendar lastTime2 = Calendar.getInstance();
        lastTime2.setTime(new Date(timestamp2));

        return (lastTime1.get(Calendar.YEAR) == lastTime2.get(Calendar.YEAR))
                && (lastTime1.get(Calendar.DAY_OF_YEAR) == lastTime2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Today and yesterday become the localised word plus " | " and the "h:mm a" time. Older times
     * are written as full weekday, month name, two-digit day and year. "Yesterday" is now minus
     * one day of the year, and Calendar carries this across a year boundary.
     */
    public String formatDate(long timestamp) {

        String retDate;
        Calendar lastTime = Calendar.getInstance();

        Date time = new Date(timestamp);
        lastTime.setTime(time);

        Calendar currentTime = Calendar.getInstance();
        Calendar yesterdayTime = (Calendar) currentTime.clone();
        yesterdayTime.add(Calendar.DAY_OF_YEAR, -1);

        if (isSameDay(currentTime.getTimeInMillis(), timestamp)) {

            String today = getStringResource(R.string.hc_today_text);
            retDate = today + " | " + dateFormat.format(time);

        } else if (isSameDay(yesterdayTime.getTimeInMillis(), timestamp)) {

            String yesterday = getStringResource(R.string.hc_yesterday_text);
            retDate = yesterday + " | " + dateFormat.format(time);

        } else {
            CharSequence cs = DateFormat.format("EEEE MMMM dd, yyyy", lastTime);
            retDate = cs.toString();
        }

        return retDate;
    }

    /**
     * Uses dateFormat, which is null until init runs.
     */
    public String formatTime(long timestamp) {

        String retTime;
        Date time = new Date(timestamp);

        retTime = dateFormat.format(time);
        return retTime;
    }

    /**
     * The default branch covers Auto and any other value. setLocalNightMode changes only this
     * activity, not the whole app.
     */
    public void applyNightMode(AppCompatActivity activity) {

        if (activity == null) {
            return;
        }

        HcEnum.DayNightMode mode = Helpchatter.getDayNightMode();

        int nightMode;
        switch (mode) {

            case LIGHT:
                nightMode = AppCompatDelegate.MODE_NIGHT_NO;
                break;

            case DARK:
                nightMode = AppCompatDelegate.MODE_NIGHT_YES;
                break;

            default: // Auto mode
                nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                break;
        }

        AppCompatDelegate delegate = activity.getDelegate();
        delegate.setLocalNightMode(nightMode);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setOnTouchTapListener(View view, CompletionCallback callback) {
        view.setOnTouchListener((v, event) -> onTouchTap(callback, v, event));
    }

    /**
     * A tap means ACTION_UP within 10 px of the down point on both axes. For example, down at
     * (100,100) and up at (108,95) runs the callback, while up at (115,100) does not. performClick
     * runs on every ACTION_UP, and returning false lets the view's own touch handling continue.
     */
    private boolean onTouchTap(CompletionCallback callback, View button, MotionEvent motionEvent) {

        switch(motionEvent.getAction()) {

            case MotionEvent.ACTION_DOWN:

                touchDownX = motionEvent.getX();
                touchDownY = motionEvent.getY();
                break;

            case MotionEvent.ACTION_UP:

                float upX = motionEvent.getX();
                float upY = motionEvent.getY();

                float deltaX = Math.abs(upX - touchDownX);
                float deltaY = Math.abs(upY - touchDownY);

                if (deltaX <= 10 && deltaY <= 10) {
                    callback.invoke();
                }

                button.performClick();
                break;
        }

        return false;
    }

    /**
     * colorCode is a color resource id, resolved through ContextCompat; MULTIPLY blends it with
     * the icon's pixels.
     */
    public void tintButton(ImageButton imageButton, int colorCode) {

        if (context == null) {
            return;
        }

        int color = ContextCompat.getColor(context, colorCode);
        imageButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * The marker line is logged before the null check, so it appears even when no activity starts.
     * ActivityNotFoundException from startActivity goes to the caller.
     */
    public static void startActivityWithLog(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
