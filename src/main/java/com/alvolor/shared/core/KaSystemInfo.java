/*
 * Static queries that report device, app and environment facts to callers: memory,
 * signing-certificate digest, locale, display refresh rate, package and version, audio volume and
 * do-not-disturb state. Most methods return an empty string, 0 or false instead of failing when no
 * context is available. Most look up the engine's current Context on each call. The volume, mute
 * and DND checks instead use an Activity held weakly after setActivity, so they return defaults
 * until setActivity has run and once that Activity is collected. The flight country code is stored
 * as given and handed back unchanged, and a native hook receives the launch type.
 */
package com.alvolor.shared.core;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.alvolor.pianotiles2gp.R;
import com.alvolor.shared.helpers.AudioDeviceInfoHelper;
import com.alvolor.shared.helpers.OpenGLESHelper;
import com.alvolor.shared.utils.RamHelper;

import dev.norvanex.lib.NorvanexActivity;
import dev.norvanex.lib.NorvanexEngine;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

public class KaSystemInfo {
  /**
   * Weak, so holding the Activity here does not keep it alive after it is destroyed; it starts
   * empty, so get() returns null until setActivity runs.
   */
  private static WeakReference activityRef = new WeakReference(null);
  /**
   * Stays empty until setFlightCountryCode runs; whatever is passed, null included, is stored
   * without checks.
   */
  private static String flightCountryCode = "";

  /**
   * Implemented in native code; calling it before the native library is loaded throws
   * UnsatisfiedLinkError.
   */
  public static native void handleNativeRecordLaunchType(String launchType);

  /**
   * Total proportional set size of this process summed over all memory categories; for example
   * 204800 means 200 MB.
   */
  public static int getAppMemoryUsageKB() {
    final Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
    Debug.getMemoryInfo(memInfo);
    return memInfo.getTotalPss(); // Returns memory usage in kilobytes (KB)
  }

  /**
   * Hashes the first signer with MD5 and returns 32 lowercase hex characters. A missing context,
   * missing signing info, no signers, an unknown package or an unavailable MD5 all yield an empty
   * string.
   */
  public static String getAppSignatureMD5() {
    final Context context = NorvanexActivity.getContext();
    if (context == null) {
      return "";
    }
    try {
      final PackageManager packageManager = context.getPackageManager();
      final String packageName = context.getPackageName();

      final Signature[] signatures;

      // signingInfo exists from API 28; older releases only expose the deprecated signatures
      // array.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        final PackageInfo packageInfo =
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);

        if (packageInfo.signingInfo == null) {
          return "";
        }

        signatures = packageInfo.signingInfo.getApkContentsSigners();
      } else {
        final PackageInfo packageInfo =
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

        signatures = packageInfo.signatures;
      }

      if (signatures == null || signatures.length == 0) {
        return "";
      }

      // toCharsString is the hex text of the certificate bytes, and that text, not the raw bytes,
      // is what gets hashed, so the digest differs from an MD5 of the certificate itself.
      final String signature = signatures[0].toCharsString();

      final byte[] digest = MessageDigest.getInstance("MD5").digest(signature.getBytes());

      final Formatter formatter = new Formatter();
      // %02x pads each byte to two digits and prints a negative byte such as -1 as ff, because
      // Formatter treats a byte argument as unsigned for %x.
      for (byte b : digest) {
        formatter.format("%02x", b);
      }
      final String md5 = formatter.toString();

      formatter.close();

