/*
 * A background service that arms an alarm to restart itself with a report command, and that acts
 * on string commands carried in the intents that start it. onCreate loads native code, restores
 * the saved locale, registers receivers and posts a cloud config task on the main handler. It then
 * arms the first alarm 3 s later on a background thread. Each start_report delivery updates a
 * 12-hour throttle stamp in shared preferences and, on API 19+, arms the next single alarm, so the
 * cycle renews itself. Other commands show game problem layouts, change the language, route
 * notification intents or cancel the pending cloud task. Callers reach it through
 * Context.startService, as clearPendingCloudCfgUpdateTask does.
 */
package com.ixvotec.tile2.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.ixvotec.cloud.CloudUpdateReceiver;
import com.ixvotec.cloud.WifiStateReceiver;
import com.ixvotec.notification.NewNotificationManager;
import com.ixvotec.notification.NotificationUtil;
import com.ixvotec.share.ShareHelper;
import com.ixvotec.system.ChannelInfoUtils;
import com.ixvotec.tile2.GameApp;
import com.ixvotec.util.CMLog;
import com.ixvotec.util.Commons;
import com.ixvotec.util.Helper;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.util.SharePreferenceHelper;
import com.ixvotec.util.concurrent.BackgroundThread;
import com.ixvotec.webview.util.PreLoadImage;
import com.alvolor.helpers.PendingIntentHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxHelper;

public class ReportService extends Service {

    /**
     * The no-argument constructor binds this Handler to the Looper of the thread that creates the
     * service, which is the main thread for a Service. The post in onCreate and the removal in
     * onStartCommand go through this one handler.
     */
    private Handler handler = new Handler();

    /**
     * This exact instance is the token that onCreate posts and that the remove command passes to
     * removeCallbacks. Removal matches by identity, so both must use this field.
     */
    private Runnable cloudCfgUpdateTask = new Runnable() {
        @Override
        public void run() {


        }
    };


    /**
     * 12 h = 43,200,000 ms. It is the throttle window in throttleCloudConfigReport and the re-arm
     * delay after each start_report.
     */
    private static final long REPORT_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(12);

    private BroadcastReceiver batteryReceiver;

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery state
     * as soon as it is registered and again on every change.
     */
    private void registerBatteryReceiver() {
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                final String action = intent.getAction();
                // With integer division, a level of 37 on a scale of 50 gives 3700 / 50 = 74
                // percent. If EXTRA_SCALE is missing, the scale defaults to 100 and the level is
                // used as the percent directly.
                if (action != null && Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    // 当前电池电量
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    // 电池总电量
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    // 电池电压
                    int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                    // 电池电量（百分比）
                    int percent = (level * 100) / scale;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, filter);
    }

    /**
     * onDestroy unregisters this receiver and the battery receiver. Unregistering a receiver that
     * was never registered throws IllegalArgumentException, so both must be registered in onCreate
     * before onDestroy can run.
     */
    private BroadcastReceiver powerReceiver;

    /**
     * Starts the service with the command that removes the pending cloud config task.
     */
    public static void clearPendingCloudCfgUpdateTask(Context context){
        // If the service is not running, starting it runs onCreate first, which posts the task.
        // The command then reaches onStartCommand and removes that fresh post.
        Intent intent = new Intent(context, ReportService.class);
        intent.putExtra(COMMAND_START_REPORT_KEY, COMMAND_REMOVE_PENDING_CLOUD_CFG_UPDATE_TASK);
        context.startService(intent);
    }

    private void registerPowerReceiver() {
        powerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // The filter holds only two actions, so the else branch receives
                // ACTION_POWER_DISCONNECTED.
                if (Intent.ACTION_POWER_CONNECTED.equals(action)) {

                } else {

                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerReceiver, filter);
    }

