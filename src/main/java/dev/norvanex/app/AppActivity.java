/*
 * Hosts the game engine's activity and links it to the shared service helpers. A static block
 * loads native code, and onCreate hands this activity to the helpers, reports how the app was
 * launched, routes the back button into the GL view and listens for a recording-finished
 * broadcast. Recording state sits in static fields so static helpers can reach it, and
 * onSaveInstanceState and onCreate carry it across re-creation. When a successful
 * REQUEST_SAVE_RECORD result brings a URI, onActivityResult copies the cached recording there.
 * Permission and other activity results go to the matching helper by request code.
 */
package dev.norvanex.app;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.shared.ads.KaAdsManager;
import com.alvolor.shared.analytics.KaPhoenix;
import com.alvolor.shared.analytics.KaTenjin;
import com.alvolor.shared.consent.KaConsentManager;
import com.alvolor.shared.core.KaSystemInfo;
import com.alvolor.shared.helpchatter.KaHelpchatter;
import com.alvolor.shared.nativeAlert.KaNativeAlert;
import com.alvolor.shared.notification.KaLocalNotification;
import com.alvolor.shared.recording.KaRecording;
import com.alvolor.shared.services.KaGooglePlayGame;
import com.alvolor.shared.share.KaImageShare;
import com.alvolor.shared.utils.KaNativePlatform;
import com.ixvotec.notification.NewNotificationManager;
import com.ixvotec.share.ShareHelper;
import com.ixvotec.util.NativeUtil;
import com.miterix.PhoenixLifecycleObserver;

import dev.norvanex.lib.NorvanexActivity;
import dev.norvanex.lib.NorvanexGLSurfaceView;
import dev.norvanex.lib.SharedLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.Objects;

public class AppActivity extends NorvanexActivity {

    static {
        // Runs once, when the class is first initialized, so it comes before onCreate or any
        // static helper here.
        SharedLoader.load();
    }
    /**
     * A weak reference keeps a destroyed activity from being held by this static field; it is set
     * in onCreate.
     */
    private static WeakReference activityRef;
    /**
     * The application context, stored statically because it outlives any single activity.
     */
    public static Context mContext;
    public static final int REQUEST_SAVE_RECORD = 2003;

    /**
     * Restored from its absolute path in onCreate after re-creation.
     */
    public static File sCacheRecordFile;
    /**
     * Last save location the user picked; copyCacheToUri clears it when the copy fails.
     */
    public static Uri sSaveFileUri;
    public static boolean sMicEnable = false;

    public static void askMicPermissions() {
        // Code 100 is the case that onRequestPermissionsResult forwards to KaRecording;
        // activityRef must already be set by onCreate.
        ActivityCompat.requestPermissions(((Activity) activityRef.get()), new String[] { Manifest.permission.RECORD_AUDIO }, 100);
    }

    public static void clearVideoCache() {
        if (sCacheRecordFile != null) {
            try {
                Log.d("AppActivity", "clearVideoCache");
                // The boolean result of delete is ignored, and sCacheRecordFile still points at
                // the path afterwards.
                sCacheRecordFile.delete();
            } catch (Exception e) {
                Log.d("AppActivity", "error" + e.getMessage());
            }
        }
    }

    public static Activity getActivityRef(){
        // Null before the first onCreate, or once the activity has been collected.
        return activityRef == null ? null : (Activity) activityRef.get();
    }

