/*
 * Builds the key/value maps that are sent as base, event, session-start and session-close logs.
 * sBaseLog holds fields that rarely change. initBaseLog fills it, and the device-info listener
 * keeps it current. sDynamicBase holds callables that are evaluated afresh for each log, and
 * sDimensions holds custom dimensions that persist from one event to the next. Every make method
 * starts from makeBaseLog, which merges the static fields, evaluates the callables, stamps the
 * type and time, and then lets the caller add its own fields. Logs built before initBaseLog runs
 * are parked in pendingLogs and receive the base fields when it runs.
 */
package com.miterix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.cynovik.DeviceInfo;
import com.cynovik.FileSystemAsync;
import com.cynovik.Konsole;
import com.cynovik.KoreHashMap;
import com.cynovik.core.SystemInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

/**
 * Known fields of the base, event and session logs.
 */
public class Schema {

    /**
     * Static base fields merged into every log once initBaseLog has run. initBaseLog,
     * updateBaseProperty and overrideBase write to it, and none of these writes takes a lock.
     */
    protected static KoreHashMap<String, Object> sBaseLog = new KoreHashMap<>();
    /**
     * Read by the data_conn callable and set by initBaseLog(Context) or setContext. While it is
     * null that callable throws, and makeBaseLog logs the error and leaves data_conn out.
     */
    private static Context appContext;

    // derived from the code of the custom extras field
    private static final int CUSTOM_CODE_SCALED = (int) (Extras.CUSTOM.code * 1.3F);

    // geoip / location stuff
    private static String geoIpCountry;

    // dimension data (custom_dimensions contextual info)
    protected static DimensionMap sDimensions;
    /**
     * Callables keyed by base field name and evaluated for every log. The field is null until
     * getDynamicBase first builds the defaults, so reach it only through that method.
     */
    protected static KoreHashMap<String, Callable<Object>> sDynamicBase;
    /**
     * Logs made before initBaseLog(Context, boolean) runs. A non-null list means base fields are
     * still to be merged into them. It is a raw List that gets cast to List<KoreHashMap> when
     * drained.
     */
    private static List pendingLogs;
    /**
     * Forwards each device property change to updateBaseProperty. It receives updates only after
     * setupDeviceInfoListener registers it.
     */
    private static DeviceInfo.LittleBirdie.PropertyListener deviceInfoListener;

    /**
     * Fields shared by every log. Each key is the map key that gets written, and the codes run
     * from 1 to 31.
     */
    public enum Base {
        ADVERTISING_ID(1, "advertising_id"),
        ANDROID_ID(2, "android_id"),
        APP_VER(3, "app_ver"),
        AT(4, "at"),
        AT_MILLIS(5, "at_millis"),
        BIRTH_DATE(6, "birth_date"),
        BRAND(7, "brand"),
        BROWSER(8, "browser"),
        BUNDLE_ID(9, "bundle_id"),
        CARRIER(10, "carrier"),
        CITY_NAME(11, "city_name"),
        COUNTRY(12, "country"),
        DATA_CONN(13, "data_conn"),
        DEVICE_NEW(14, "device_new"),
        DEVICE_TIMEZONE(15, "device_timezone"),
        DEVICE_UUID(16, "device_uuid"),
        GOOGLE_ADVERTISING_ID(17, "google_advertising_id"),
        HAS_PUSH(18, "has_push"),
        INSTALL_UUID(19, "install_uuid"),
        LANGUAGE(20, "language"),
        LIBRARY_VER(21, "library_ver"),
        LIMIT_ADVERTISING(22, "limit_advertising"),
        MODEL(23, "model"),
        OS_VER(24, "os_ver"),
        PLATFORM(25, "platform"),
        PUSH_STATUS(26, "push_status"),
        REGION(27, "region"),
        SESSION_UUID(28, "session_uuid"),
        TYPE(29, "type"),
        USER_TYPE(30, "user_type"),
        UUID(31, "uuid");

        private int code;
        private String key;

        private Base(int code, String name) {
            this.code = code;
            this.key = name;
        }