    private void throttleCloudConfigReport() {
        // The default of -1 means no stored report, so the first call always sees a gap of about
        // the current epoch time and writes a stamp.
        long lastReportTimeMillis = SharePreferenceHelper.getLong("last_report_cloud_config_ver_time", -1);
        long currentTimeMillis = System.currentTimeMillis();
        // The window counts from the last stored stamp, not from the last call. For example, 6 h
        // after a write the gap is 21,600,000 < 43,200,000, so the method returns and the stamp
        // stays. A clock moved backwards gives a negative gap and also returns.
        if (currentTimeMillis - lastReportTimeMillis < REPORT_INTERVAL_MILLIS) {
            return;
        }

        SharePreferenceHelper.setLong("last_report_cloud_config_ver_time", currentTimeMillis);
    }
    public static final String VALUE_TYPE = "user_basic_info";

    /**
     * Extra keys read by the DMC_FB_INFO, SET_LAN and SET_APPS_FLYER_UID commands. Senders must
     * put their values under these same strings.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_AGE_MIN_DMC = "age_min";
    public static final String KEY_AGE_MAX_DMC = "age_max";
    public static final String KEY_LANGUAGECODE = "languageCode";
    public static final String KEY_COUNTRYCODE = "countryCode";
    public static final String KEY_APPS_FLYER_UID = "apps_flyer_uid";

    @Override
    public void onCreate() {
        super.onCreate();
        GameApp.forceLoadNativeLibraries();

        Cocos2dxHelper.initByService(this);

        CMLog.debug("ReportService", "onCreate");

        // The alarm is armed 3000 ms after creation and set DELAY_DURATION (10 s) ahead, so the
        // first start_report arrives about 13 s after onCreate.
        BackgroundThread.postDelay(new Runnable() {
            @Override
            public void run() {
                CMLog.debug("ReportService", "onCreate  startAlarm()");
                startAlarm2(DELAY_DURATION);
            }
        }, 3000);

        // 获取当前设置的语言
        String language = SharePreferenceHelper.getString("key_language_selected", "");
        String country = SharePreferenceHelper.getString("key_country_selected", "");

        // The locale is applied only when a language was saved by COMMAND_START_SET_LAN, so a
        // chosen language survives a process restart. The country may still be empty.
        if (!TextUtils.isEmpty(language)) {
            Commons.setLanguage(GameApp.mContext, language, country);
        }
        registerBatteryReceiver();
        registerPowerReceiver();
        // The service process keeps the cloud config: pulled on Wi-Fi, applied on update.
        WifiStateReceiver.getInstance().initWifiReceiver();
        CloudUpdateReceiver.getInstance(this);

        Log.d("cfg", "Service process set a cloud config updating task");
        // The task runs 10,000 ms after creation unless
        // COMMAND_REMOVE_PENDING_CLOUD_CFG_UPDATE_TASK arrives first. Once it has run, removal has
        // no effect.
        handler.postDelayed(cloudCfgUpdateTask, 10000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(powerReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered, so clients can only drive the service through startService
        // intents.
        return null;
    }

    /**
     * The value stored under COMMAND_START_REPORT_KEY selects the branch in onStartCommand. Most
     * constants below are such values, but the channel key, the preload image key and the
     * GAMEPROBLEM error, ad and ab keys are extra keys instead.
     */
    public static final String COMMAND_START_REPORT_VALUE = "start_report";
    public static final String COMMAND_START_REPORT_KEY = "command_start_report";
    public static final String COMMAND_START_REPORT_DMC_FB_INFO = "command_start_report_dmc_fb_info";
    public static final String COMMAND_SET_APPS_FLYER_UID = "command_set_apps_flyer_uid";

    public static final String COMMAND_START_REPORT_CHANNEL_KEY = "report_channel";
    public static final String COMMAND_START_GAMEPROBLEM_EXIT = "command_start_gameproblem_exit";
    public static final String COMMAND_START_GAMEPROBLEM_HOME = "command_start_gameproblem_home";
    public static final String COMMAND_START_GAMEPROBLEM_DISPROBLEM = "command_start_gameproblem_disproble";
    /**
     * The five constants from here on are extra keys read together with the GAMEPROBLEM commands,
     * not command values.
     */
    public static final String COMMAND_START_GAMEPROBLEM_ERROCODE = "command_start_gameproblem_errorcode";
    public static final String COMMAND_START_GAMEPROBLEM_ERROTYPE = "command_start_gameproblem_errortype";
    public static final String COMMAND_START_GAMEPROBLEM_ADTYPE = "command_start_gameproblem_adtype";
    public static final String COMMAND_START_GAMEPROBLEM_ADNAME = "command_start_gameproblem_adname";
    public static final String COMMAND_START_GAMEPROBLEM_ABTYPE = "command_start_gameproblem_abname";

