/*
 * Guides the user to grant storage permission for saving photos. On the first need,
 * checkAndRequest launches PermissionDescriptionActivity. Once requestStoragePermission has shown
 * the system prompt, markPermissionAsked stores a flag under getPrefKey's key. From then on
 * checkAndRequest shows a dialog leading to the app settings. Every activity start goes through
 * the logging wrappers at the end.
 */
package com.alvolor.helpchatter;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alvolor.helpchatter.permission.PermissionDescriptionActivity;
import com.safedk.android.utils.Logger;

import java.util.Objects;

public class PermissionHelper {

    /**
     * Falls back to the general application list when no activity handles the app details screen.
     * NEW_TASK is needed because the context here need not be an Activity.
     */
    public static void openAppSettings() {
        Context context = Helpchatter.getContext();
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityLogged(context, intent);
        } catch (ActivityNotFoundException ignored) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityLogged(context, intent);
        }
    }

    public static void showStorageErrorDialog() {
        Context context = Helpchatter.getContext();
        // If this context is not an Activity, HelpAlertDialog.show takes its early-return path, so
        // the dialog is not made cancelable by outside touches.
        HelpAlertDialog helpAlertDialog = new HelpAlertDialog(context);
        helpAlertDialog.setTitle(R.string.hc_error_text);
        helpAlertDialog.setMessageResource(R.string.hc_activity_no_storage_available);
        helpAlertDialog.setPositiveButtonResource(R.string.hc_button_ok, (dialogInterface, i) -> helpAlertDialog.dismiss());
        helpAlertDialog.show();
    }

    public static void requestStoragePermission(Activity activity, HcEnum.PermissionType permissionType) {
        String[] manifestPermissions = getManifestPermissions(permissionType);
        switch (permissionType) {
            case SAVE_PHOTO:
                // Only SAVE_PHOTO is requested, with code 113; other types do nothing. Once asked,
                // checkAndRequest sends the user to the settings instead.
                ActivityCompat.requestPermissions(activity, manifestPermissions, 113);
                markPermissionAsked(permissionType);
                break;
        }
    }

    public static void checkAndRequest(Activity activity, HcEnum.PermissionType permissionType, int requestCode) {
        if (hasPermission(activity, permissionType)) {
            return;
        }
        // The flag is true once the system prompt has been shown, so later requests send the user
        // to settings rather than asking again.
        if (PrefsStore.getBoolean(getPrefKey(permissionType), false)) {
            HelpAlertDialog helpAlertDialog = new HelpAlertDialog(activity);
            helpAlertDialog.setTitle(R.string.hc_permission_notification_title);
            helpAlertDialog.setMessageResource(R.string.hc_permission_notification_message);
            helpAlertDialog.setPositiveButtonResource(R.string.hc_permission_notification_button_accept, (dialogInterface, i) -> {
                openAppSettings();
                helpAlertDialog.dismiss();
            });
            helpAlertDialog.setNegativeButtonResource(R.string.hc_permission_notification_button_cancel, null);
            helpAlertDialog.show();
        } else {
            Intent intent = new Intent(activity, PermissionDescriptionActivity.class);
            // The type travels in a static field rather than the intent, so it must be set before
            // the launch.
            PermissionDescriptionActivity.permissionType = permissionType;
            startActivityForResultLogged(activity, intent, requestCode);
        }
    }

    public static String[] getManifestPermissions(HcEnum.PermissionType permissionType) {
        Objects.requireNonNull(permissionType);
        switch (permissionType) {
            case SAVE_PHOTO:
                return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        // Any type other than SAVE_PHOTO maps to an empty array.
        return new String[0];
    }

    public static void markPermissionAsked(HcEnum.PermissionType permissionType) {
        PrefsStore.putBoolean(getPrefKey(permissionType), true);
        PrefsStore.commit();
    }

    public static boolean hasPermission(Context context, HcEnum.PermissionType type) {
        String[] manifestPermissions = getManifestPermissions(type);
        // Indexes element 0, so it only works for types that map to at least one permission.
        return ContextCompat.checkSelfPermission(context, manifestPermissions[0]) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getPrefKey(HcEnum.PermissionType permissionType) {
        // On Android 13 and later every type shares one key; below that, SAVE_PHOTO gets its own
        // write-storage key.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Objects.requireNonNull(permissionType);
            switch (permissionType) {
                case SAVE_PHOTO:
                    return "HelpchatterWriteStoragePermissionFirstAsk";
            }
        }
        return "HelpchatterStoragePermissionFirstAsk";
    }

    public static void startActivityForResultLogged(Activity activity, Intent intent, int requestCode) {
        // The log line is written even when the intent is null and nothing is started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