      return md5;
    } catch (final PackageManager.NameNotFoundException exception) {
      exception.getMessage();
    } catch (final NoSuchAlgorithmException exception) {
      exception.getMessage();
    }

    return "";
  }

  public static String getAudioDeviceType() {
    return AudioDeviceInfoHelper.getAudioDeviceType();
  }

  public static String getDeviceCountryCode() {
    final Context context = NorvanexActivity.getContext();
    if (context == null) {
      Log.d("KaSystemInfo", "getDeviceCountryCode: context is null.");
      return "";
    }

    // Uses the first locale in the user's preference list; getLocales needs API 24.
    final var configuration = context.getResources().getConfiguration();
    final var locale = configuration.getLocales().get(0);

    // Empty when the locale carries no region.
    return locale.getCountry();
  }

  public static String getDeviceLanguageCode() {
    final Context context = NorvanexActivity.getContext();
    if (context == null) {
      Log.d("KaSystemInfo", "getDeviceLanguageCode: context is null.");
      return "";
    }

    final var configuration = context.getResources().getConfiguration();
    final var locale = configuration.getLocales().get(0);

    // Empty when the locale carries no language.
    return locale.getLanguage();
  }

  public static int getDeviceMemoryMB() {
    final Context context = NorvanexActivity.getContext();
    if (context == null) {
      Log.d("KaSystemInfo", "getDeviceMemoryMB: context is null.");
      return 0;
    }

    final long totalRAMInBytes = RamHelper.getTotalRAM(context);
    if (totalRAMInBytes <= 0) {
      Log.d("KaSystemInfo", "getDeviceMemoryMB: unknown RAM.");
      return 0;
    }

    // Integer division truncates: 6,000,000,000 bytes / 1,048,576 gives 5722 MB.
    final long totalRAMInMegabytes = totalRAMInBytes / (1024 * 1024);
    // Only a total above about 2 PiB exceeds int range; the clamp keeps the cast from wrapping to
    // a negative value.
    if (totalRAMInMegabytes > Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    }

    return (int) totalRAMInMegabytes;
  }

  public static String getDeviceModel() {
    return android.os.Build.MODEL;
  }

  public static String getFlightCountryCode() {
    return flightCountryCode;
  }

  public static boolean getIsTablet() {
    final Context context = NorvanexActivity.getContext();
    if (context == null) {
      return false;
    }

    // Comes from a boolean resource, so the answer depends on which resource qualifier matched the
    // current configuration, not on a runtime size check.
    return context.getResources().getBoolean(R.bool.isTablet);
  }

  /**
   * Reports the refresh rate of the display's current mode, rounded (a 59.94 Hz mode gives 60),
   * not the highest rate the display supports; a missing context, window manager, display or mode
   * gives 0.
   */
  public static int getMaximumRefreshRate() {
    final Context context = NorvanexActivity.getContext();
    if (context == null) {
      Log.d("KaSystemInfo", "getMaximumRefreshRate: context is null.");
      return 0;
    }

    final WindowManager windowManager =
        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    if (windowManager != null) {
      Display display = windowManager.getDefaultDisplay();
      if (display == null) {
        return 0;
      }

      float maxRefreshRate = 0;

      Display.Mode mode = display.getMode();
      if (mode != null) {
        maxRefreshRate = mode.getRefreshRate();
        Log.d(
            "KaSystemInfo",
            "[KaSystemInfo] Current display Info: "
                + mode.getPhysicalWidth()
                + "x"
                + mode.getPhysicalHeight()
                + " @ "
                + maxRefreshRate
                + "Hz");
      }

      return Math.round(maxRefreshRate);
    }

    return 0;
  }

  /**
   * Prefers the engine's package name and falls back to the Context's. Null and empty both count
   * as missing, so the result is never null.
   */
  public static String getPackageName() {
    final String norvanexPackageName = NorvanexEngine.getPackageName();
    if (norvanexPackageName != null && !norvanexPackageName.isEmpty()) {
      return norvanexPackageName;
    }

    final Context context = NorvanexActivity.getContext();
    if (context != null) {
      final String contextPackageName = context.getPackageName();
      if (contextPackageName != null && !contextPackageName.isEmpty()) {
        return contextPackageName;
      }
    }

    Log.d("KaSystemInfo", "getPackageName: package name unavailable.");

    return "";
  }

  public static int getSystemVersion() {
    return Build.VERSION.SDK_INT;
  }

  /**
   * A missing context gives 0, but an unknown package throws a RuntimeException wrapping
   * NameNotFoundException.
   */
  public static int getVersionCode() {
    final Context context = NorvanexActivity.getContext();
    if (context == null) {
      Log.d("KaSystemInfo", "getVersionCode: context is null.");
      return 0;
    }

    try {
      final PackageManager packageManager = context.getPackageManager();
      final String packageName = context.getPackageName();
      final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

      return packageInfo.versionCode;
    } catch (final PackageManager.NameNotFoundException exception) {
      throw new RuntimeException(exception);
    }
  }

  public static String getVersionName() {
    final Context context = NorvanexActivity.getContext();
    if (context == null) {
      Log.d("KaSystemInfo", "getVersionName: context is null.");
      return "";
    }

    try {
      final PackageManager packageManager = context.getPackageManager();
      final String packageName = context.getPackageName();
      final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

      // versionName is whatever the manifest declares and may be null when none is set.
      return packageInfo.versionName;
    } catch (final PackageManager.NameNotFoundException exception) {
      throw new RuntimeException(exception);
    }
  }

  public static int getVolume() {
    final Activity activity = (Activity) activityRef.get();
    if (activity == null) {
      return 0;
    }

    final AudioManager audioManager =
        (AudioManager) activity.getSystemService(activity.AUDIO_SERVICE);
    final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    final int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    // Music-stream volume as a truncated percentage: current 7 of max 15 gives 7*100/15 = 46.
    final int rate = curVolume * 100 / maxVolume;

    return rate;
  }

  public static boolean isDND() {
    final Activity activity = (Activity) activityRef.get();
    if (activity == null) {
      return false;
    }

    final NotificationManager notificationManager =
        (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    int ringerMode = notificationManager.getCurrentInterruptionFilter();

    // Any filter other than ALL or UNKNOWN (priority only, alarms only, none) counts as
    // do-not-disturb.
    if (ringerMode == NotificationManager.INTERRUPTION_FILTER_ALL
        || ringerMode == NotificationManager.INTERRUPTION_FILTER_UNKNOWN)
      return false;
    return true;
  }

  public static boolean isMuted() {
    final Activity activity = (Activity) activityRef.get();
    if (activity == null) {
      return false;
    }

    final AudioManager audioManager =
        (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    // Only silent mode counts; vibrate mode returns false, and the music stream level is not
    // consulted.
    return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
  }

  public static boolean isOpenGLESVersionLow() {
    // The OpenGL ES helper is initialized lazily on the first query.
    if (!OpenGLESHelper.isInit) {
      OpenGLESHelper.initialize();
    }
    return OpenGLESHelper.isOpenGLESVersionLow();
  }

  public static void setActivity(Activity activity) {
    // Replaces the held reference on each call; passing null makes the audio queries return their
    // defaults.
    activityRef = new WeakReference(activity);
  }

  public static void setFlightCountryCode(String flightCountryCode) {
    KaSystemInfo.flightCountryCode = flightCountryCode;
  }
}