    public static final String COMMAND_START_SET_LAN = "command_start_set_lan";
    public static final String COMMAND_START_SHOW_GET_WEEK_RACE_DIAMOND = "command_start_show_get_week_race_diamond";

    public static final String COMMAND_SCHEDULE_NOTIFICATION = "command_schedule_notification";
    public static final String COMMAND_SCHEDULE_ALL_NOTIFICATIONS = "command_schedule_all_notifications";
    public static final String COMMAND_SHOW_NOTIFICATION = "command_show_notification";
    public static final String COMMAND_CLEAR_NOTIFICATION = "command_clear_notification";
    public static final String COMMAND_NOTIFY_LEVELING_DATA_CHANGED = "command_notify_leveing_data_changed";
    public static final String COMMAND_NOTIFY_CD_FRAGMENT_DATA_CHANGED = "command_notify_cd_fragment_data_changed";

    public static final String COMMAND_GAME_EXIT_POPUP = "command_game_exit_popup";
    public static final String COMMAND_PRELOAD_IMAGE = "command_preload_image";

    public static final String COMMAND_NOTIFY_PUBLICDATA_CHANGE_KEY = "command_notify_public";

    public static final String COMMAND_NOTIFY_CLOUD_DATA_CHANGED = "command_notify_cloud_data_changed";

    public static final String COMMAND_REMOVE_PENDING_CLOUD_CFG_UPDATE_TASK = "command_remove_pending_cloud_cfg_update_task";

    /**
     * Static per-process state that only COMMAND_SET_APPS_FLYER_UID writes. It returns to "" in a
     * new process, and it becomes null if the command carried no uid extra.
     */
    public static String APPS_FLYER_UID = "";

    /**
     * 10,000 ms from the first arming to the first alarm.
     */
    public static final long DELAY_DURATION = 10 * 1000;


