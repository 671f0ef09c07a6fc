/*
 * Gathers device, screen, memory and locale facts for an Android app, caching each in a static
 * field the first time it is read. initialize must run before any getter, because the getters read
 * the stored Context and SharedPreferences and would fail on null otherwise. Values that must
 * outlive the process (UDID, install id, app set id, geo country and its fetch time) are kept in
 * the "DeviceSpy" preferences file. LittleBirdie lets other code overwrite the cached values and
 * tells registered listeners when one changes. GeoIP asks a remote service for the country code of
 * the device's IP and caches it, and readCountryIso prefers that cached answer over the network
 * operator's country.
 */
package com.cynovik;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.cynovik.ServerUtils.ServerUtils;
import com.cynovik.core.SystemInfo;
import com.cynovik.interfaces.ActivityDatasource;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.miterix.PhoenixCloud;

import cz.msebera.android.httpclient.Header;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every caller shares one set of cached values; a null field (or 0 for
 * aspectRatio) means "not read yet" and makes the matching getter read the source again.
 */
public class DeviceSpy
{
    public static final String UDID = "UDID";
    public static final String IDFV = "IDFV";
    public static final String IDFA = "IDFA";
    public static final String IS_BLUE_STACKS = "IsBlueStacks";
    public static final String IS_TABLET = "IsTablet";

    public static final String MODEL = "Model";
    public static final String BRAND = "Brand";
    public static final String CARRIER = "Carrier";
    public static final String IS_AD_TRACKING_LIMITED = "IsAdTrackingLimited";

    public static final String DIAGONAL_INCHES = "DiagonalInches";
    public static final String SCREEN_REFRESH_HZ = "ScreenRefreshHZ";

    public static final String LOW_RAM_THRESHOLD = "LowRamThreshold";
    public static final String ASPECT_RATIO = "AspectRatio";
    public static final String TIMEZONE_ISO_STRING = "TimezoneISOString";
    public static final String TIME_ZONE_OFFSET = "TimeZoneOffset";
    public static final String COUNTRY_ISO_STRING = "CountryISOString";
    public static final String LANGUAGE_ISO_STRING = "LanguageISOString";

    /**
     * Both are set once by initialize and are read by nearly every getter and by GeoIP, so they
     * must be set before any of those run.
     */
    private static Context context;
    private static SharedPreferences preferences;

    private static boolean initialized = false;
    private static ActivityDatasource activityDatasource;
    /**
     * 0 is the "not computed" sentinel checked by getAspectRatio, which is why this starts at 0f
     * rather than null.
     */
    private static Float aspectRatio = 0f;

    private static String brand = null;
    private static String browser = null;
    private static String carrier = null;
    private static String countryISOString = null;

    private static Float diagonalInches = null;

    private static String idfa = null;
    private static String idfv = null;

    /**
     * Set as a side effect of readIdfa, so it stays false until getIDFA has been called at least
     * once.
     */
    private static Boolean isAdTrackingLimited = false;
    private static Boolean isBlueStacks = null;
    private static Boolean isRooted = null;
    private static Boolean isTablet = null;
    private static Boolean isEmulator = null;

    private static String languageISOString = null;
    private static Integer lowRamThreshold = null;

    private static String model = null;
    private static SerialVersion serialVersion = null;
    private static Integer screenRefreshHz = null;
    private static String timezoneISOString = null;

    private static KoreTimeUnit timezoneOffset = null;
    private static String udid = null;
    private static String installUDID = null;
    /**
     * Non-null while an app set id request is in flight; getIDFV checks it so that it does not
     * start a second request.
     */
    private static Task appSetTask = null;

    /**
     * The name comes from the currently registered network operator and may be empty when no
     * operator is registered.
     */
    private static String readCarrierName()
    {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        return manager.getNetworkOperatorName();
    }

    private static String readCountryIso()
    {
        String geoValue = GeoIP.getCachedValue();

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // A non-empty GeoIP answer wins over the operator's country; either one is lower-cased,
        // e.g. a cached "DE" becomes "de".
        return (geoValue == null || geoValue.isEmpty() ? tm.getNetworkCountryIso() : geoValue).toLowerCase(Locale.US);
    }

    private static String readManufacturer()
    {
        return Build.MANUFACTURER;
    }

