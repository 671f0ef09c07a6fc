/*
 * Reads and writes a few SharePreferenceHelper values: the channel id, cached after its first
 * lookup, and two report flags. needReport defaults to true and hasReportChannel to false, so a
 * fresh install reads "needs a report, none sent yet".
 */
package com.ixvotec.system;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ixvotec.util.SharePreferenceHelper;

/**
 * The distribution channel id: the one stored under key_channel_id, else the manifest's int
 * meta-data "channel" (0 when absent), stored on first read. Also keeps the channel-report flags.
 */
public class ChannelInfoUtils {
    public static String getChannelId(Context context) {
        String channel = SharePreferenceHelper.getString(SharePreferenceHelper.KEY_CHANNEL_ID, "");
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        // This stays 0 when the meta-data is missing or is not an int, since Bundle.getInt returns
        // 0 in both cases.
        int metaChannel = 0;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                metaChannel = info.metaData.getInt("channel");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the id falls through as "0" and is stored like any
            // other value.
            e.printStackTrace();
        }
        channel = String.valueOf(metaChannel);
        // The id is stored even when it is "0", which is non-empty. From then on the first branch
        // returns it and the manifest is not read again.
        SharePreferenceHelper.setString(SharePreferenceHelper.KEY_CHANNEL_ID, channel);
        return channel;
    }

    public static boolean needReport() {
        return SharePreferenceHelper.getBoolean(SharePreferenceHelper.KEY_NEED_REPORT_CHANNEL, true);
    }

    public static void setNeedReport(boolean need) {
        SharePreferenceHelper.setBoolean(SharePreferenceHelper.KEY_NEED_REPORT_CHANNEL, need);
    }

    public static boolean hasReportChannel() {
        return SharePreferenceHelper.getBoolean(SharePreferenceHelper.KEY_HAS_REPORT_CHANNEL, false);
    }

    public static void setHasReportChannel(boolean has) {
        SharePreferenceHelper.setBoolean(SharePreferenceHelper.KEY_HAS_REPORT_CHANNEL, has);
    }
}