    /**
     * Records the arming time that onStartCommand compares against, then sets a single alarm
     * delayMillis ahead. The alarm starts this service with the start_report command and request code
     * 2001. Below API 19 the alarm repeats every 12 h: 1000*60*60*12 = 43,200,000 ms, which fits
     * in an int.
     */
    private void startAlarm2(long delayMillis) {
        // The static stamp lets onStartCommand tell a fresh alarm delivery from one that comes too
        // soon after arming.
        alarmStartTime = System.currentTimeMillis();

        Log.d("CF", "ALARM_SERVICE_START_TIME = " + alarmStartTime);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent reportIntent = new Intent(getApplicationContext(), ReportService.class);
        reportIntent.putExtra(ReportService.COMMAND_START_REPORT_KEY, ReportService.COMMAND_START_REPORT_VALUE);

        // getService returns the same PendingIntent for the same request code and an equal intent.
        // The cancel below therefore removes any alarm armed earlier, and at most one report alarm
        // is pending.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 2001, reportIntent, PendingIntentHelper.getMutability());
        int duration = 1000 * 60 * 60 * 12; // 12小时上传一次
        alarmManager.cancel(pendingIntent);
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                // setAndAllowWhileIdle can fire while the device is in Doze, within the system's
                // rate limits.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= 19) {
                // From API 19, set is inexact, so the system may deliver the alarm later than
                // requested.
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pendingIntent);
            } else {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DELAY_DURATION, duration, pendingIntent);
            }
        } catch (Throwable e) {
        }
    }

    private void scheduleReport() {
    }

    /**
     * Wall-clock milliseconds of the most recent arming. It stays 0 until startAlarm2 first runs
     * in this process.
     */
    private static long alarmStartTime = 0L;

    /**
     * A null intent arrives when the system restarts the service after its process was killed,
     * under the sticky mode that super.onStartCommand returns by default.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An exception in any branch is printed and swallowed, so the service still returns its
        // start mode.
        try {


            if (intent != null) {
                // cmd is null when the extra is missing. TextUtils.equals then matches no branch,
                // but the two boolean extras at the end are still checked.
                String cmd = intent.getStringExtra(COMMAND_START_REPORT_KEY);
                if (TextUtils.equals(cmd, COMMAND_START_REPORT_VALUE)) {
                    CMLog.debug("ReportService", "onStartCommand");

                        long currentTime = System.currentTimeMillis();
                        CMLog.debug("ReportService", "current time is " + currentTime + " duration is " + String.valueOf(currentTime - alarmStartTime));
                        // The report is scheduled only if at least 5000 ms have passed since the
                        // last arming. An alarm fires 10 s (the first) or 12 h after arming, so it
                        // passes this check. In a fresh process alarmStartTime is 0, so the gap is huge
                        // and the check passes.
                        if ((currentTime - alarmStartTime) >= 5000) {
                            scheduleReport();
                        }
                    // The throttle stamp is refreshed on every start_report, whether or not the
                    // 5000 ms check passed.
                    throttleCloudConfigReport();
                    // On API 19+ the alarm fires once, so each start_report re-arms it here, 12 h
                    // ahead. Below 19 setRepeating already repeats, so no re-arm is needed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        startAlarm2(REPORT_INTERVAL_MILLIS);
                    }


                } else if (TextUtils.equals(cmd, COMMAND_START_GAMEPROBLEM_EXIT)) {
                    // The exit command passes 2 and the home command passes 3. The ad name extra
                    // is passed on even when it is null.
                    GameProblemLayout.showGameBoxlayout(getApplicationContext(), 2,intent.getStringExtra(COMMAND_START_GAMEPROBLEM_ADNAME));

                } else if (TextUtils.equals(cmd, COMMAND_START_GAMEPROBLEM_HOME)) {
                    GameProblemLayout.showGameBoxlayout(getApplicationContext(), 3,intent.getStringExtra(COMMAND_START_GAMEPROBLEM_ADNAME));

                } else if (TextUtils.equals(cmd, COMMAND_START_GAMEPROBLEM_DISPROBLEM)) {
                    // When these extras are missing, errorType defaults to 0 and abType to -1.
                    String errorcode = intent.getStringExtra(COMMAND_START_GAMEPROBLEM_ERROCODE);
                    int errorType = intent.getIntExtra(COMMAND_START_GAMEPROBLEM_ERROTYPE, 0);
                    String adType = intent.getStringExtra(COMMAND_START_GAMEPROBLEM_ADTYPE);
                    int abType = intent.getIntExtra(COMMAND_START_GAMEPROBLEM_ABTYPE, -1);
                } else if (TextUtils.equals(cmd, COMMAND_START_REPORT_DMC_FB_INFO)) {
                    // Id, name and gender are always put in the map, as null when absent. An age
                    // is added only when it differs from the -1 sentinel, so an age of 0 is kept
                    // while a sent -1 is dropped.
                    Map<String, Object> map = new HashMap<>();
                    map.put(KEY_ID, intent.getStringExtra(KEY_ID));
                    map.put(KEY_NAME, intent.getStringExtra(KEY_NAME));
                    map.put(KEY_GENDER, intent.getStringExtra(KEY_GENDER));
                    int min_age = intent.getIntExtra(KEY_AGE_MIN_DMC, -1);
                    if (-1 != min_age) {
                        map.put(KEY_AGE_MIN_DMC, min_age);
                    }
                    int max_age = intent.getIntExtra(KEY_AGE_MAX_DMC, -1);
                    if (-1 != max_age) {
                        map.put(KEY_AGE_MAX_DMC, max_age);
                    }
                } else if (TextUtils.equals(cmd, COMMAND_START_SET_LAN)) {
                    String languageCode = intent.getStringExtra(KEY_LANGUAGECODE);
                    String countryCode = intent.getStringExtra(KEY_COUNTRYCODE);
                    // The locale is applied first, then both codes are saved so that onCreate can
                    // restore them in a later process.
                    Commons.setLanguage(GameApp.mContext, languageCode, countryCode);
                    SharePreferenceHelper.setString("key_language_selected", languageCode);
                    SharePreferenceHelper.setString("key_country_selected", countryCode);
                }else if (TextUtils.equals(cmd, COMMAND_START_SHOW_GET_WEEK_RACE_DIAMOND)){
                    // The id defaults to "" when nothing was saved. The notification and the
                    // report run only when Helper says that diamond was not yet collected.
                    String  weekraceid = SharePreferenceHelper.getString("key_week_race_id_just_end","");
                    if (!Helper.isHaveGotWeekRaceDiamond(weekraceid)){
                        NotificationUtil.showGetWeekRaceDiamondNotification(weekraceid);
                        ShareHelper.getInstance().reportWhitetile2Class(605,1,0,0);
                    }
                } else if (TextUtils.equals(cmd, COMMAND_SCHEDULE_NOTIFICATION) ||
                        TextUtils.equals(cmd, COMMAND_SCHEDULE_ALL_NOTIFICATIONS) ||
                        TextUtils.equals(cmd, COMMAND_SHOW_NOTIFICATION) ||
                        TextUtils.equals(cmd, COMMAND_CLEAR_NOTIFICATION)) {
                    // All four notification commands hand over the whole intent, so
                    // NewNotificationManager reads its own extras.
                    NewNotificationManager.getInstance().handleIntent(intent);
                } else if (TextUtils.equals(cmd, COMMAND_NOTIFY_LEVELING_DATA_CHANGED) ||
                           TextUtils.equals(cmd, COMMAND_GAME_EXIT_POPUP) ||
                            TextUtils.equals(cmd, COMMAND_NOTIFY_CD_FRAGMENT_DATA_CHANGED)) {
                    // these commands need no handling in this process
                } else if (TextUtils.equals(cmd, COMMAND_REMOVE_PENDING_CLOUD_CFG_UPDATE_TASK)){
                    Log.d("cfg", "remove pending cloud cfg update task");
                    // This removes only pending posts of this runnable on this handler.
                    handler.removeCallbacks(cloudCfgUpdateTask);
                } else if (TextUtils.equals(cmd, COMMAND_NOTIFY_PUBLICDATA_CHANGE_KEY)) {
                    CMLog.error("ymym","ymym  resetPublicData 11111");
                    CMLog.error("ymym", "ymym  resetPublicData 222222");

                } else if (TextUtils.equals(cmd, COMMAND_NOTIFY_CLOUD_DATA_CHANGED)) {
                    NativeUtil.notifyCloudDataChanged();
                } else if (TextUtils.equals(cmd, COMMAND_SET_APPS_FLYER_UID)) {
                    APPS_FLYER_UID = intent.getStringExtra(KEY_APPS_FLYER_UID);
                    CMLog.debug("AppsFlyerLib", "服务进程保存主进程传递过来的 AF uid  ReportService.APPS_FLYER_UID:" + APPS_FLYER_UID);
                }

                // These boolean extras are checked after dispatch for every command, including a
                // null one, so they can ride along with any command.
                if (intent.getBooleanExtra(ReportService.COMMAND_PRELOAD_IMAGE, false)) {
                    PreLoadImage.getInst().startLoadImageAll();
                }
                if (intent.getBooleanExtra(COMMAND_START_REPORT_CHANNEL_KEY, false)) {
                    // The flags change only when a report is needed and none is recorded yet.
                    // After that, hasReportChannel is true, so later channel intents do nothing
                    // here.
                    if (ChannelInfoUtils.needReport() && !ChannelInfoUtils.hasReportChannel()) {
                        ChannelInfoUtils.setNeedReport(false);
                        ChannelInfoUtils.setHasReportChannel(true);
                    }
                }
            } else {
                CMLog.debug("ReportService", "onStartCommand receive intent is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Service's default start mode decides whether the system restarts the service after a
        // kill.
        return super.onStartCommand(intent, flags, startId);
    }


    protected void onLoadNativeLibraries() {
        try {
            CMLog.debug("ReportService", "onLoadNativeLibraries");
            // The library name comes from the manifest meta-data android.app.lib_name. A name of
            // "foo" loads libfoo.so.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String libName = bundle.getString("android.app.lib_name");
            System.loadLibrary(libName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
