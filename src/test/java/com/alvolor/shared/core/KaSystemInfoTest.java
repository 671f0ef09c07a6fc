/*
 * Sets up a Robolectric device with known values, namely a French-Canadian locale, 6 GB of memory,
 * one signing signature, music volume 7, a priority-only interruption filter and a 59.94 Hz
 * display, and checks that the KaSystemInfo getters report them in their own units.
 */
package com.alvolor.shared.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.AudioManager;

import dev.norvanex.lib.NorvanexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;


@RunWith(RobolectricTestRunner.class)
public class KaSystemInfoTest {

    /**
     * The fr-rCA qualifier sets the device locale, so the country code reads "CA" and the language
     * "fr".
     */
    @Test
    @Config(qualifiers = "fr-rCA")
    public void reportsDeviceAndAppInfo() {
        Activity activity = Robolectric.buildActivity(NorvanexActivity.class).setup().get();
        KaSystemInfo.setActivity(activity);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 6 × 1024³ bytes, which getDeviceMemoryMB must report as 6 × 1024 = 6144.
        memory.totalMem = 6L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Edits the package record the package manager hands out, so the signature set next is the
        // one getAppSignatureMD5 works from.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature("abcd")});
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Changing the interruption filter needs notification policy access, so the shadow grants
        // it first.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        // Reported below as 60, so the getter rounds the rate to a whole number.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRefreshRate(59.94f);

        assertEquals(6144, KaSystemInfo.getDeviceMemoryMB());
        assertEquals("e2fc714c4727ee9395f324cd2e7f331f", KaSystemInfo.getAppSignatureMD5());
        assertEquals("CA", KaSystemInfo.getDeviceCountryCode());
        assertEquals("fr", KaSystemInfo.getDeviceLanguageCode());
        // Package name and version values are not set by this test; they come from the app under
        // test.
        assertEquals("com.alvolor.pianotiles2gp", KaSystemInfo.getPackageName());
        assertEquals(481, KaSystemInfo.getVersionCode());
        assertEquals("1.13.8", KaSystemInfo.getVersionName());
        // A percentage of the stream's maximum with integer division: if the maximum were 15, 7 ×
        // 100 / 15 = 46.
        assertEquals(7 * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), KaSystemInfo.getVolume());
        assertTrue(KaSystemInfo.isDND());
        assertEquals(60, KaSystemInfo.getMaximumRefreshRate());
        assertEquals(false, KaSystemInfo.getIsTablet());
    }
}
