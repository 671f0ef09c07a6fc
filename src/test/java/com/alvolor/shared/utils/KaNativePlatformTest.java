/*
 * Exercises KaNativePlatform under Robolectric against a real Activity: package lookup through the
 * shadow package manager, the store rating intent, and the in-app rating flow, whose native result
 * callback the Engine shadow replaces so the outcome can be recorded. setUp must run before each
 * test because KaNativePlatform works through the activity handed to setActivity.
 */
package com.alvolor.shared.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KaNativePlatformTest.Engine.class)
public class KaNativePlatformTest {

    @Implements(KaNativePlatform.class)
    public static class Engine {
        /**
         * Each entry is the isFailed flag of one delivered result, in arrival order.
         */
        static final List<Boolean> reviewResults = new ArrayList<>();

        @Implementation
        protected static void nativeOnInAppReviewResult(boolean isFailed) {
            reviewResults.add(isFailed);
        }
    }

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KaNativePlatform.setActivity(activity);
    }

    @Test
    public void checksInstalledPackages() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // Installing on the shadow package manager makes the package visible to lookups through
        // this activity. "com.example.missing" is never installed, so it must come back false.
        shadowOf(activity.getPackageManager()).installPackage(other);

        assertTrue(KaNativePlatform.checkPackageExist("com.example.other"));
        assertFalse(KaNativePlatform.checkPackageExist("com.example.missing"));
    }

    @Test
    public void opensStoreRatingPage() {
        KaNativePlatform.doRateMe();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.alvolor.pianotiles2gp", started.getDataString());
    }

    @Test
    public void reportsInAppReviewFailureWithoutPlayStore() throws InterruptedException {
        KaNativePlatform.doInAppReview();
        // Polls up to 50 times at 100 ms, about 5 s in all, and stops early once a result is
        // recorded. Each round idles the main looper so that callbacks posted there can run.
        for (int i = 0; i < 50 && Engine.reviewResults.isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        // With no store services under Robolectric, the flow is expected to report failure exactly
        // once, which records a single true.
        assertEquals(List.of(true), Engine.reviewResults);
    }
}
