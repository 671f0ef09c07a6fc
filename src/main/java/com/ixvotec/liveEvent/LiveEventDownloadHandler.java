/*
 * Downloads a zipped live-event asset into a folder named after the event under the app's internal
 * storage, and reports whether files for an event are there. getSharedInstance builds the instance
 * on first use and runs init with the application context. init sets up the file manager,
 * serializer and preferences, then compares the installed version name with the stored one.
 * downloadLiveEventFile sets status to Running and starts a KaDownloadRequest set to unzip. Status
 * returns to Idle on failure or when the write finishes, and successes are passed to NativeUtil.
 */
package com.ixvotec.liveEvent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvotec.tile2.GameApp;
import com.ixvotec.util.NativeUtil;
import com.alvolor.sharedlibs.KaDownloadRequest;
import com.alvolor.sharedlibs.KaFileManager;
import com.alvolor.sharedlibs.utils.KaObjectSerializer;
import com.alvolor.sharedlibs.utils.Log;
import com.alvolor.sharedlibs.utils.ObjectSerializer;

import java.io.File;
import java.util.HashMap;

public class LiveEventDownloadHandler {
    public static final String LIVE_EVENT_DOWNLOAD_SUCCEEDED = "com.ixvotec.liveEvent.EVENT_DOWNLOAD_SUCCEEDED";
    public static final String LIVE_EVENT_DOWNLOAD_FAILED = "com.ixvotec.liveEvent.EVENT_DOWNLOAD_FAILED";

    public enum LiveEventDownloadHandlerStatus {
        Idle,
        Running
    }

    private static LiveEventDownloadHandler instance;
    private Context context;
    private KaFileManager fileManager;
    private int retryCount;
    private SharedPreferences preferences;
    private HashMap downloadMap = new HashMap();
    private ObjectSerializer serializer = null;
    private int attemptCount = 0;
    /**
     * One status is shared by every request. It is Idle until a download starts.
     */
    private LiveEventDownloadHandlerStatus status = LiveEventDownloadHandlerStatus.Idle;

    /**
     * Only the download state and the event name reach the log, once at error level and once at
     * debug level. The error code, URL and retry count are accepted but not written.
     */
    private void logDownloadFailure(int errorCode, KaDownloadRequest.KaDownloadRequestState downloadState, String downloadUrl, String eventName, int retryCount) {
        Log.e("LiveEventDownloadHandler", "Download request fail:" + downloadState + ", event_name:" + eventName);
        Log.d("LiveEventDownloadHandler", "Download request fail:" + downloadState + ", event_name:" + eventName);
    }

    private void prepareStorage() {
    }

    private void onVersionChanged() {
    }

    /**
     * Returns true only when a different version name was stored before, and it saves the new
     * name. A first run, with nothing stored, saves the name and returns false. Example: stored A
     * and current B gives true and stores B. A null context returns true without touching
     * preferences.
     */
    private boolean checkVersionChanged(SharedPreferences pref, String currentVersion) {
        if (context == null) {
            return true;
        } else {
            String lastVersion = pref.getString("CURRENT_VERSION_NAME", "");
            if (lastVersion.equals("")) {
                pref.edit().putString("CURRENT_VERSION_NAME", currentVersion).apply();
                return false;
            } else if (currentVersion.equals(lastVersion)) {
                return false;
            } else {
                pref.edit().putString("CURRENT_VERSION_NAME", currentVersion).apply();
                return true;
            }
        }
    }

    public void init(Context context) {
        this.context = context;
        this.fileManager = new KaFileManager();
        this.serializer = KaObjectSerializer.getSharedInstance();
        this.preferences = this.context.getSharedPreferences("com.ixvotec.liveEvent.LiveEventDownloadHandler.pref", Context.MODE_PRIVATE);
        this.prepareStorage();
        PackageInfo pInfo = null;

        try {
            // The PackageInfoFlags overload exists from API 33; older devices use the int-flag
            // form. If the lookup fails, pInfo stays null and the version check is skipped.
            if (Build.VERSION.SDK_INT >= 33) {
                pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.PackageInfoFlags.of(0L));
            } else {
                pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (pInfo != null && this.checkVersionChanged(this.preferences, pInfo.versionName)) {
            this.onVersionChanged();
        }

    }

    /**
     * Not synchronized. The first caller creates the instance and runs init with GameApp.mContext.
     */
    public static LiveEventDownloadHandler getSharedInstance() {
        if (instance == null) {
            instance = new LiveEventDownloadHandler();
            instance.init(GameApp.mContext);
        }
        return instance;
    }

    @Nullable
    public File[] getDownloadFolder(String eventName) {
        // Lists root/eventName. listFiles returns null when the path is missing or is not a
        // directory, and that null is returned to the caller.
        String filesDirectory = this.fileManager.getInternalRootDir(context);
        File f = new File(filesDirectory + File.separator, eventName);
        File[] files = f.listFiles();
        return files == null ? null : files;
    }

    public void downloadLiveEventFile(@NonNull String url, String eventName) {
        Log.d("LiveEventDownloadHandler", "Starting download:" + url);
        // Only an exactly empty URL stops here; the check looks at the URL alone, not at any file
        // on disk.
        if("".equals(url)){
            Log.d("LiveEventDownloadHandler", "File exist download stop");
            return;
        }
        Log.d("LiveEventDownloadHandler", "downloadLiveEventFile continue");

        String filesDirectory = this.fileManager.getInternalRootDir(context);
        // The request gets both the final and the temporary zip path inside the event folder.
        File destinationFile = new File(filesDirectory  + File.separator + eventName +  File.separator + "liveEvent.zip");
        File tmpFile = new File(filesDirectory  + File.separator + eventName +  File.separator  + "liveEventTmp.zip");
        Log.d("LiveEventDownloadHandler", "File Path: " + filesDirectory  + File.separator + eventName +  File.separator );
        KaDownloadRequest downloadRequest = new KaDownloadRequest(url, destinationFile, tmpFile);
        downloadRequest.setWillUnzip(true);
        // Status goes back to Idle when the request fails or its write finishes.
        status = LiveEventDownloadHandlerStatus.Running;

        downloadRequest.setDownloadRequestListener(new KaDownloadRequest.KaDownloadRequestResultListener() {
            public void onFail(int errorCode, KaDownloadRequest.KaDownloadRequestState downloadState) {
                status = LiveEventDownloadHandlerStatus.Idle;
                logDownloadFailure(errorCode, downloadState, url, eventName,retryCount);
            }

            public void onWriteFinished(KaDownloadRequest.KaDownloadRequestState downloadState) {
                // A write that finishes in any state other than DownloadOK is logged as a failure
                // with code 200.
                if (downloadState != KaDownloadRequest.KaDownloadRequestState.DownloadOK) {
                    status = LiveEventDownloadHandlerStatus.Idle;
                    logDownloadFailure(200, downloadState, url, eventName,retryCount);
                    return;
                }
                status = LiveEventDownloadHandlerStatus.Idle;
                Log.d("LiveEventDownloadHandler", "Download request Success:" + url);

                // The native side is told of success with the event name, after status is already
                // back to Idle.
                NativeUtil.onDownloadLEAssetSuccess(eventName);
            }
        });
        downloadRequest.start();
    }

    public LiveEventDownloadHandlerStatus getLiveEventDownloadHandlerStatus() {
        return status;
    }

    public boolean hasFilesDownloaded(String eventName) {
        File[] folder = getDownloadFolder(eventName);
        if(folder == null) return false;
        // True only when the event folder exists and holds at least one entry of any kind.
        return folder.length > 0;
    }
}