        public String getName() {
            return key;
        }

    }

    /**
     * Fields added by makeEvent, continuing the codes at 32.
     */
    public enum Event {
        NAME(32, "name"),
        NTH(33, "nth");

        private int code;
        private String key;

        private Event(int code, String name) {
            this.code = code;
            this.key = name;
        }

        public String getName() {
            return key;
        }

    }

    /**
     * Fields added by makeSessionStart, with codes 34 to 38.
     */
    public enum SessionStart {
        FIRST_SESSION_TODAY(34, "first_session_today"),
        LAST_SESSION_ENDED(35, "last_session_ended"),
        LAST_SESSION_STARTED(36, "last_session_started"),
        SEC_SINCE_LAST_SESSION(37, "sec_since_last_session"),
        SESSION_STARTED(38, "session_started");

        private int code;
        private String key;

        private SessionStart(int code, String name) {
            this.code = code;
            this.key = name;
        }

        public String getName() {
            return key;
        }
    }

    /**
     * Fields added by makeSessionClose. SESSION_ENDED and SESSION_STARTED reuse the codes and keys
     * of LAST_SESSION_ENDED and LAST_SESSION_STARTED. As a result, close logs and start logs carry
     * the previous session's times under the same keys, and codes 40 and 41 appear nowhere.
     */
    public enum SessionClose {
        CLOSED_AT(39, "closed_at"),
        SESSION_ENDED(35, "last_session_ended"),
        SESSION_STARTED(36, "last_session_started"),
        TOTAL_SESSION_SEC(42, "total_session_sec");

        private int code;
        private String key;

        private SessionClose(int code, String name) {
            this.code = code;
            this.key = name;
        }

        public String getName() {
            return key;
        }
    }

    /**
     * Nested maps attached to logs. CUSTOM.code 43 feeds CUSTOM_CODE_SCALED: 43 * 1.3F = 55.9,
     * which the int cast truncates to 55.
     */
    public enum Extras {
        CUSTOM(43, "custom"),
        CUSTOM_DIMENSIONS(44, "custom_dimensions");

        private int code;
        private String key;

        private Extras(int code, String name) {
            this.code = code;
            this.key = name;
        }

        public String getName() {
            return key;
        }
    }

    static {
        // sDynamicBase stays null so that getDynamicBase builds the defaults on first use.
        // pendingLogs starts as an empty list, which makes makeBaseLog park every log until
        // initBaseLog runs.
        sDimensions = new DimensionMap();
        sDynamicBase = null;
        pendingLogs = new ArrayList<>();
        deviceInfoListener = new DeviceInfo.LittleBirdie.PropertyListener() {

            @Override
            public void onPropertyUpdated(String key, Object value) {
                Schema.updateBaseProperty(key, value);
            }
        };
    }

    /**
     * Fills an event with the current dimensions without replacing any the event already carries.
     * If there is no custom_dimensions entry, a full snapshot is added. Otherwise only missing
     * keys are copied: event {a:1} plus sDimensions {a:2, b:3} gives {a:1, b:3}. An existing entry
     * that is not a KoreHashMap makes the cast throw.
     */
    public static void applyMissingCustomDimensions(KoreHashMap<String, Object> event) {
        if (!event.containsKey(Extras.CUSTOM_DIMENSIONS.key)) {
            addCustomDimensions(event);
        } else {
            Map customMap = (KoreHashMap) event.get(Extras.CUSTOM_DIMENSIONS.key);
            for (String key : sDimensions.keySet()) {
                if (!customMap.containsKey(key)) {
                    customMap.put(key, sDimensions.get(key));
                }
            }
        }
    }

    private static long millisToSeconds(long millis) {
        return millis / 1000;
    }