    /**
     * Returns null while no datasource is set or no activity is active, so getDiagonalInches can
     * try again on a later call.
     */
    private static Float calcDiagonalInches()
    {
        if (activityDatasource == null)
            return null;

        Activity activity = activityDatasource.getActiveActivity();

        if (activity == null)
            return null;

        DisplayMetrics metrics = new DisplayMetrics();
        // Metrics come from the activity's window manager rather than from the context, so the
        // size is that of the active activity's display.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixel = metrics.widthPixels;
        int heightPixel = metrics.heightPixels;

        // densityDpi is the screen density in dots per inch. For example, 1080x1920 at 480 dpi
        // gives 2.25x4 inches, and sqrt(2.25² + 4²) ≈ 4.59.
        float densityDpi = metrics.densityDpi;
        float widthDpi = widthPixel / densityDpi;
        float heightDpi = heightPixel / densityDpi;

        return (float)Math.sqrt(Math.pow(widthDpi, 2) + Math.pow(heightDpi, 2));
    }

    /**
     * Returns "" when the user limits ad tracking and null when the lookup throws; getIDFA caches
     * the "" but retries after a null.
     */
    private static String readIdfa()
    {
        String id;

        try
        {
            AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

            // Recorded before the early return, so isAdTrackingLimited is correct in both the
            // limited and the unlimited case.
            isAdTrackingLimited = idInfo.isLimitAdTrackingEnabled();

            if (idInfo.isLimitAdTrackingEnabled())
                return "";

            id = idInfo.getId();
        }
        catch (Exception e)
        {
            // A null result leaves the idfa field empty, so the next getIDFA call tries the lookup
            // again.
            id = null;
            String err = e.getMessage();
        }

        return id;
    }

