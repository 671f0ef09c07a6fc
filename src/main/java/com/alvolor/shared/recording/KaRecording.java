/*
 * Static entry points for screen recording that work through AppActivity's static context, flags
 * and cached recording file. startRecording stores the mic choice and opens RecordActivity;
 * stopRecording stops MediaProjectionService. The duration comes from the running service or from
 * its last stored length. Sharing, saving through the document picker and the external-save
 * broadcast each act only while AppActivity reports the cached file valid. Two native methods are
 * declared for reporting mic permission and recording start results.
 */
package com.alvolor.shared.recording;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alvolor.shared.helpers.MediaProjectionService;
import com.alvolor.shared.helpers.RecordActivity;

import dev.norvanex.app.AppActivity;
import dev.norvanex.lib.NorvanexActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class KaRecording {
    /**
     * True on Android 10 (Q) and later.
     */
    public static boolean canVideoShare() {
        return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
    public static boolean getMicPermission() {
        return (ContextCompat.checkSelfPermission(AppActivity.mContext, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }
    public static void startRecording(boolean enableRecordMic) {
        int permissionCheck =  ContextCompat.checkSelfPermission(AppActivity.mContext, android.Manifest.permission.RECORD_AUDIO);
        // The mic is recorded only when the caller asks for it and RECORD_AUDIO is already
        // granted; no permission request is made here.
        AppActivity.sMicEnable = enableRecordMic && (permissionCheck == PackageManager.PERMISSION_GRANTED);

        Intent intent = new Intent(AppActivity.mContext, RecordActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
        AppActivity.getActivityRef().startActivity(intent);
    }

    /**
     * While the service instance exists its live duration is used; after it is gone the last
     * stored length is returned.
     */
    public static int getRecordedVideoLength() {
        int secs = 0;
        MediaProjectionService instance = MediaProjectionService.sInstance;
        if(instance != null) {
            secs = instance.getRecordDurationInSec();
        } else {
            secs = MediaProjectionService.sLastRecordingLength;
        }
        return secs;
    }

    public static void clearVideoCache() {
        AppActivity.clearVideoCache();
    }

    public static void stopRecording()
    {
        Intent serviceIntent = new Intent(AppActivity.mContext, MediaProjectionService.class);
        AppActivity.mContext.stopService(serviceIntent);
    }

    public static void shareCachedRecordVideo(String text) {
        if ( !AppActivity.isCacheFileValid()) return;

        // The authority is the package name plus ".fileprovider" and must match a FileProvider
        // declared for the app, or getUriForFile throws.
        Uri cacheRecordUri = FileProvider.getUriForFile(AppActivity.mContext, AppActivity.mContext.getPackageName() + ".fileprovider", AppActivity.sCacheRecordFile);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");
        shareIntent.putExtra(Intent.EXTRA_STREAM, cacheRecordUri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // Lets the app chosen in the chooser read the content URI without broader storage access.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent shareChooser = Intent.createChooser(shareIntent, null);
        shareChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppActivity.mContext.startActivity(shareChooser);
    }

    public static void saveRecording() {
        if ( !AppActivity.isCacheFileValid()) return;

        Intent createIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        createIntent.addCategory(Intent.CATEGORY_OPENABLE);
        createIntent.setType("video/mp4");
        Calendar cal = Calendar.getInstance();
        Date currentLocalTime = cal.getTime();
        // The default locale formats the timestamp in the suggested file name.
        SimpleDateFormat date = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        String localTime = date.format(currentLocalTime);
        createIntent.putExtra(Intent.EXTRA_TITLE, "PianoTiels2Recording-" + localTime +".mp4");

        // The chosen location comes back through the activity's result handling under request code
        // REQUEST_SAVE_RECORD.
        AppActivity.getActivityRef().startActivityForResult(createIntent, AppActivity.REQUEST_SAVE_RECORD);
    }

    public static void saveCachedRecordVideoToExternal() {
        if ( !AppActivity.isCacheFileValid()) return;

        // Only sends an implicit broadcast with this action; the copy is done by whatever receiver
        // handles it.
        Intent cacheRecordIntent = new Intent("ACTION_RECORDING_FINISHED");
        NorvanexActivity.getContext().sendBroadcast(cacheRecordIntent);
    }

    public static void askMicPermission()
    {
        AppActivity.askMicPermissions();
    }

    /**
     * Implemented in native code; takes the results of the mic permission request and of the
     * recording start.
     */
    public static native void askMicPermissionRespond(boolean permissionGranted);
    public static native void startRecordingRespond(boolean success);
}