    // The cache file is valid when it can be opened for writing and contains a video track.
    public static boolean isCacheFileValid() {
        if (sCacheRecordFile != null && sCacheRecordFile.exists()) {
            try {
                // Opening with "rw" throws if the file can't be written; it is closed at once
                // because only the check matters.
                RandomAccessFile raf = new RandomAccessFile(sCacheRecordFile, "rw");
                raf.close();

                try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                    retriever.setDataSource(sCacheRecordFile.getAbsolutePath());
                    String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                    // extractMetadata gives null when the key is absent, so equals yields false; a
                    // file that setDataSource can't read throws and lands in the catch.
                    boolean isVideo = "yes".equals(hasVideo);
                    Log.d("AppActivity", "cacheFile isValid:" + isVideo);
                    return isVideo;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chooser of a score image returns whatever the user did; the engine is told it ended.
        if (requestCode == KaImageShare.REQUEST_SHARE_IMAGE) {
            KaImageShare.onShareFinished();
        }
        // Shares the older version's ShareHelper starts from the game activity report their result.
        ShareHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a null URI leaves sSaveFileUri unchanged and copies nothing.
        if (requestCode == REQUEST_SAVE_RECORD && resultCode == RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    // Stored before copying, so that copyCacheToUri can clear it if the copy
                    // fails.
                    sSaveFileUri = uri;
                    copyCacheToUri(uri);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WindowManager.LayoutParams attributes;

        this.setEnableVirtualButton(false);
        super.onCreate(savedInstanceState);

        // The application context, not the activity, goes into the static field, so the field does
        // not hold this activity.
        mContext = getApplicationContext();
        activityRef = new WeakReference(this);

        // Keys match those written in onSaveInstanceState; this restores the static state after
        // the process was killed.
        if(savedInstanceState != null) {
            String cachePath = savedInstanceState.getString("cache_record_file", null);
            if (cachePath != null) {
                sCacheRecordFile = new File(cachePath);
            }
            String fileUri = savedInstanceState.getString("save_file_uri", null);
            if (fileUri != null) {
                sSaveFileUri = Uri.parse(fileUri);
            }
            sMicEnable = savedInstanceState.getBoolean("mic_enable", false);
        }

        // An instance that is not the task root stops here, skipping the helper setup, back
        // handling and receiver registration.
        if(!isTaskRoot())return;

        // layoutInDisplayCutoutMode exists from API 28; SHORT_EDGES lets the window draw into
        // cutout areas on the short edges.
        if (Build.VERSION.SDK_INT >= 28) {
            attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }

        KaNativeAlert.setActivity(this);
        KaPhoenix.setActivity(this);
        PhoenixLifecycleObserver.register(getApplication());
        KaAdsManager.setActivity(this);
        KaNativePlatform.setActivity(this);
        KaGooglePlayGame.init(this);
        KaConsentManager.setActivity(this);
        KaSystemInfo.setActivity(this);
        
        Intent launchIntent = this.getIntent();
        // onNewIntent runs these two calls again for intents that reach a running activity.
        reportLaunchType(launchIntent);
        KaHelpchatter.handleLaunchIntent(launchIntent);

        // Being enabled, this callback takes over back handling, so Back sends the engine a key
        // down and up pair instead of finishing the activity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                NorvanexGLSurfaceView.getInstance().onKeyDown(KeyEvent.KEYCODE_BACK, null);
                NorvanexGLSurfaceView.getInstance().onKeyUp(KeyEvent.KEYCODE_BACK, null);
                hideVirtualButton();
            }
        };
        this.getOnBackPressedDispatcher().addCallback(this, callback);

        // Paired with unregisterReceiver in onDestroy.
        registerRecordingReceiver();
    }

    // A tap on a notification reaches a running activity through onNewIntent, so both report it.
    private static void reportLaunchType(Intent launchIntent) {
        // getExtras is null when the intent has no extras, in which case nothing is reported.
        Bundle launchIntentExtra = launchIntent.getExtras();

        if(launchIntentExtra!=null) {

            String appLaunchType = launchIntentExtra.getString("appLaunchType");

            // Objects.equals tolerates a missing appLaunchType; an intent carrying both markers
            // counts as a local notification because that check comes first.
            if(Objects.equals(appLaunchType, "local_notification")) {
                KaSystemInfo.handleNativeRecordLaunchType("local_notif");
            } else if (launchIntentExtra.containsKey("google.message_id")) {
                KaSystemInfo.handleNativeRecordLaunchType("remote_notif");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is still null when onCreate returned early for a non-root instance.
        if (recordingReceiver != null) {
            unregisterReceiver(recordingReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent){
        super.onNewIntent(intent);
        // Replacing the intent lets the Helpchatter.onResume call in onResume read the new one.
        setIntent(intent);
        reportLaunchType(intent);
        KaHelpchatter.handleLaunchIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Helpchatter.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 100 is the microphone request, 101 the notification request and 40010 the older engine's
        // notification request (NewNotificationManager). An empty grantResults, as on a cancelled
        // dialog, counts as denied.
        switch (requestCode) {
            case 100:
                // With an empty grantResults, the length check yields false before index 0 is
                // read.
                KaRecording.askMicPermissionRespond(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                break;
            case KaLocalNotification.REQUEST_CODE_NOTIFICATION_PERMISSION:
                KaLocalNotification.onRequestPermissionsResult(requestCode, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                // Runs after either answer, so the push preference follows the current permission.
                KaPhoenix.updatePushPreference();
                break;
            case NewNotificationManager.REQUEST_POST_NOTIFICATIONS:
                // The grant result is not passed on; the helper is called whatever the user chose.
                NativeUtil.onRequestPostNotificationResponse();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on each resume so the ads helper targets the current instance after
        // re-creation.
        KaAdsManager.setActivity(this);
        KaTenjin.connect();
        Helpchatter.onResume(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (sCacheRecordFile != null) {
            outState.putString("cache_record_file", sCacheRecordFile.getAbsolutePath());
        }
        if (sSaveFileUri != null) {
            outState.putString("save_file_uri", sSaveFileUri.toString());
        }
        // Always written, so on restore the default false only applies when no state was saved.
        outState.putBoolean("mic_enable", sMicEnable);
    }

    private void registerRecordingReceiver() {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        IntentFilter filter = new IntentFilter("ACTION_RECORDING_FINISHED");
        // An existing receiver object is reused rather than replaced.
        if(recordingReceiver == null) {
            recordingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("RecordActivity", "onReceive");
                    KaRecording.saveRecording();
                }
            };
        }
        ContextCompat.registerReceiver(this, recordingReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    // Copies the cached recording to the location the user picked.
    private void copyCacheToUri(Uri saveUri) {
        // Each missing input ends the copy silently, with no toast or cleanup.
        if (sCacheRecordFile == null) {
            return;
        }

        if (!sCacheRecordFile.exists()) {
            return;
        }

        if (saveUri == null) {
            return;
        }

        // Both streams close automatically; openOutputStream may return null, which ends the copy
        // without writing.
        try (
                InputStream in = new FileInputStream(sCacheRecordFile);
                OutputStream out = getContentResolver().openOutputStream(saveUri)
        ) {
            if (out == null) {
                return;
            }

            // Copies in 8 KiB chunks: a 20,000-byte file is read as 8192, 8192 and 3616 bytes,
            // then read returns -1.
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                // Deletes the partly written document at the chosen location; if that fails too,
                // the error is only logged.
                DocumentsContract.deleteDocument(getContentResolver(), saveUri);
            } catch (Exception deleteError) {
                Log.d("AppActivity", "error" + deleteError.getMessage());
            }
            // Clears the stored location only when it is the one that just failed.
            if (saveUri.equals(sSaveFileUri)) {
                sSaveFileUri = null;
            }
            Toast.makeText(this, "Could not save the recording.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Null until registerRecordingReceiver creates it, which is also the test onDestroy uses.
     */
    private BroadcastReceiver recordingReceiver = null;
}