    /**
     * Asynchronous: the result arrives later on the success listener, which both persists the id
     * and sets idfv so later getIDFV calls return it directly.
     */
    private static void requestAppSetId()
    {
        appSetTask = AppSet.getClient(context).getAppSetIdInfo();

        appSetTask.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
            @Override
            public void onSuccess(AppSetIdInfo appSetIdInfo) {

                String value = appSetIdInfo.getId();
                // Saved under the same key getIDFV reads, so the id survives a process restart
                // without a new request.
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString("deviceSpyIDFV", value);
                    editor.apply();
                }

                idfv = value;
                // Clearing the task in both listeners lets getIDFV start a new request if the id
                // is still missing later.
                appSetTask = null;
            }
        });

        appSetTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                appSetTask = null;
            }
        });
    }

    private static String readLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    private static String readModel()
    {
        return Build.MODEL;
    }

    /**
     * On first use the ANDROID_ID is stored under "deviceSpyUDID", and from then on the stored
     * copy is returned instead of the setting.
     */
    private static String loadOrCreateUDID()
    {
        String udid = preferences.getString("deviceSpyUDID", null);

        if (udid == null)
        {
            udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            preferences.edit().putString("deviceSpyUDID", udid).apply();
        }

        return udid;
    }

    /**
     * Measures this process's Java heap in use (total minus free), not memory used by the whole
     * device.
     */
    public static long calcRAMUsageBytes()
    {
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    public static int calcRAMUsageMB()
    {
        // Decimal megabytes: 5,000,000 bytes gives 5.
        return (int)(calcRAMUsageBytes() / 1000000);
    }

    public static int calcRAMUsageMiB()
    {
        // Binary mebibytes (1,048,576 bytes each): 5,000,000 bytes gives 4.
        return (int)(calcRAMUsageBytes() / 0x100000);
    }

    /**
     * Uses the heap usage in decimal megabytes divided by SystemInfo.systemMemorySize. For
     * example, a size of 4000 and 1,000,000,000 bytes in use give 1000 / 4000 = 0.25, so the
     * result is 25.
     */
    public static int calcRAMUsagePercent()
    {
        // The floor of 1 keeps the division below from dividing by zero when the size is not
        // known.
        float systemMemorySize = Math.max(SystemInfo.systemMemorySize, 1);
        float usedMemory = calcRAMUsageBytes() / 1000000F;
        float one = 1.0F;
        float zero = 0.0F;

        // usage ratio clamped to [0, 1]
        usedMemory = Math.max(zero, usedMemory / systemMemorySize);
        usedMemory = Math.min(one, usedMemory);

        return (int)(usedMemory * 100);
    }

    /**
     * Computed once and cached, so a later rotation does not change the stored value.
     */
    public static float getAspectRatio() {

        if (aspectRatio == 0F) {

            int x = context.getResources().getDisplayMetrics().widthPixels;
            int y = context.getResources().getDisplayMetrics().heightPixels;

            // In landscape, width and height are swapped, so the result is the same for both
            // orientations. For example, 1080x1920 portrait gives 1080 / 1920 = 0.5625, and
            // 1920x1080 landscape is swapped to give the same value.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int swap = x;
                x = y;
                y = swap;
            }

            aspectRatio = x / (float)y;
        }

        return aspectRatio;
    }

    public static String getBrand() {

        if (brand == null)
            brand = readManufacturer();

        return brand;
    }

    public static String getBrowser() {
        return null;
    }

    public static String getCarrier() {

        if (carrier == null)
            carrier = readCarrierName();

        return carrier;
    }

    public static String getCountryISOString() {

        if (countryISOString == null)
            countryISOString = readCountryIso();

        return countryISOString;
    }

    /**
     * A null from calcDiagonalInches is not cached, so the size is computed again once an activity
     * becomes available.
     */
    public static float getDiagonalInches() {

        if (diagonalInches == null)
            diagonalInches = calcDiagonalInches();

        // 0 means the size could not be measured yet.
        return diagonalInches != null ? diagonalInches : 0f;
    }

    public static String getIDFA() {

        if (idfa == null)
            idfa = readIdfa();

        return idfa;
    }

    /**
     * The stored app set id from preferences is used first; a request is only started when nothing
     * is stored and no request is pending.
     */
    public static String getIDFV() {

        if (idfv == null) {

            idfv = preferences.getString("deviceSpyIDFV", null);

            if (idfv == null && appSetTask == null) {

                requestAppSetId();

                // fall back to the UDID until the app set id arrives
                return getUDID();
            }
        }

        return idfv;
    }

    /**
     * Reads preferences on every call. The first call creates a random UUID and stores it under
     * "deviceSpyInstallId", so later calls return that same id.
     */
    public static String getInstallUDID() {

        installUDID = preferences.getString("deviceSpyInstallId", null);

        if (installUDID == null)
        {
            installUDID = UUID.randomUUID().toString();
            preferences.edit().putString("deviceSpyInstallId", installUDID).apply();
        }

        return installUDID;
    }

    public static String getLanguageISOString() {

        if (languageISOString == null)
            languageISOString = readLanguage();

        return languageISOString;
    }

    public static int getLowRAMThresh() {

        // One tenth of SystemInfo.systemMemorySize with a floor of 64. For example, 4000 gives
        // 400, and 500 gives 64.
        if (lowRamThreshold == null)
            lowRamThreshold = (int)Math.max(SystemInfo.systemMemorySize * 0.1f,64);

        return lowRamThreshold;
    }

    public static String getModel() {

        if (model == null)
            model = readModel();

        return model;
    }

    public static int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The rate is truncated to an int and raised to at least 30, so 59.94 gives 59 and a reported
     * 0 gives 30.
     */
    public static int getScreenRefreshHz() {

        if (screenRefreshHz == null)
        {
            Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            screenRefreshHz = Math.max((int)display.getRefreshRate(), 30);
        }

        return screenRefreshHz;
    }

    public static SharedPreferences getSharedPreferences(){
        return preferences;
    }

    /**
     * The offset is taken at the current instant, so it includes daylight saving time then in
     * force; a zone at UTC+2 gives 7,200,000 ms. It is cached, so later zone changes are not
     * picked up.
     */
    public static KoreTimeUnit getTimezoneOffset() {

        if (timezoneOffset == null) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            TimeZone tz = TimeZone.getDefault();
            timezoneOffset = new KoreTimeUnit(tz.getOffset(cal.getTimeInMillis()), TimeUnit.MILLISECONDS);
        }

        return timezoneOffset;
    }

    public static String getUDID() {

        if (udid == null)
            udid = loadOrCreateUDID();

        return udid;
    }

    /**
     * Only the first call has any effect; later calls, even with another Context, keep the first
     * Context and preferences.
     */
    public static void initialize(Context context)
    {
        if (initialized)
            return;

        DeviceSpy.context = context;
        DeviceSpy.preferences = context.getSharedPreferences("DeviceSpy", Context.MODE_PRIVATE);

        initialized = true;
    }

    public static boolean isAdTrackingLimited() {
        return isAdTrackingLimited;
    }

    /**
     * Checks three signals, and any one of them sets the result to true: ANDROID_ROOT containing
     * "BlueStacks", a manufacturer containing "bluestacks" together with a model containing
     * "android", or the fixed installer package name. The result is cached after the first call.
     */
    public static boolean isBlueStacks() {

        if (isBlueStacks == null) {
            // Starts as false, so the result stays false unless one of the checks below finds its
            // marker.
            isBlueStacks = false;

            String env = System.getenv("ANDROID_ROOT");

            if (env != null) {
                if (env.contains("BlueStacks")) {
                    isBlueStacks = true;
                }
            }

            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;

            if (manufacturer != null && model != null) {
                if (manufacturer.toLowerCase().contains("bluestacks") && model.toLowerCase().contains("android")) {
                    isBlueStacks = true;
                }
            }

            // Takes the installer package recorded for this app, which is null when the app was
            // not installed by a store.
            String store = context.getPackageManager().getInstallerPackageName(context.getPackageName());

            if ("com.bluestacks.appmart".equals(store)) {

                isBlueStacks = true;
            }
        }

        return isBlueStacks;
    }

    /**
     * Only the LARGE and XLARGE screen size classes count as a tablet; NORMAL and SMALL do not.
     */
    public static boolean isTablet() {

        if (isTablet == null)
        {
            boolean isTablet7 = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_LARGE;

            boolean isTablet10 = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_XLARGE;

            DeviceSpy.isTablet = isTablet7 || isTablet10;
        }

        return isTablet;
    }

    public void setActivityDatasource(ActivityDatasource datasource) {
        DeviceSpy.activityDatasource = datasource;
    }

    /**
     * Every setter stores the new value only when it differs from the cached one, and only then
     * notifies listeners, so calling setBrand("X") twice gives one notification. When the cached
     * value is null, the setter always stores and notifies, even if the new value is also null.
     */
    public static class LittleBirdie
    {
        public interface PropertyListener {
            void onPropertyUpdated(@Nonnull String name, @Nullable Object value);
        }

        /**
         * Duplicates are rejected. The loop iterates a snapshot of this list, so listeners may be
         * added or removed from any thread.
         */
        private static final List listeners = new CopyOnWriteArrayList();

        /**
         * Listeners are called one by one on the thread that called the setter, in the order they
         * were added.
         */
        private static void notifyListeners(String name, Object value) {

            for (Object obj : listeners)
            {
                PropertyListener listener = (PropertyListener) obj;

                listener.onPropertyUpdated(name, value);
            }
        }

        public static void addListener(PropertyListener listener) {

            if (!listeners.contains(listener))
                listeners.add(listener);
        }

        public static void removeListener(PropertyListener listener) {

            if (listeners.contains(listener))
                listeners.remove(listener);
        }

        /**
         * Setting a new value here replaces the cached ratio, so getAspectRatio returns it instead
         * of measuring, unless the value is 0.
         */
        public static void setAspectRatio(Float value) {

            if (DeviceSpy.aspectRatio == null || !DeviceSpy.aspectRatio.equals(value))
            {
                DeviceSpy.aspectRatio = value;

                notifyListeners(ASPECT_RATIO, value);
            }
        }

        public static void setBrand(String value) {

            if (DeviceSpy.brand == null || !DeviceSpy.brand.equals(value))
            {
                DeviceSpy.brand = value;

                notifyListeners(BRAND, value);
            }
        }

        public static void setCarrier(String value) {

            if (DeviceSpy.carrier == null || !DeviceSpy.carrier.equals(value))
            {
                DeviceSpy.carrier = value;

                notifyListeners(CARRIER, value);
            }
        }

        public static void setCountryISOString(String value) {

            if (DeviceSpy.countryISOString == null || !DeviceSpy.countryISOString.equals(value))
            {
                DeviceSpy.countryISOString = value;

                notifyListeners(COUNTRY_ISO_STRING, value);
            }
        }

        public static void setDiagonalInches(Float value) {

            if (DeviceSpy.diagonalInches == null || !DeviceSpy.diagonalInches.equals(value))
            {
                DeviceSpy.diagonalInches = value;

                notifyListeners(DIAGONAL_INCHES, value);
            }
        }

        public static void setIDFA(String value) {

            if (DeviceSpy.idfa == null || !DeviceSpy.idfa.equals(value))
            {
                DeviceSpy.idfa = value;

                notifyListeners(IDFA, value);
            }
        }

        public static void setIDFV(String value) {

            if (DeviceSpy.idfv == null || !DeviceSpy.idfv.equals(value))
            {
                DeviceSpy.idfv = value;

                notifyListeners(IDFV, value);
            }
        }

        /**
         * Lets other code replace the flag that readIdfa would otherwise set.
         */
        public static void setIsAdTrackingLimited(Boolean value) {

            if (DeviceSpy.isAdTrackingLimited == null || !DeviceSpy.isAdTrackingLimited.equals(value))
            {
                DeviceSpy.isAdTrackingLimited = value;

                notifyListeners(IS_AD_TRACKING_LIMITED, value);
            }
        }

        public static void setIsBlueStacks(Boolean value) {

            if (DeviceSpy.isBlueStacks == null || !DeviceSpy.isBlueStacks.equals(value))
            {
                DeviceSpy.isBlueStacks = value;

                notifyListeners(IS_BLUE_STACKS, value);
            }
        }

        public static void setIsTablet(Boolean value) {

            if (DeviceSpy.isTablet == null || !DeviceSpy.isTablet.equals(value))
            {
                DeviceSpy.isTablet = value;

                notifyListeners(IS_TABLET, value);
            }
        }

        public static void setLanguageISOString(String value) {

            if (DeviceSpy.languageISOString == null || !DeviceSpy.languageISOString.equals(value))
            {
                DeviceSpy.languageISOString = value;

                notifyListeners(LANGUAGE_ISO_STRING, value);
            }
        }

        public static void setLowRamThreshold(Integer value) {

            if (DeviceSpy.lowRamThreshold == null || !DeviceSpy.lowRamThreshold.equals(value))
            {
                DeviceSpy.lowRamThreshold = value;

                notifyListeners(LOW_RAM_THRESHOLD, value);
            }
        }

        public static void setModel(String value) {

            if (DeviceSpy.model == null || !DeviceSpy.model.equals(value))
            {
                DeviceSpy.model = value;

                notifyListeners(MODEL, value);
            }
        }

        public static void setScreenRefreshHZ(Integer value) {

            if (DeviceSpy.screenRefreshHz == null || !DeviceSpy.screenRefreshHz.equals(value))
            {
                DeviceSpy.screenRefreshHz = value;

                notifyListeners(SCREEN_REFRESH_HZ, value);
            }
        }

        public static void setTimezoneISOString(String value) {

            if (DeviceSpy.timezoneISOString == null || !DeviceSpy.timezoneISOString.equals(value))
            {
                DeviceSpy.timezoneISOString = value;

                notifyListeners(TIMEZONE_ISO_STRING, value);
            }
        }

        public static void setTimezoneOffset(KoreTimeUnit value) {

            if (DeviceSpy.timezoneOffset == null || !DeviceSpy.timezoneOffset.equals(value))
            {
                DeviceSpy.timezoneOffset = value;

                notifyListeners(TIME_ZONE_OFFSET, value);
            }
        }

        public static void setUDID(String value) {

            if (DeviceSpy.udid == null || !DeviceSpy.udid.equals(value))
            {
                DeviceSpy.udid = value;

                notifyListeners(UDID, value);
            }
        }
    }

    /**
     * fetch sends the request. Its callback checks the country code and then writes it to memory,
     * to preferences and to LittleBirdie. fetchIfStale runs fetchOrReadCached on an executor, so
     * the blocking wait there happens away from the caller's thread.
     */
    public static class GeoIP
    {
        /**
         * In seconds; fetchIfStale converts it to 30,000 ms before passing it on.
         */
        public static final long DEFAULT_TIMEOUT = 30;

        /**
         * Preferences key under which buildRequestParams stores the last computed hash.
         */
        private static String locationHashKey = "LOCATION_HASH";

        /**
         * Epoch milliseconds. A value of 0 means the time has not yet been loaded from
         * preferences.
         */
        private static long lastFetchedAt = 0;
        private static long startedFetchAt = 0;

        /**
         * Holds the most recent promise from fetch; the callback clears it when the country code
         * it gets back is rejected.
         */
        private static ListenableFuture pendingFetch;

        private static final ListeningExecutorService executor =
                MoreExecutors.listeningDecorator(
                FileSystemAsync.executorService);

        /**
         * Sends the package name, a local IPv4 address ("" when none is found) and the current
         * time, plus a hash of those values.
         */
        private static RequestParams buildRequestParams()
        {
            String packageName = SystemInfo.getPackageName(context);
            String ipAddress = findLocalIpAddress(true);

            HashMap<String, String> map = new HashMap();

            map.put("appName", packageName);
            map.put("ipAddress", ipAddress);
            map.put("timestamp", String.valueOf(System.currentTimeMillis()));

            // The hash is made before the "hash" key is added, so the hash never covers itself.
            String generatedHash = ServerUtils.generateHash(map, "ipAddress");

            preferences.edit().putString(locationHashKey, generatedHash).apply();
            map.put("hash", generatedHash);

            return new RequestParams(map);
        }

        /**
         * Both arguments are in milliseconds. If a stored value exists and the last fetch is newer
         * than the threshold, the cached country is returned without a network call. Otherwise the
         * method blocks until the request completes, and a failed request surfaces as
         * ExecutionException.
         */
        private static String fetchOrReadCached(long stalenessThreshold, long timeout) throws InterruptedException, ExecutionException
        {
            long timeSinceLastFetched = getTimeSinceLastFetched();

            // With no fetch on record, lastFetchedAt is 0, so the elapsed time equals the current
            // epoch time and any realistic threshold forces a fetch.
            if (timeSinceLastFetched < stalenessThreshold)
                if (preferences.contains("GEO_IP_CACHED"))
                    return getCountryISOString();

            // Records when this fetch began, which getStartedFetchAt returns.
            startedFetchAt = System.currentTimeMillis();

            ListenableFuture future = fetch(timeout);

            // future.get() blocks this executor thread until fetch's handler sets the promise or
            // its exception.
            String value = (String)future.get();

            // The body is JSON, and only result.countryCode is returned, lower-cased as on the
            // cached path. An unparsable body gives an empty string.
            try
            {
                value = new JSONObject(value).getJSONObject("result").optString("countryCode", "").toLowerCase(Locale.US);
            }
            catch (JSONException e)
            {
                value = "";
            }

            return value;
        }

        // first non-loopback address: IPv4 as is, or IPv6 upper-cased without zone index
        private static String findLocalIpAddress(boolean useIPv4)
        {
            try
            {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

                for (NetworkInterface networkInterface : interfaces)
                {
                    List<InetAddress> addrs = Collections.list(networkInterface.getInetAddresses());

                    for (InetAddress addr : addrs)
                    {
                        if (!addr.isLoopbackAddress())
                        {
                            String nextAddrString = addr.getHostAddress();
                            // Treats any address text without a colon as IPv4. The first such
                            // non-loopback address, in the order the interfaces are listed, is the
                            // one returned.
                            boolean isNextAddrIPv4 = nextAddrString.indexOf(':') < 0;

                            if (useIPv4)
                            {
                                if (isNextAddrIPv4)
                                    return nextAddrString;
                            }
                            else if (!isNextAddrIPv4)
                            {
                                // An IPv6 zone index is cut off, so "fe80::1%wlan0" gives
                                // "FE80::1".
                                int delim = nextAddrString.indexOf('%');

                                return delim < 0 ? nextAddrString.toUpperCase() : nextAddrString.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                return "";
            }

            return "";
        }

        /**
         * Returns a promise that is completed by the HTTP response handler: the body on success,
         * or an exception on network failure or when the body contains "error". The timeout is
         * passed straight to the client, so fetchIfStale's default of 30,000 ms is used here as
         * is.
         */
        public static ListenableFuture<String> fetch(long timeout)
        {
            final SettableFuture<String> promise = SettableFuture.create();
            final SettableFuture<String> finalFuture = promise;

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = buildRequestParams();

            client.setTimeout((int)timeout);
            client.get("https://api.servers.example/platform2/getCountryWithIP.php", params, new AsyncHttpResponseHandler(true) {

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    promise.setException(error);
                }

                @Override
                public void onFinish() { }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                {
                    // Decodes the body with JsonAuthority.ENCODING before it is scanned for an
                    // error marker.
                    String messageBody = new String(responseBody, JsonAuthority.ENCODING);

                    // A body that contains the quoted key "error" anywhere fails the promise, even
                    // if it is otherwise valid JSON.
                    if (messageBody.contains("\"error\""))
                        promise.setException(new Exception("Error in Response"));
                    else
                        promise.set(messageBody);
                }
            });

            // If the promise has been cancelled, it is returned at once, and the caching callback
            // below is never attached.
            if (promise.isCancelled()) {

                PhoenixCloud.isDebug();

                return finalFuture;
            }

            // Stored before the callback is attached, so pendingFetch points at this request while
            // it runs.
            pendingFetch = promise;

            // This callback runs on FileSystemAsync.executorService, separately from the caller
            // who waits on the returned promise, so the cache may be updated shortly after that
            // caller returns.
            Futures.addCallback(promise, new FutureCallback<String>() {

                // Accepts only a countryCode of 2 to 6 characters. For example, "US" is stored,
                // while "" or a malformed body leaves every cache unchanged.
                public void onCountryFetched(String response)
                {
                    long now;

                    JSONObject json = new JSONObject();
                    JSONObject result = new JSONObject();

                    String value = "";

                    try
                    {
                        json = new JSONObject(response);
                        result = json.getJSONObject("result");
                        value = result.optString("countryCode", "");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    if (!value.isEmpty() && value.length() >= 2 && value.length() <= 6) {

                        LittleBirdie.setCountryISOString(value.toLowerCase(Locale.US));

                        now = System.currentTimeMillis();

                        // The preferences copy keeps the original case, and readCountryIso
                        // lower-cases it when it reads it. The fetch time goes both to preferences
                        // and to memory, so fetchOrReadCached sees it at once and after a restart.
                        GeoIP.setCachedValue(value);
                        GeoIP.setLastFetchedAt(now);

                        GeoIP.lastFetchedAt = now;
                    }
                    else
                    {
                        // A rejected answer clears pendingFetch and leaves lastFetchedAt
                        // unchanged, so the next fetchIfStale call fetches again.
                        GeoIP.pendingFetch = null;
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    t.printStackTrace();
                }

                @Override
                public void onSuccess(String result) {

                    onCountryFetched(result);
                }
            }, FileSystemAsync.executorService);

            return promise;
        }

        /**
         * Uses the default timeout of 30 seconds; the staleness threshold is in milliseconds.
         */
        public static ListenableFuture<String> fetchIfStale(long stalenessThreshold)
        {
            return fetchIfStale(stalenessThreshold, TimeUnit.SECONDS.toMillis(DEFAULT_TIMEOUT));
        }

        public static ListenableFuture<String> fetchIfStale(final long stalenessThreshold, final long timeout)
        {
            return (ListenableFuture<String>) executor.submit(new Callable<String>() {

                @Override
                public String call() throws Exception {

                    return fetchOrReadCached(stalenessThreshold, timeout);
                }
            });
        }

        public static String getCachedValue()
        {
            return preferences.getString("GEO_IP_CACHED", null);
        }

        /**
         * Loads the time from preferences only while the in-memory value is 0 or less, so after
         * the first load the preferences are no longer read.
         */
        public static long getLastFetchedAt() {

            if (lastFetchedAt <= 0)
                lastFetchedAt = preferences.getLong("GEO_IP_FETCH_AT", lastFetchedAt);

            return lastFetchedAt;
        }

        public static long getStartedFetchAt() {
            return startedFetchAt;
        }

        /**
         * Milliseconds since the last accepted fetch, which is the current epoch time itself when
         * no fetch has ever succeeded.
         */
        public static long getTimeSinceLastFetched() {
            return System.currentTimeMillis() - getLastFetchedAt();
        }

        /**
         * Written asynchronously with apply, so a read from preferences soon after can still see
         * the old value if the process ends before the write.
         */
        public static void setCachedValue(String value)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("GEO_IP_CACHED", value);
            editor.apply();
        }

        public static void setLastFetchedAt(long value)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("GEO_IP_FETCH_AT", value);
            editor.apply();
        }
    }
}
