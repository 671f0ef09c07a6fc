/*
 * Collects device, screen, locale, memory and identifier properties for the app, reading most of
 * them lazily from Android system services, Build, Google Play services and a private preferences
 * file, and caching each in a static field. initialize must run before any reader that uses the
 * stored context or preferences, which covers most getters and all of GeoIP. LittleBirdie writes
 * into the same static fields and notifies registered listeners when a value changes. GeoIP asks
 * an HTTP service for the country of the device's IP, persists it with a fetch time, and pushes it
 * through LittleBirdie so getCountryISOString returns it. The UDID, install id and App Set id are
 * persisted in preferences so they stay the same across restarts.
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
import android.view.WindowManager;

import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils;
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /**
     * Property names that LittleBirdie's setters pass to PropertyListener.onPropertyUpdated to say
     * which cached value changed.
     */
    public static final String ASPECT_RATIO = "AspectRatio", BRAND = "Brand", CARRIER = "Carrier", COUNTRY_ISO_STRING = "CountryISOString", DIAGONAL_INCHES = "DiagonalInches", IDFA = "IDFA", IDFV = "IDFV", IS_AD_TRACKING_LIMITED = "IsAdTrackingLimited", IS_BLUE_STACKS = "IsBlueStacks", IS_TABLET = "IsTablet", LANGUAGE_ISO_STRING = "LanguageISOString", LOW_RAM_THRESHOLD = "LowRamThreshold", MODEL = "Model", SCREEN_REFRESH_HZ = "ScreenRefreshHZ", TIMEZONE_ISO_STRING = "TimezoneISOString", TIME_ZONE_OFFSET = "TimeZoneOffset", UDID = "UDID";

    /**
     * Starts at 0 rather than null because getAspectRatio treats 0 as "not yet computed"; the
     * other cached fields use null for that.
     */
    private static Float aspectRatio = 0.0f;
    /**
     * Supplies the foreground activity for the diagonal calculation; null until
     * setActivityDatasource is called.
     */
    private static ActivityDatasource activityDatasource;
    /**
     * Set once by initialize and used by every reader that needs a system service, resources or
     * the package manager.
     */
    private static Context context;
    private static String brand = null, spareString = null;
    private static String carrier = null, countryIsoString = null;
    private static Float diagonalInches = null;
    private static String idfa = null, idfv = null;
    /**
     * isAdTrackingLimited starts false and is only changed by requestIdfa or LittleBirdie, so it
     * reads false until getIDFA has run.
     */
    private static Boolean isAdTrackingLimited = false, isBlueStacks = null, spareBoolean = null, isTablet = null, spareFlag = null;
    private static Integer lowRamThreshold = null;
    private static String languageIsoString = null, model = null;
    /**
     * The "DeviceInfo" preferences file, holding the persisted UDID, IDFV, install id, location
     * hash and the GeoIP country with its fetch time.
     */
    private static SharedPreferences preferences;
    private static SerialVersion serialVersion = null;
    private static Integer screenRefreshHz = null;
    private static String timezoneIsoString = null;
    private static KoreTimeUnit timezoneOffset = null;
    private static String udid = null, installUdid = null;
    /**
     * Non-null while an App Set id request is in flight; both of its listeners set it back to
     * null, and getIDFV starts no second request while it is set.
     */
    private static Task appSetTask = null;
    /**
     * Makes initialize take effect only once per process.
     */
    private static boolean initialized = false;

    /**
     * Bytes in use on the Java heap: memory the runtime has currently allocated minus the free
     * part of it, not the maximum heap size.
     */
    public static long calcRAMUsageBytes() {
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    /**
     * Decimal megabytes, so 52,428,800 bytes gives 52.
     */
    public static int calcRAMUsageMB() {
        return (int) (calcRAMUsageBytes() / 1000000);
    }

    /**
     * Binary mebibytes, so the same 52,428,800 bytes gives 50.
     */
    public static int calcRAMUsageMiB() {
        return (int) (calcRAMUsageBytes() / 1048576);
    }

    /**
     * Heap use as a percentage of SystemInfo.systemMemorySize, which the division treats as
     * megabytes; the divisor is at least 1 and the ratio is clamped to 0..1 before truncation.
     * Example: 52,428,800 bytes with systemMemorySize 2048 gives 52.43 / 2048 = 0.0256, so 2.
     */
    public static int calcRAMUsagePercent() {
        return (int) (100 *
            Math.min(1, Math.max(0, (calcRAMUsageBytes() / 1000000f / Math.max(SystemInfo.systemMemorySize, 1)))));
    }

    private static String readCarrierName() {
        return ((TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE))).getNetworkOperatorName();
    }

    /**
     * Prefers the country GeoIP stored in preferences and uses the telephony network country only
     * when none is stored or it is empty. Lower-casing with Locale.US keeps the letters unchanged
     * under locales with special case rules.
     */
    private static String readCountryIso() {
        String country = GeoIP.getCachedValue();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (country == null || country.isEmpty()) {
            country = tm.getNetworkCountryIso();
        }
        return country.toLowerCase(Locale.US);
    }

    private static String readBrand() {
        return Build.MANUFACTURER;
    }

    /**
     * Physical diagonal of the foreground activity's display: each pixel dimension is divided by
     * that axis's physical dpi to get inches, then combined by Pythagoras. Example: 1080 x 2340 at
     * 400 dpi on both axes gives 2.7 and 5.85 inches, so sqrt(7.29 + 34.22) = 6.44. Returns null
     * when there is no datasource or no active activity.
     */
    private static Float readDiagonalInches() {
        if (activityDatasource == null) return null;
        Activity activity = activityDatasource.getActiveActivity();
        if (activity == null) return null;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = (displayMetrics.widthPixels);
        int height = ((displayMetrics.heightPixels));
        float widthDpi = displayMetrics.xdpi;
        float heightDpi = displayMetrics.ydpi;
        return (float) Math.sqrt(Math.pow(width / widthDpi, 2) + Math.pow(height / heightDpi, 2));
    }

    /**
     * Blocking Play services lookup, which that library does not allow on the main thread. It
     * records the limit-ad-tracking flag as a side effect and returns an empty string instead of
     * the id when tracking is limited. Any exception gives null.
     */
    private static String requestIdfa() {
        try {
            AdvertisingIdClient.Info adInfo = null;
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            isAdTrackingLimited = adInfo.isLimitAdTrackingEnabled();
            if (adInfo.isLimitAdTrackingEnabled()) {
                return "";
            } else {
                return adInfo.getId();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Starts an asynchronous App Set id request and returns at once; the result arrives only
     * through the listeners below.
     */
    private static void requestIdfv() {
        appSetTask = AppSet.getClient(context).getAppSetIdInfo();
        appSetTask.addOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                handleAppSetId((AppSetIdInfo) o);
            }

            // On success the id is persisted under deviceSpyIDFV so later runs find it without a
            // request, then cached in memory, and appSetTask is cleared.
            private void handleAppSetId(AppSetIdInfo appSetIdInfo) {
                String id = appSetIdInfo.getId();
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("deviceSpyIDFV", id);
                    editor.apply();
                }
                idfv = id;
                appSetTask = null;
            }
        });
        appSetTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failure stores nothing, so a later getIDFV call can start a new request.
                appSetTask = null;
            }
        });
    }

    /**
     * Language code of the default locale at the first call; the getter caches it, so later locale
     * changes are not picked up except through LittleBirdie.
     */
    private static String readLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private static String readModel() {
        return Build.MODEL;
    }

    /**
     * Returns the persisted value if present; on first use the platform ANDROID_ID is copied into
     * preferences so the same value is returned after a restart. Needs initialize to have set
     * preferences.
     */
    private static String readUdid() {
        String deviceId = preferences.getString("deviceSpyUDID", null);
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            preferences.edit().putString("deviceSpyUDID", deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Width and height are swapped in landscape, so the ratio is short side over long side in
     * either orientation: 1080 x 2340 in portrait and 2340 x 1080 in landscape both give 1080 /
     * 2340 = 0.4615. The first non-zero result is cached.
     */
    public static float getAspectRatio() {
        if (aspectRatio == 0) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int width = (displayMetrics.widthPixels), height = ((displayMetrics.heightPixels));
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int x = height;
                height = width;
                width = x;
            }
            aspectRatio = (float) width / height;
        }
        return aspectRatio;
    }

    public static String getBrand() {
        if (brand == null) brand = readBrand();
        return brand;
    }

    /**
     * Like the other simple getters, reads once and keeps the result until a LittleBirdie setter
     * replaces it.
     */
    public static String getCarrier() {
        if (carrier == null) carrier = readCarrierName();
        return carrier;
    }

    /**
     * A successful GeoIP fetch overwrites this cache through LittleBirdie, so the value can switch
     * from the telephony country to the geo-IP country while the app runs.
     */
    public static String getCountryISOString() {
        if (countryIsoString == null) countryIsoString = readCountryIso();
        return countryIsoString;
    }

    /**
     * A null result is not cached, so the calculation is retried on each call until an activity is
     * available; until then 0 is returned.
     */
    public static float getDiagonalInches() {
        if (diagonalInches == null) diagonalInches = readDiagonalInches();
        return diagonalInches != null ? diagonalInches : 0f;
    }

    /**
     * A failed lookup returns null and is retried on the next call, while the empty string for
     * limited tracking is cached.
     */
    public static String getIDFA() {
        if (idfa == null) idfa = requestIdfa();
        return idfa;
    }

    /**
     * Checks memory, then preferences, then starts a request. Only the call that starts the
     * request gets the UDID; calls made while that request is still pending find appSetTask set
     * and return null.
     */
    public static String getIDFV() {
        if (idfv == null) {
            idfv = preferences.getString("deviceSpyIDFV", null);
            if (idfv == null && appSetTask == null) {
                // Falls back to the UDID while the App Set ID is being fetched
                requestIdfv();
                return getUDID();
            }

        }
        return idfv;
    }

    /**
     * Reads preferences on every call; a random UUID is made and persisted only the first time, so
     * the id stays fixed for this install's preference data.
     */
    public static String getInstallUDID() {
        installUdid = preferences.getString("deviceSpyInstallId", null);
        if (installUdid == null) {
            installUdid = UUID.randomUUID().toString();
            preferences.edit().putString("deviceSpyInstallId", installUdid).apply();
        }
        return installUdid;
    }

    public static String getLanguageISOString() {
        if (languageIsoString == null) languageIsoString = readLanguage();
        return languageIsoString;
    }

    /**
     * Ten percent of systemMemorySize with a floor of 64, in the same units: 2048 gives 204 and
     * 512 gives 51.2, raised to 64.
     */
    public static int getLowRAMThresh() {
        if (lowRamThreshold == null) lowRamThreshold = (int) Math.max(SystemInfo.systemMemorySize * 0.1f, 64);
        return lowRamThreshold;
    }

    public static String getModel() {
        if (model == null) model = readModel();
        return model;
    }

    public static int getOSVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Refresh rate truncated to an int with a floor of 30: 59.94 gives 59, and a reported 0 gives
     * 30.
     */
    public static int getScreenRefreshHz() {
        if (screenRefreshHz == null) {
            WindowManager windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            screenRefreshHz = Math.max((int) windowMgr.getDefaultDisplay().getRefreshRate(), 30);
        }
        return screenRefreshHz;
    }

    public static SharedPreferences getSharedPreferences() {
        return preferences;
    }

    /**
     * Offset of the default time zone from UTC at the current instant, including daylight saving,
     * in milliseconds; UTC+5:30 gives 19,800,000. The calendar's zone does not change
     * getTimeInMillis. The value is cached, so a later daylight-saving change is not seen.
     */
    public static KoreTimeUnit getTimezoneOffset() {
        if (timezoneOffset == null) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            timezoneOffset = new KoreTimeUnit(TimeZone.getDefault().getOffset(cal.getTimeInMillis()), TimeUnit.MILLISECONDS);
        }
        return timezoneOffset;
    }

    public static String getUDID() {
        if (udid == null) udid = readUdid();
        return udid;
    }

    /**
     * Only the first call takes effect; a later call with another context is ignored. It has to
     * run before getters that use context or preferences.
     */
    public static void initialize(Context appContext) {
        if (initialized) {
            return;
        }
        context = appContext;
        preferences = appContext.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        initialized = true;
    }

    public static boolean isAdTrackingLimited() {
        return isAdTrackingLimited;
    }

    /**
     * Three separate checks, any of which sets the result to true: the ANDROID_ROOT environment
     * variable, the manufacturer and model strings together, and the package that installed this
     * app. The result is cached after the first call.
     */
    public static boolean isBlueStacks() {
        if (isBlueStacks == null) {
            isBlueStacks = false;

            String field = System.getenv("ANDROID_ROOT");
            if ((field != null) && (field.contains("BlueStacks"))) {
                isBlueStacks = true;
            }

            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if ((manufacturer != null) && (model != null) && (manufacturer.toLowerCase().contains("bluestacks"))
                    && (model.toLowerCase().contains("android"))) {
                isBlueStacks = true;
            }

            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if ("com.bluestacks.appmart".equals(installer)) {
                isBlueStacks = true;
            }

        }
        return isBlueStacks;
    }

    public static boolean isTablet() {
        if (isTablet == null) {
            // Devices in the large or xlarge screen size class count as tablets; normal and small
            // do not.
            boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
            boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
            isTablet = (xlarge || large);
        }
        return isTablet;
    }

    /**
     * Reads the field directly, without the preferences lookup or App Set request that getIDFV can
     * trigger.
     */
    static String getStoredIdfv() {
        return idfv;
    }

    /**
     * An instance method that sets the static field, so any instance changes the datasource for
     * every caller.
     */
    public void setActivityDatasource(ActivityDatasource activityDatasource) {
        DeviceInfo.activityDatasource = activityDatasource;
    }

    public static String getBrowser() {
        return null;
    }

    /**
     * Replaces cached values from outside and tells listeners. Each setter returns early only when
     * the current value is non-null and equal to the new one, so listeners hear real changes and
     * every assignment of null.
     */
    public static class LittleBirdie {

        /**
         * A copy-on-write list lets listeners be added or removed while a notification loop is
         * iterating.
         */
        private static final List listeners = new CopyOnWriteArrayList();

        /**
         * Calls listeners synchronously on the setter's thread in registration order; an exception
         * from one listener propagates and skips the rest.
         */
        private static void notifyPropertyUpdated(String propertyName, Object propertyValue) {
            for (Object listener : listeners) {
                ((PropertyListener) listener).onPropertyUpdated(propertyName, propertyValue);
            }
        }

        /**
         * The contains check means a listener registered twice is still notified only once.
         */
        public static void addListener(PropertyListener propertyListener) {
            if (!listeners.contains(propertyListener)) listeners.add(propertyListener);
        }

        public static void removeListener(PropertyListener propertyListener) {
            if (listeners.contains(propertyListener)) listeners.remove(propertyListener);
        }

        public static void setAspectRatio(Float value) {
            if (aspectRatio != null && aspectRatio.equals(value)) return;
            aspectRatio = value;
            notifyPropertyUpdated(ASPECT_RATIO, value);
        }

        public static void setBrand(String value) {
            if (brand != null && brand.equals(value)) return;
            brand = value;
            notifyPropertyUpdated(BRAND, value);
        }

        public static void setCarrier(String value) {
            if (carrier != null && carrier.equals(value)) return;
            carrier = value;
            notifyPropertyUpdated(CARRIER, value);
        }

        public static void setCountryISOString(String value) {
            if (countryIsoString != null && countryIsoString.equals(value)) return;
            countryIsoString = value;
            notifyPropertyUpdated(COUNTRY_ISO_STRING, value);
        }

        public static void setDiagonalInches(Float value) {
            if (diagonalInches != null && diagonalInches.equals(value)) return;
            diagonalInches = value;
            notifyPropertyUpdated(DIAGONAL_INCHES, value);
        }

        public static void setIDFA(String value) {
            if (idfa != null && idfa.equals(value)) return;
            idfa = value;
            notifyPropertyUpdated(IDFA, value);
        }

        public static void setIDFV(String value) {
            // Compares against the raw field so that setting the value cannot start an App Set
            // request.
            if (getStoredIdfv() != null && getStoredIdfv().equals(value)) return;
            idfv = value;
            notifyPropertyUpdated(IDFV, value);
        }

        public static void setIsAdTrackingLimited(Boolean value) {
            if (isAdTrackingLimited != null && isAdTrackingLimited.equals(value)) return;
            isAdTrackingLimited = value;
            notifyPropertyUpdated(IS_AD_TRACKING_LIMITED, value);
        }

        public static void setIsBlueStacks(Boolean value) {
            if (isBlueStacks != null && isBlueStacks.equals(value)) return;
            isBlueStacks = value;
            notifyPropertyUpdated(IS_BLUE_STACKS, value);
        }

        public static void setIsTablet(Boolean value) {
            if (isTablet != null && isTablet.equals(value)) return;
            isTablet = value;
            notifyPropertyUpdated(IS_TABLET, value);
        }

        public static void setLanguageISOString(String value) {
            if (languageIsoString != null && languageIsoString.equals(value)) return;
            languageIsoString = value;
            notifyPropertyUpdated(LANGUAGE_ISO_STRING, value);
        }

        public static void setLowRamThreshold(Integer value) {
            if (lowRamThreshold != null && lowRamThreshold.equals(value)) return;
            lowRamThreshold = value;
            notifyPropertyUpdated(LOW_RAM_THRESHOLD, value);
        }

        public static void setModel(String value) {
            if (model != null && model.equals(value)) return;
            model = value;
            notifyPropertyUpdated(MODEL, value);
        }

        public static void setScreenRefreshHZ(Integer value) {
            if (screenRefreshHz != null && screenRefreshHz.equals(value)) return;
            screenRefreshHz = value;
            notifyPropertyUpdated(SCREEN_REFRESH_HZ, value);
        }

        public static void setTimezoneISOString(String value) {
            if (timezoneIsoString != null && timezoneIsoString.equals(value)) return;
            timezoneIsoString = value;
            notifyPropertyUpdated(TIMEZONE_ISO_STRING, value);
        }

        public static void setTimezoneOffset(KoreTimeUnit koreTimeUnit) {
            if (timezoneOffset != null && timezoneOffset.equals(koreTimeUnit)) return;
            timezoneOffset = koreTimeUnit;
            notifyPropertyUpdated(TIME_ZONE_OFFSET, koreTimeUnit);
        }

        public static void setUDID(String value) {
            if (udid != null && udid.equals(value)) return;
            udid = value;
            notifyPropertyUpdated(UDID, value);
        }

        public interface PropertyListener {
            void onPropertyUpdated(@Nonnull String propertyName, @Nullable Object propertyValue);
        }

    }

    /**
     * Looks up the device's country from its IP over HTTP. fetch sends the request and, through a
     * callback, caches a valid country code in preferences and in the outer class. fetchIfStale
     * runs on an executor and returns the cached country while it is fresh, otherwise waits for a
     * new fetch.
     */
    public static class GeoIP {

        /**
         * Seconds; fetchIfStale converts it to milliseconds.
         */
        public static final long DEFAULT_TIMEOUT = 30;
        /**
         * Wraps FileSystemAsync.executorService so that submit returns a ListenableFuture; the
         * caching callback in fetch runs on the same service.
         */
        private static final ListeningExecutorService executor = MoreExecutors.listeningDecorator(FileSystemAsync.executorService);
        private static String locationHashKey = "LOCATION_HASH";
        /**
         * Holds the most recent fetch future; it is cleared only when a response has no usable
         * country code.
         */
        private static ListenableFuture pendingFetch;
        /**
         * 0 means not yet loaded, which makes getLastFetchedAt read the persisted value.
         */
        private static long lastFetchedAt = 0L;
        private static long startedFetchAt = 0L;

        /**
         * Updates only the in-memory time; setLastFetchedAt persists it, and fetch's callback
         * calls both with the same value.
         */
        static long recordLastFetched(long timeAtStart) {
            lastFetchedAt = timeAtStart;
            return lastFetchedAt;
        }

        /**
         * Query parameters are the package name, the first non-loopback IPv4 address and the
         * current time in milliseconds. The hash is built from those three entries and stored
         * under LOCATION_HASH before it is added, and each call gets a new timestamp and so a new
         * hash.
         */
        private static RequestParams buildRequestParams() {
            String appName = SystemInfo.getPackageName(context);
            String ipAddress = readIpAddress(true);
            HashMap<String, String> params = new HashMap<>();
            params.put("appName", appName);
            params.put("ipAddress", ipAddress);
            long timestamp = System.currentTimeMillis();
            params.put("timestamp", String.valueOf(timestamp));
            String hash = KaServerUtils.generateHash(params, "ipAddress");
            preferences.edit().putString(locationHashKey, hash).apply();
            params.put("hash", hash);
            return new RequestParams(params);
        }

        /**
         * Returns the cached country when the last fetch is younger than cacheExpiryMs and a
         * country is stored. Example: with 86,400,000 ms and a fetch two hours ago, no request is
         * made. Otherwise it blocks on a new fetch, and an HTTP failure or error body comes out of
         * get as an ExecutionException.
         */
        private static String fetchCountryOrCached(long cacheExpiryMs, long timeoutMs) throws InterruptedException, ExecutionException {
            boolean notExpired = getTimeSinceLastFetched() < cacheExpiryMs;
            if (notExpired && preferences.contains("GEO_IP_CACHED")) {
                return getCountryISOString();
            }
            startedFetchAt = System.currentTimeMillis();
            // The body is JSON; only result.countryCode is returned, lower-cased as on the cached
            // path. An unparsable body gives an empty string.
            String body = fetch(timeoutMs).get();
            try {
                return new JSONObject(body).getJSONObject("result").optString("countryCode", "").toLowerCase(Locale.US);
            } catch (JSONException e) {
                return "";
            }
        }

        /**
         * Takes the first non-loopback address of the wanted family, treating any address without
         * ':' as IPv4. An IPv6 address loses its zone suffix and is upper-cased, so
         * "fe80::1%wlan0" gives "FE80::1". No match or any exception gives an empty string.
         */
        private static String readIpAddress(boolean useIpv4) {
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress();
                            boolean isIPv4 = sAddr.indexOf(':') < 0;

                            if (useIpv4) {
                                if (isIPv4)
                                    return sAddr;
                            } else {
                                if (!isIPv4) {
                                    int delim = sAddr.indexOf('%'); // drop IPv6 zone index
                                    return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) { }
            return "";
        }

        /**
         * Builds a new client per call, with the timeout in milliseconds. The returned future
         * fails on an HTTP failure or when the body contains "error" in quotes anywhere, and
         * otherwise completes with the raw body.
         */
        public static ListenableFuture<String> fetch(long timeoutMs) {
            SettableFuture result = SettableFuture.create();
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            RequestParams params = buildRequestParams();
            asyncHttpClient.setTimeout((int) timeoutMs);
            asyncHttpClient.get(System.getProperty("geoip.baseUrl", "https://api.geoip-service.example") + "/platform2/getCountryWithIP.php", params, new AsyncHttpResponseHandler(true) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // called when response HTTP status is "200 OK"
                    String responseBody;
                    responseBody = new String(response, JsonAuthority.ENCODING);
                    if (responseBody.contains("\"error\"")) {
                        // Error in results.
                        result.setException(new Exception("Error in Response"));
                    } else {
                        result.set(responseBody);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    result.setException(e);
                }

                @Override
                public void onFinish() {
                }
            });
            // If the future has been cancelled, it is returned at once, and the caching callback
            // below is never attached.
            if (result.isCancelled()) {
                return result;
            } else {
                // Recorded before the callback is attached, so pendingFetch points at this request
                // while it runs.
                pendingFetch = result;
                // Runs after the future completes, on FileSystemAsync's executor, for every fetch
                // that was not cancelled.
                Futures.addCallback(result, new FutureCallback() {
                    private void handleCountryResponse(String response) {
                        JSONObject result = new JSONObject();
                        JSONObject geoIp = new JSONObject();
                        String countryCode = "";
                        try {
                            result = new JSONObject(response);
                            geoIp = result.getJSONObject("result");
                            countryCode = geoIp.optString("countryCode", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A missing or unparsable code, or one shorter than 2 or longer than 6
                        // characters, is dropped without touching the cache or fetch time, so the
                        // next fetchIfStale fetches again.
                        if (countryCode.isEmpty() || countryCode.length() < 2 || countryCode.length() > 6) {
                            pendingFetch = null;
                            return;
                        }
                        // Memory gets the lower-cased code while preferences keep it as received;
                        // a body with countryCode "US" stores "US", and readCountryIso lower-cases
                        // it on read.
                        LittleBirdie.setCountryISOString(countryCode.toLowerCase(Locale.US));
                        // One timestamp goes to both preferences and memory so they agree on the
                        // cache age.
                        long fetchedAt = System.currentTimeMillis();
                        setCachedValue(countryCode);
                        setLastFetchedAt(fetchedAt);
                        recordLastFetched(fetchedAt);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        t.printStackTrace();
                    }

                    @Override
                    public void onSuccess(Object response) {
                        handleCountryResponse((String) response);
                    }
                }, FileSystemAsync.executorService);
            }
            return result;
        }

        /**
         * Uses the default 30-second timeout, that is 30,000 ms.
         */
        public static ListenableFuture<String> fetchIfStale(long cacheLifeMs) {
            return fetchIfStale(cacheLifeMs, TimeUnit.SECONDS.toMillis(DEFAULT_TIMEOUT));
        }

        /**
         * The blocking wait inside fetchCountryOrCached happens on the executor thread, not on the
         * caller's thread.
         */
        public static ListenableFuture<String> fetchIfStale(final long cacheLifeMs, final long timeoutMs) {
            return executor.submit(() -> fetchCountryOrCached(cacheLifeMs, timeoutMs));
        }

        /**
         * Raw stored code, not lower-cased; null before the first successful fetch.
         */
        public static String getCachedValue() {
            return preferences.getString("GEO_IP_CACHED", null);
        }

        /**
         * Loads the persisted time only while the in-memory value is 0 or negative; with nothing
         * stored it stays 0.
         */
        public static long getLastFetchedAt() {
            if (lastFetchedAt <= 0) {
                lastFetchedAt = preferences.getLong("GEO_IP_FETCH_AT", lastFetchedAt);
            }
            return lastFetchedAt;
        }

        /**
         * Set each time fetchCountryOrCached actually goes to the network; it is kept only in
         * memory.
         */
        public static long getStartedFetchAt() {
            return startedFetchAt;
        }

        /**
         * With no fetch ever recorded this equals the current epoch time in milliseconds, so any
         * realistic cache life counts as expired.
         */
        public static long getTimeSinceLastFetched() {
            return System.currentTimeMillis() - getLastFetchedAt();
        }

        /**
         * apply writes the value asynchronously; this in-memory preferences object returns it at
         * once.
         */
        public static void setCachedValue(String value) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("GEO_IP_CACHED", value);
            editor.apply();
        }

        public static void setLastFetchedAt(long timeStamp) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("GEO_IP_FETCH_AT", timeStamp);
            editor.apply();
        }

    }

}
