/*
 * Foreground service that records the screen, plus internal or microphone audio, into an mp4
 * through a muxer wrapper, once it is started with the user's screen-capture consent result.
 * onStartCommand puts the service into the foreground with the media-projection type before it
 * creates the MediaProjection, since recent releases require a running foreground service of that
 * type for capture. While recording, it follows every activity of the application: it pauses the
 * muxer when one pauses and resumes it on resume unless an ad is playing. The muxer is stopped
 * when the projection ends or the service is destroyed. Static fields expose the live instance and
 * the length of the last finished recording.
 */
package com.alvolor.shared.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.alvolor.shared.ads.KaAdsManager;
import com.alvolor.shared.helpers.mediaEncoder.MediaAudioEncoder;
import com.alvolor.shared.helpers.mediaEncoder.MediaEncoder;
import com.alvolor.shared.helpers.mediaEncoder.MediaMuxerWrapper;
import com.alvolor.shared.helpers.mediaEncoder.MediaScreenEncoder;

import dev.norvanex.app.AppActivity;
import dev.norvanex.lib.NorvanexActivity;

import java.io.IOException;

public class MediaProjectionService extends Service
    implements Application.ActivityLifecycleCallbacks {
  /**
   * Reset to 0 in onCreate and set to the muxer's duration in onDestroy, so it holds the last
   * recording's length only after the service has stopped.
   */
  public static int sLastRecordingLength = 0;
  /**
   * Non-null only between onCreate and onDestroy.
   */
  public static MediaProjectionService sInstance = null;
  private static String logTag = "TestRecordActivity";
  private MediaMuxerWrapper muxer;
  /**
   * Created lazily in startMixRecord with empty callbacks, so encoder prepare and stop events are
   * not acted on.
   */
  private MediaEncoder.MediaEncoderListener encoderListener = null;

  /**
   * Static bridge the projection callback uses to reach the private stopRecording.
   */
  static void stopRecordingOf(MediaProjectionService service) {
    service.stopRecording();
  }

  static String getLogTag() {
    return logTag;
  }

  private Notification createNotification() {
    // Channels need API 26; creating a channel again with the same id does not add a duplicate, so
    // repeated starts reuse it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final String CHANNEL_ID = "record";
      final NotificationChannel channel =
          new NotificationChannel(
              CHANNEL_ID, "Screen Recording", NotificationManager.IMPORTANCE_LOW);
      getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    return new NotificationCompat.Builder(this, "record")
        .setContentTitle("Recording Screen")
        .setSmallIcon(android.R.drawable.presence_video_online)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build();
  }

  /**
   * A paused muxer is resumed before it is stopped. The muxer reference is kept, so
   * getRecordDurationInSec still reads it afterwards.
   */
  private void stopRecording() {
    if (muxer != null) {
      if (muxer.isPaused()) {
        muxer.resumeRecording();
      }
      muxer.stopRecording();
    }
  }

  public int getRecordDurationInSec() {
    if (muxer != null) {
      return muxer.getRecordDurationInSec();
    }

    return 0;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}

  @Override
  public void onActivityStarted(@NonNull Activity activity) {}

  /**
   * Fires for every activity of the app, so moving between the app's own activities also pauses
   * and resumes the recording.
   */
  @Override
  public void onActivityPaused(@NonNull Activity activity) {
    if (muxer != null) {
      Log.d(logTag, "muxer pause");
      muxer.pauseRecording();
    }
  }

  @Override
  public void onActivityResumed(@NonNull Activity activity) {
    if (muxer != null) {
      // Keeps the recording paused while an ad is reported as playing, even though an activity has
      // resumed.
      if (KaAdsManager.isPlayingAd()) {
        muxer.pauseRecording();
      } else {
        muxer.resumeRecording();
      }
    }
  }

  @Override
  public void onActivityStopped(@NonNull Activity activity) {}

  @Override
  public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

  @Override
  public void onActivityDestroyed(@NonNull Activity activity) {}

  @Override
  public void onCreate() {
    super.onCreate();

    // This registration drives the pause and resume hooks; onDestroy undoes it.
    getApplication().registerActivityLifecycleCallbacks(this);
    sLastRecordingLength = 0;
    sInstance = this;
  }

  @Override
  public void onDestroy() {
    sInstance = null;
    // Read before stopRecording below, from the still-running muxer; 0 if no recording was
    // started.
    sLastRecordingLength = getRecordDurationInSec();

    getApplication().unregisterActivityLifecycleCallbacks(this);
    Log.d(logTag, "onDestroy");
    stopRecording();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The microphone type is claimed only when mic recording is enabled, because a foreground
    // service may only declare types it is permitted to use.
    int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
    if (AppActivity.sMicEnable) {
      serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    }

    // The startForeground overload that takes a service type exists from API 29.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      startForeground(1, createNotification(), serviceType);
    else startForeground(1, createNotification());
    // RecordActivity writes the consent result code under "code" and the consent Intent under
    // "data". Without data nothing records, but the service stays in the foreground.
    int resultCode = intent.getIntExtra("code", -1);
    Intent data = intent.getParcelableExtra("data");
    if (data != null) {
      startMixRecord(resultCode, data);
    }

    Log.d(logTag, "onStartCommand serviceType:" + serviceType + "micEnasble:" + AppActivity.sMicEnable);
    // Not sticky: after the process is killed, the system does not recreate the service with a
    // null intent.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);

    // Swiping the app away stops this service, clears cached video, then kills the whole process.
    stopService(new Intent(this, MediaProjectionService.class));
    AppActivity.clearVideoCache();

    Process.killProcess(Process.myPid());
  }

  /**
   * Builds the capture pipeline in order: projection, screen encoder, optional audio encoder, then
   * prepare and start on the muxer. The encoder objects receive the muxer and are not stored here,
   * so the muxer is the only handle this class keeps.
   */
  public void startMixRecord(int resultCode, Intent data) {
    Log.d(logTag, "start Mix record");
    MediaProjectionManager mediaProjectionManager =
        (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
    if (encoderListener == null) {
      encoderListener =
          new MediaEncoder.MediaEncoderListener() {
            @Override
            public void onPrepared(MediaEncoder encoder) {}

            @Override
            public void onStopped(MediaEncoder encoder) {}
          };
    }
    // getMediaProjection returns null when the consent result is not valid, and then nothing is
    // recorded.
    if (mediaProjection != null) {
      // Registered before the screen encoder is built, since recent releases require a callback
      // before a virtual display is created. It runs on the main thread and stops the muxer when
      // the capture is ended.
      mediaProjection.registerCallback(
          new android.media.projection.MediaProjection.Callback() {
            @Override
            public void onStop() {
              MediaProjectionService.stopRecordingOf(MediaProjectionService.this);
              super.onStop();
              Log.d(MediaProjectionService.getLogTag(), "MediaProjection On Stop");
            }
          },
          new Handler(Looper.getMainLooper()));

      try {
        Log.d(logTag, "start Mix record try" + " mic:" + AppActivity.sMicEnable);
        muxer = new MediaMuxerWrapper(NorvanexActivity.getContext(), ".mp4");

        // Fallback size, used only when the window manager or display is unavailable.
        int width = 480;
        int height = 854;
        int dpi = 240;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
          android.view.Display display = windowManager.getDefaultDisplay();
          if (display != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            width = metrics.widthPixels;
            // Odd dimensions are rounded down to even, because video encoders commonly reject odd
            // sizes: 1081x2340 becomes 1080x2340.
            if ((width % 2) != 0) width--;
            height = metrics.heightPixels;
            if ((height % 2) != 0) height--;
            dpi = metrics.densityDpi;
          }
        }
        Log.d(logTag, "screen capture size=" + width + "x" + height + " dpi=" + dpi);
        new MediaScreenEncoder(
            muxer, encoderListener, mediaProjection, width, height, dpi, 0, 60);
        // On API 29/30 the audio encoder is only created when RECORD_AUDIO is granted
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
            || Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {

          if (ContextCompat.checkSelfPermission(
                  AppActivity.mContext, Manifest.permission.RECORD_AUDIO)
              == PackageManager.PERMISSION_GRANTED) {
            new MediaAudioEncoder(
                muxer, encoderListener, mediaProjection, AppActivity.sMicEnable);
          }
        } else {
          // On other releases the audio encoder is created without a permission check here.
          new MediaAudioEncoder(muxer, encoderListener, mediaProjection, AppActivity.sMicEnable);
        }

        // All encoders are prepared through the muxer before recording starts.
        muxer.prepare();
        muxer.startRecording();
      } catch (IOException e) {
        // Nothing records: the half-built muxer is dropped and the capture and service end.
        Log.e(logTag, "start Mix record failed", e);
        muxer = null;
        mediaProjection.stop();
        stopSelf();
      }
    }
  }
}