    /**
     * Builds the five default callables on the first call and returns the same map afterwards, so
     * removals made by overrideBase persist. data_conn, has_push, limit_advertising, push_status
     * and uuid are recomputed for each log, and uuid gives a new random value each time.
     */
    private static KoreHashMap getDynamicBase() {
        if (sDynamicBase == null) {
            sDynamicBase = new KoreHashMap<>();
            sDynamicBase.put(Base.DATA_CONN.getName(), new Callable<Object>() {
                public Object call() {
                    return getDataConnection();
                }
            });
            sDynamicBase.put(Base.HAS_PUSH.getName(), new Callable<Object>() {
                public Object call() {
                    return isPushEnabled();
                }
            });
            sDynamicBase.put(Base.LIMIT_ADVERTISING.getName(), new Callable<Object>() {
                public Object call() {
                    return isLimitAdvertising();
                }
            });
            sDynamicBase.put(Base.PUSH_STATUS.getName(), new Callable<Object>() {
                public Object call() {
                    return getPushStatus();
                }
            });
            sDynamicBase.put(Base.UUID.getName(), new Callable<Object>() {
                public Object call() {
                    return generateUuid();
                }
            });


        }

        return sDynamicBase;
    }

    /**
     * Returns wifi or cellular for those network types, unknown for any other type, and none when
     * there is no active network.
     */
    private static String getConnectionType(Context context) {
        String type;
        type = "";
        // Looks up ConnectivityManager by its service name string. A null context throws here.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        if (info != null) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    type = "wifi";
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    type = "cellular";
                    break;
                default:
                    type = "unknown";
                    break;
            }
        } else {
            type = "none";
        }

        return type;
    }

    /**
     * True until initBaseLog(Context, boolean) has drained pendingLogs and set it to null.
     */
    public static boolean hasPendingBaseLogs() {
        return pendingLogs != null;
    }

    /**
     * Stores the context for data_conn, then fills the base fields with the overwrite flag set to
     * false.
     */
    public static void initBaseLog(Context context) {
        appContext = context;
        initBaseLog(context, false);
    }

    /**
     * Uses the pattern yyyy-MM-dd HH:mm:ss Z in GMT, so the zone part is always +0000. Each call
     * builds its own SimpleDateFormat, so no formatter instance is shared between threads.
     */
    private static String formatUtc(Date date) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("GMT"));

        return utc.format(date);
    }

    /**
     * Adds a snapshot of sDimensions taken by makeUntrackedMap, so later dimension changes do not
     * alter this log. It passes false in the same argument position where initBaseLog passes its
     * overwrite flag.
     */
    private static void addCustomDimensions(KoreHashMap event) {
        event.put(Extras.CUSTOM_DIMENSIONS.getName(), sDimensions.makeUntrackedMap(), false);
    }

    private static Object getDataConnection() {
        return getConnectionType(appContext);
    }

    @Nonnull
    public static KoreHashMap<String, Object> makeBaseLog(String type, Date at) {
        // The map comes from InternalPools. While base fields are pending, the map is recorded so
        // initBaseLog can merge them later; otherwise sBaseLog is merged into it at once.
        KoreHashMap<String, Object> baseLog = InternalPools.getMap();
        if (pendingLogs != null) {
            pendingLogs.add(baseLog);
        } else {
            baseLog.union(sBaseLog);
        }

        // Dynamic fields are put after the static merge, so a dynamic entry replaces a static one
        // with the same key. overrideBase removes one side so the two never compete.
        Iterator iterator = getDynamicBase().entrySet().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }

            Map.Entry pair2 = (Map.Entry) iterator.next();
            try {
                // Each callable is invoked once to test for null and again for the value that is
                // stored, so for uuid the stored value is not the tested one. A null callable or a
                // null result leaves the key out. An exception is logged and the loop moves on to
                // the next entry.
                if (pair2.getValue() == null || ((Callable) pair2.getValue()).call() == null) {
                    continue;
                }
                baseLog.put(((String) pair2.getKey()), ((Callable) pair2.getValue()).call());
            } catch (Exception e) {
                Konsole.e("com.miterix.Schema", "makeBaseLog error", e);
            }

        }

        // type, at and at_millis are written last, so they override any base or dynamic field with
        // the same name. at is UTC text and at_millis is the raw epoch milliseconds of the same
        // instant.
        baseLog.put(Base.TYPE.getName(), type);
        baseLog.put(Base.AT.getName(), formatUtc(at));
        baseLog.put(Base.AT_MILLIS.getName(), at.getTime());
        return baseLog;
    }

    @Nonnull
    public static KoreHashMap<String, Object> makeEvent(EventBuilder eventBuilder, int nth) {
        // Only the current instant is used. The UTC calendar does not change what getTime returns.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        KoreHashMap event = makeBaseLog("e", cal.getTime());
        event.put(Event.NAME.getName(), eventBuilder.getEventName());
        event.put(Event.NTH.getName(), nth);
        // The session UUID comes from PhoenixCloud's current session, not from the builder.
        event.put(Base.SESSION_UUID.getName(), PhoenixCloud.getThisSession().ID);

        // custom data
        if (eventBuilder.getAttributes() != null && !eventBuilder.getAttributes().isEmpty()) {
            // Attributes are copied into a pooled map, skipping null values. An attribute map that
            // holds only nulls still yields an empty custom entry.
            Map<String, Object> custom = InternalPools.getMap();
            for (Map.Entry<String, Object> pair : eventBuilder.getAttributes().entrySet()) {
                if (pair.getValue() == null) continue;

                custom.put(pair.getKey(), pair.getValue());
            }

            event.put(Extras.CUSTOM.getName(), custom);
        }
        // dimensional data
        if (eventBuilder.getDimensions() != null) {
            // Builder dimensions are written into the shared sDimensions, so they carry into every
            // later log as well. The snapshot added below already includes them.
            for (Map.Entry<String, Object> pair : eventBuilder.getDimensions().entrySet()) {
                sDimensions.put(pair.getKey(), pair.getValue());
            }
        }

        addCustomDimensions(event);

        return event;
    }

    @Nonnull
    public static KoreHashMap<String, Object> makeSessionClose(Session current, Session last) {
        // Times the c log at current's close. last must be non-null, because its start and close
        // times are read unconditionally and reported in whole seconds.
        long closedAtMillis = current.getClosedAt();
        Date closedAt = new Date(closedAtMillis);
        KoreHashMap<String, Object> log = makeBaseLog("c", closedAt);
        log.put(Base.SESSION_UUID.getName(), current.ID);
        log.put(SessionClose.CLOSED_AT.getName(), formatUtc(closedAt));
        log.put(SessionClose.SESSION_STARTED.getName(), millisToSeconds(last.getFirstStart()));
        log.put(SessionClose.SESSION_ENDED.getName(), millisToSeconds(last.getClosedAt()));
        // Reports the active time of current up to the close, truncated by integer division. For
        // example, 90500 ms becomes 90.
        log.put(SessionClose.TOTAL_SESSION_SEC.getName(), millisToSeconds(current.calcDuration(closedAtMillis)));
        addCustomDimensions(log);
        return log;
    }

    @Nonnull
    public static KoreHashMap<String, Object> makeSessionStart(Session current, Session last) {
        // The start log is stamped with the session's last update time.
        long now = current.getLastNow();
        Date nowDate = new Date(now);
        KoreHashMap<String, Object> log = makeBaseLog("s", nowDate);
        log.put(Base.SESSION_UUID.getName(), current.ID);
        // getToday returns current's first start, so this is true when last is null, has no
        // starts, or started earlier. For example, last starting at 1000 and current at 5000 gives
        // true.
        boolean isFirstToday = last == null || last.getFirstStart() < current.getToday();
        log.put(SessionStart.FIRST_SESSION_TODAY.getName(), isFirstToday);
        // session_started stays in milliseconds, unlike the fields in seconds below.
        log.put(SessionStart.SESSION_STARTED.getName(), current.getFirstStart());

        // Previous-session fields are added only when last has at least one start.
        if (last != null && !last.isDefault()) {
            log.put(SessionStart.LAST_SESSION_ENDED.getName(), millisToSeconds(last.getClosedAt()));
            log.put(SessionStart.LAST_SESSION_STARTED.getName(), millisToSeconds(last.getFirstStart()));
            // Gap between the previous close and this start. For example, 120000 - 60000 = 60000
            // ms, reported as 60.
            long diff = current.getFirstStart() - last.getClosedAt();
            log.put(SessionStart.SEC_SINCE_LAST_SESSION.getName(), millisToSeconds(diff));
        }

        addCustomDimensions(log);
        return log;
    }

    /**
     * Updates the cached base properties when a device property changes.
     */
    private static void updateBaseProperty(String key, Object value) {
        // A null value is stored as the empty string rather than removed.
        String strVal = (value == null) ? "" : value.toString();

        // Unrecognised keys are ignored. IDFA, IDFV and UDID go through remap and the rest through
        // put; IDFA updates both advertising_id and google_advertising_id. TimeZoneOffset is
        // stored as text here, while initBaseLog stores it as a Long.
        switch (key) {
            case "CountryISOString":
                sBaseLog.put(Base.COUNTRY.getName(), strVal);
                break;
            case "LanguageISOString":
                sBaseLog.put(Base.LANGUAGE.getName(), strVal);
                break;
            case "Carrier":
                sBaseLog.put(Base.CARRIER.getName(), strVal);
                break;
            case "TimeZoneOffset":
                sBaseLog.put(Base.DEVICE_TIMEZONE.getName(), strVal);
                break;
            case "Model":
                sBaseLog.put(Base.MODEL.getName(), strVal);
                break;
            case "Brand":
                sBaseLog.put(Base.BRAND.getName(), strVal);
                break;
            case "IDFA":
                sBaseLog.remap(Base.ADVERTISING_ID.getName(), strVal);
                sBaseLog.remap(Base.GOOGLE_ADVERTISING_ID.getName(), strVal);
                break;
            case "IDFV":
                sBaseLog.remap(Base.ANDROID_ID.getName(), strVal);
                break;
            case "UDID":
                sBaseLog.remap(Base.INSTALL_UUID.getName(), strVal);
                break;
        }
    }

    /**
     * True unless push delivery is disabled.
     */
    private static Object isPushEnabled() {
        return (PhoenixCloud.getPushStyle() != PushDeliveryStyle.PUSH_DELIVERY_STYLE_DISABLED);
    }

    /**
     * A null value removes the field from both maps, so later logs omit it. Otherwise the dynamic
     * entry is dropped first, so makeBaseLog cannot replace the static value.
     */
    public static void overrideBase(Base key, Object value) {
        String keyName = key.getName();
        if (value == null) {
            sBaseLog.unmap(keyName);
            getDynamicBase().unmap(keyName);
        } else {
            getDynamicBase().unmap(keyName);
            sBaseLog.put(keyName, value);
        }
    }

    /**
     * Allow overriding base properties via callbacks.
     */
    public static void overrideBase(Base key, Callable<Object> lazyValue) {
        // A null callable is ignored. Otherwise the static value is dropped, and the callable is
        // evaluated for each later log.
        String keyName = key.key;
        if (lazyValue != null) {
            sBaseLog.unmap(keyName);
            getDynamicBase().put(keyName, lazyValue);
        }
    }

    private static Object isLimitAdvertising() {
        return DeviceInfo.isAdTrackingLimited();
    }

    private static Object getPushStatus() {
        return PhoenixCloud.getPushStyle().getValue();
    }

    private static Object generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static void removeDeviceInfoListener() {
        DeviceInfo.LittleBirdie.removeListener(deviceInfoListener);
    }

    /**
     * Starts a lookup only while no country is held. fetchIfStale may return null, and then
     * nothing is scheduled. The callback runs on FileSystemAsync's executor: success stores the
     * result and failure clears it. A null result, or a failure, leaves the country null, so a
     * later call tries again.
     */
    public static void requestGeoIP(long durationInMillis) {
        if (geoIpCountry == null) {
            ListenableFuture<String> result = DeviceInfo.GeoIP.fetchIfStale(durationInMillis);
            if (result != null) {
                // Runs only when the lookup fails.
                final Runnable clearCache = new Runnable() {

                    @Override
                    public void run() {
                        geoIpCountry = null;
                    }
                };
                ListeningExecutorService pool = FileSystemAsync.executorService;
                Futures.addCallback(result, new FutureCallback<String>() {

                    public void setGeoIp(String value) {
                        Schema.geoIpCountry = value;
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        clearCache.run();
                    }

                    @Override
                    public void onSuccess(String value) {
                        setGeoIp(value);
                    }
                }, pool);
            }
        }
    }

    /**
     * Replaces the context used by data_conn and leaves the base fields as they are.
     */
    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * Registers the same listener instance that removeDeviceInfoListener later removes.
     */
    public static void setupDeviceInfoListener() {
        DeviceInfo.LittleBirdie.addListener(deviceInfoListener);
    }

    /**
     * Writes library, app, session and device constants into sBaseLog, passing the overwrite flag
     * to every put and to the merge of pending logs.
     */
    public static void initBaseLog(Context context, boolean overwrite) {
        //---------------- library, app and session constants ------------
        sBaseLog.put(Base.LIBRARY_VER.getName(), "3.0.0", overwrite);
        sBaseLog.put(Base.APP_VER.getName(), SystemInfo.getVersionName(context), overwrite);
        sBaseLog.put(Base.PLATFORM.getName(), "Android", overwrite);
        sBaseLog.put(Base.BUNDLE_ID.getName(), SystemInfo.getPackageName(context), overwrite);
        sBaseLog.put(Base.BIRTH_DATE.getName(), Long.valueOf(SessionMan.getInstance().getBirthDay()), overwrite);
        sBaseLog.put(Base.DEVICE_NEW.getName(), SessionMan.getInstance().isBornToday(), overwrite);

        //---------------- DeviceInfo constants ------------
        String tmp = DeviceInfo.getIDFA();
        sBaseLog.put(Base.ADVERTISING_ID.getName(), tmp, overwrite);
        sBaseLog.put(Base.GOOGLE_ADVERTISING_ID.getName(), tmp, overwrite);

        sBaseLog.put(Base.BRAND.getName(), DeviceInfo.getBrand(), overwrite);
        sBaseLog.put(Base.BROWSER.getName(), DeviceInfo.getBrowser(), overwrite);
        sBaseLog.put(Base.CARRIER.getName(), DeviceInfo.getCarrier(), overwrite);
        sBaseLog.put(Base.COUNTRY.getName(), DeviceInfo.getCountryISOString(), overwrite);
        // Stored as a Long here, while updateBaseProperty writes the string form.
        sBaseLog.put(Base.DEVICE_TIMEZONE.getName(), Long.valueOf(DeviceInfo.getTimezoneOffset().getValue()), overwrite);
        sBaseLog.put(Base.INSTALL_UUID.getName(), DeviceInfo.getInstallUDID(), overwrite);
        sBaseLog.put(Base.LANGUAGE.getName(), DeviceInfo.getLanguageISOString(), overwrite);
        sBaseLog.put(Base.MODEL.getName(), DeviceInfo.getModel(), overwrite);
        sBaseLog.put(Base.UUID.getName(), DeviceInfo.getUDID(), overwrite);
        sBaseLog.put(Base.OS_VER.getName(), "" + DeviceInfo.getOSVersion(), overwrite);

        sBaseLog.unmapNulls();
        if(PhoenixCloud.isDebug())
        Konsole.e("com.miterix.Schema","sBaseLog : \n"+sBaseLog.toString());

        //---------------- Commit any pending higher level logs ------------
        if (pendingLogs != null) {
            // Logs parked by makeBaseLog receive the base fields here with the same overwrite flag
            // as the puts above. Any later call finds pendingLogs null and merges nothing.
            for (KoreHashMap log : (List<KoreHashMap>) pendingLogs) {
                log.union(sBaseLog, overwrite);
            }

            // Once this is null, makeBaseLog merges base fields at once and hasPendingBaseLogs returns
            // false.
            pendingLogs = null;
        }
    }

}
