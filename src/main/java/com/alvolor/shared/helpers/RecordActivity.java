/*
 * Activity without UI of its own that asks for screen-capture consent as soon as it is created. A
 * granted result is passed to MediaProjectionService as a foreground-service start. The outcome,
 * grant or refusal, is reported through KaRecording, and the activity then finishes.
 */
package com.alvolor.shared.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alvolor.shared.recording.KaRecording;

public class RecordActivity extends Activity {
    private static String logTag = "Recording";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startRecord();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean startRecord = false;
        // 2004 must match the request code used in startRecord; any other code, or a refusal,
        // reports false.
        if (requestCode == 2004) {
            if (resultCode == RESULT_OK) {
                startRecord = true;
                Intent intent = new Intent(this, MediaProjectionService.class);
                intent.putExtra("code", resultCode);
                // The consent Intent is forwarded unchanged, and the service creates the single
                // MediaProjection it allows.
                intent.putExtra("data", data);
                ContextCompat.startForegroundService(this, intent);
            }
        }
        // Reported for every result, so the caller learns the outcome even when the user cancels.
        KaRecording.startRecordingRespond(startRecord);
        Log.d(logTag, "onActivityResult startRecord:" + startRecord + " code:" + requestCode);
        finish();
    }

    public void startRecord() {
        Log.d(logTag, "startRecord");
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent;
        // From API 34 this config limits the consent dialog to capturing the whole default
        // display, so the user cannot pick a single app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            MediaProjectionConfig config =
                    MediaProjectionConfig.createConfigForDefaultDisplay();
            intent = mediaProjectionManager.createScreenCaptureIntent(config);
        } else {
            intent = mediaProjectionManager.createScreenCaptureIntent();
        }
        startActivityForResult(intent, 2004);
    }
}
