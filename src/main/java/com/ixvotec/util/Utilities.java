/*
 * Lazily created singleton that holds a context and the current Unity activity, plus static
 * helpers for device details, notifications and comma-joined lists. init must run first: it stores
 * the context and reads the activity by reflection, and most static helpers reach those fields
 * through getInstance, failing or falling back when they are unset. Notifications on Android O and
 * above go through one fixed channel that buildNotification creates before posting. Most helpers
 * log or print errors and turn them into defaults such as false, 0, "unknown" or a partial string
 * instead of throwing.
 */
package com.ixvotec.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.ixvotec.tiles2.R;
import com.alvolor.helpers.PendingIntentHelper;
import com.alvolor.sharedlibs.core.UserDefaults;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Utilities
{
    private static Utilities instance;
    private Context context;
    private Activity activity;
    private long appCreateTime;

    /**
     * Creates the instance on first call; its fields stay null or 0 until init and
     * setAppCreateTime run.
     */
    public static Utilities getInstance()
    {
        if (instance == null)
        {
            instance = new Utilities();
        }
        return instance;
    }

    /**
     * Stores the context as passed, so an Activity given here stays referenced by the singleton.
     * The activity is read from UnityPlayer's currentActivity field by reflection; if that fails,
     * the error is logged and activity keeps its earlier value, null on the first call. Calling
     * init again re-reads the field.
     */
    public void init(Context context)
    {
        this.context = context;

        try
        {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            activity = (Activity) unityPlayerClass.getDeclaredField("currentActivity").get(unityPlayerClass);
        }
        catch (Exception e)
        {
            Log.e("HCFramework", "Get UnityActivity error! error=" + e.getMessage(), e);
        }
    }

    public boolean isDebug()
    {
        boolean result = false;
        try
        {
            // Reads DEBUG from <package>.BuildConfig for the activity's package, e.g.
            // com.example.game.BuildConfig; a null activity or a missing class or field all land
            // in the catch and give false.
            result = Class.forName(activity.getPackageName() + ".BuildConfig").getField("DEBUG").getBoolean(null);
        }
        catch (Exception e)
        {
            Log.e("HCFramework", "Get BuildConfig.DEBUG error! error=" + e.getMessage(), e);
        }
        return result;
    }

    public void UnitySendMessage(String obj, String method, String msg)
    {
        try
        {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method unitySendMessageMethod = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            // Any failure, including running without the Unity player, is logged and the message
            // is dropped.
            unitySendMessageMethod.invoke(activity, obj, method, msg);
        }
        catch (Exception e)
        {
            Log.e("HCFramework", "UnitySendMessage error! error=" + e.getMessage(), e);
        }
    }

    @SuppressLint("HardwareIds")
    public String getAndroidId()
    {
        // The id is cached in UserDefaults under userUdid, so only a call that finds an empty
        // value queries Settings.Secure; later calls return the stored value even when activity is
        // null.
        String androidId = UserDefaults.getString("userUdid", "");
        if (androidId.isEmpty())
        {
            if (activity != null)
            {
                androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                UserDefaults.putString("userUdid", androidId);
                UserDefaults.synchronize();
            }
            else
            {
                // Without an activity nothing is looked up or stored, the caller's stack is logged
                // and the empty default is returned, so a call after init can still fill the
                // cache.
                printStacktrace();
            }
        }
        return androidId;
    }

    public static float getRefreshRate()
    {
        // Depends on the activity found by init; with none, this throws a NullPointerException
        // instead of returning a default.
        return ((WindowManager) getInstance().activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRefreshRate();
    }

    public static long getFreeSpaceMB(boolean external)
    {
        StatFs statFs = getStatFs(external);
        // Multiplying in BigInteger keeps blocks times block size from overflowing a long before
        // the division to MiB; e.g. 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, and
        // dividing by 1,048,576 truncates 3906.25 to 3906.
        return BigInteger.valueOf(statFs.getAvailableBlocksLong()).
                multiply(BigInteger.valueOf(statFs.getBlockSizeLong())).
                divide(BigInteger.valueOf(1024 * 1024)).intValue();
    }

    /**
     * true measures external storage, false the system root directory, which differs from the data
     * directory used by getDeviceSpace.
     */
    private static StatFs getStatFs(boolean external)
    {
        String path = "";
        if (external)
        {
            //true表示从外存获取
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        else
        {
            //false表示从系统根目录获取
            path = Environment.getRootDirectory().getAbsolutePath();
        }
        return new StatFs(path);
    }

    public static String getDisplayCountry()
    {
        Locale locale;
        // From API 24 the first entry of the locale list is the primary locale; older releases
        // expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            locale = getInstance().context.getResources().getConfiguration().getLocales().get(0);
        }
        else
        {
            locale = getInstance().context.getResources().getConfiguration().locale;
        }
        // The country name is given in English whatever the device language, e.g. Germany for a
        // de-DE locale, and is empty when the locale has no country.
        return locale.getDisplayCountry(Locale.US);
    }

    public static String getLanguageCode()
    {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            locale = getInstance().context.getResources().getConfiguration().getLocales().get(0);
        }
        else
        {
            locale = getInstance().context.getResources().getConfiguration().locale;
        }

        // Returns only the language part, e.g. en for en-US.
        return locale.getLanguage();
    }

    public static String getAndroidBrowser()
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
            // Resolves the activity that would open an https link by default and reports its label
            // as the browser name; a null result or any other failure, such as init not having
            // run, ends in unknown.
            ResolveInfo resolveInfo = getInstance().context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return resolveInfo.loadLabel(getInstance().context.getPackageManager()).toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "unknown";
        }
    }

    public static long getMemoryUsed()
    {
        try
        {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager manager = (ActivityManager) getInstance().context.getSystemService(Context.ACTIVITY_SERVICE);

            manager.getMemoryInfo(mi);
            long allMemSize = mi.totalMem;
            long availMemSize = mi.availMem;
            // Device-wide used RAM is total minus available, converted to MiB; e.g. 4,294,967,296
            // total and 1,073,741,824 available leave 3,221,225,472 bytes, which is 3072.
            long memUsed = allMemSize - availMemSize;
            return memUsed / (1024 * 1024);
        }  catch (Exception ex){
            ex.printStackTrace();
        }
        // Reached only when the lookup throws, for example with a null context before init.
        return 0;
    }

    public static long getAppElapsedTime()
    {
        long appCreateDeltaTime;
        long currentTime = System.currentTimeMillis();
        // Milliseconds since setAppCreateTime; if that was never called, appCreateTime is 0 and
        // the result is the full wall-clock time since the epoch.
        appCreateDeltaTime = currentTime - getInstance().appCreateTime;
        return appCreateDeltaTime;
    }

    /**
     * Call once at app start; calling it again restarts the origin for getAppElapsedTime.
     */
    public void setAppCreateTime()
    {
        appCreateTime = System.currentTimeMillis();
    }

    /**
     * Returns "free,total", with both sizes formatted for display by Formatter.
     */
    public static String getDeviceSpace()
    {
        String temp = "";
        int sdkVersion = Build.VERSION.SDK_INT;
        Context context = getInstance().context;
        if (sdkVersion >= Build.VERSION_CODES.O)
        {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            if(storageStatsManager == null || storageManager == null){
                // With either manager missing, the result is a bare comma, so a caller splitting
                // on it gets two empty fields.
                return ",";
            }
            try {
                // Free space comes from the data directory; only the total goes through
                // StorageStatsManager.
                long appTotalSize = Environment.getDataDirectory().getFreeSpace();
                String com = Formatter.formatFileSize(context, appTotalSize);
                temp = com;
                StorageVolume primaryStorageVolume = storageManager.getPrimaryStorageVolume();
                UUID uuid;
                String uuidStr = primaryStorageVolume.getUuid();
                if (uuidStr != null)
                {
                    uuid = UUID.fromString(uuidStr);
                }  else
                {
                    // The primary internal volume reports no UUID string, so the platform's
                    // default storage UUID is used for it.
                    uuid = StorageManager.UUID_DEFAULT;
                }
                long bytes = storageStatsManager.getTotalBytes(uuid);
                com = Formatter.formatFileSize(context, bytes);
                temp += ("," + com);
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else
        {
            try {
                // Before API 26 both numbers come straight from the data directory's file system.
                long freespace = Environment.getDataDirectory().getFreeSpace();
                long totalSize = Environment.getDataDirectory().getTotalSpace();
                temp = Formatter.formatFileSize(context, freespace);
                temp += ("," + Formatter.formatFileSize(context, totalSize));
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return temp;
    }

    /**
     * A notification on the given channel id is built only for API 26 and above; older releases
     * get null, and buildNotification builds its own pre-O notification with NotificationCompat.
     */
    public static Notification getNotification(Context context, String notificationTitle, String notificationMessage, PendingIntent contentIntent, String channelId){
        int smallIcon;
        int notificationReturnVersion;
        Notification.Builder builder;
        Notification notification = null;

        smallIcon = R.drawable.notification_icon;
        notificationReturnVersion = Build.VERSION.SDK_INT;

        if (notificationReturnVersion >= Build.VERSION_CODES.P)
        {
            builder = new Notification.Builder(context, channelId)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationMessage)
                    .setStyle(new Notification.BigTextStyle().bigText(notificationMessage))
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);
            notification = builder.build();
        }
        else if (notificationReturnVersion >= Build.VERSION_CODES.O)
        {
            builder = new Notification.Builder(context, channelId)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationMessage)
                    .setStyle(new Notification.BigTextStyle().bigText(notificationMessage))
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);
            notification = builder.build();
        }
        return notification;
    }

    // 根据SDK版本绑定对应的NotificationChannel
    private static void ensureNotificationChannel(NotificationManager notificationManager)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // Uses the fixed channel id, with TAG as the name users see, at default importance;
            // creating an id that already exists does not reset importance a user has changed, so
            // this runs before every post.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, TAG, importance);
            notificationManager.createNotificationChannel(notificationChannel);
            Log.d(NOTIFICATION_TAG, String.format("notificationChannel set, importance: %d", importance));
        }
    }

    // 受眾通知 pendingIntent
    public PendingIntent getNotificationPendingIntent(Context context, String appLaunchType, int notificationId)
    {
        // 获取包名
        String packageName = null;
        try
        {
            // Looks up this context's own package; a lookup failure is logged and becomes a null
            // result below.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("HCFramework", "getPackageName error=" + e.getMessage(), e);
        }

        if (packageName == null)
        {
            return null;
        }

        // 获取要启动的activity
        PackageManager pm = context.getPackageManager();
        // Null when the package declares no launcher activity; then no PendingIntent is made.
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent == null)
        {
            return null;
        }

        // add参数
        launchIntent.putExtra("appLaunchType", appLaunchType);
        // setFlags replaces any flags on the launch intent, and SINGLE_TOP makes an activity
        // already on top of its task receive the intent through onNewIntent instead of a new
        // instance.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Log.d(NOTIFICATION_TAG, String.format("PendingIntent built, message: %s", packageName));
        // notificationId is the request code, so different ids give separate PendingIntents, each
        // with its own appLaunchType extra; the mutability flag comes from PendingIntentHelper.
        return PendingIntent.getActivity(context, notificationId, launchIntent, PendingIntentHelper.getMutability());
    }

    public static void buildNotification(Context context, String title, String message, PendingIntent pendingIntent, int notificationId){
        int smallIcon;

        smallIcon = R.drawable.notification_icon;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Notification notification = getNotification(context, title, message, pendingIntent, NOTIFICATION_CHANNEL_ID);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel must exist before notify, since on API 26 and above a notification
            // posted to a channel that does not exist is not shown.
            ensureNotificationChannel(notificationManager);

            if(notificationManager != null)
            {
                // Posting again with the same notificationId replaces the earlier notification.
                notificationManager.notify(notificationId, notification);
            }
        }
        else // SDK_INT < O
        {
            // A NotificationCompat builder with no channel id serves releases before O, and it
            // also adds the default sound.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentIntent(pendingIntent)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setAutoCancel(true);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // ensureNotificationChannel does nothing below API 26.
            ensureNotificationChannel(notificationManager);

            if(notificationManager != null)
            {
                notificationManager.notify(notificationId, builder.build());
            }
        }
        Log.d(NOTIFICATION_TAG, String.format("notification built, message: %s", message));

    }

    public void printStacktrace()
    {
        Log.i("HCFramework", "Printing stack trace:");
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Starts at index 2 so the frames from collecting the trace itself are skipped and output
        // begins near the caller.
        for (int i = 2; i < elements.length; i++)
        {
            StackTraceElement s = elements[i];
            Log.i("HCFramework", "\tat " + s.getClassName() + "." + s.getMethodName() + "(" + s.getFileName() + ":" + s.getLineNumber() + ")");
        }
    }

    /**
     * Joins with commas and no trailing separator, e.g. [a, b, c] gives a,b,c and an empty list an
     * empty string; items that are empty or contain commas do not survive a round trip through
     * stringToList.
     */
    public String listToString(List<String> pilesMatchList)
    {
        StringBuilder pilesMatchStr = new StringBuilder();
        for(int i = 0; i < pilesMatchList.size(); i++)
        {
            if(i != 0)
            {
                pilesMatchStr.append(",");
            }
            pilesMatchStr.append(pilesMatchList.get(i));
        }
        return pilesMatchStr.toString();
    }

    public List<String> stringToList(String listString)
    {
        // The -1 limit keeps trailing empty pieces, which the loop then drops with every other
        // empty one, e.g. a,,b, yields [a, b]; a null input throws.
        String[] array = listString.split(",", -1);
        List<String> list = new ArrayList<String>();
        for(String s : array)
        {
            if(!s.isEmpty())
            {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * Null if init has not run or could not read the Unity activity.
     */
    public Activity getActivity()
    {
        return activity;
    }

    /**
     * Also serves as the notification channel's display name.
     */
    private static final CharSequence TAG = "HCFramework";

    private static final String NOTIFICATION_TAG = "NotificationTest";
    /**
     * Shared by ensureNotificationChannel and buildNotification so notifications go to the channel
     * that was created.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "HCFrameworkNotificationChannel";
}
