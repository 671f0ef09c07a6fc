/*
 * Checks that InstallMonitorReceiver, sent a package-added broadcast for a package among the
 * stored cards awaiting install while AppActivity is up, reports the install and the card's reward
 * to NativeUtil exactly once. The Engine shadow replaces NativeUtil's engine calls and appends
 * each one as a string to a single static list, which is cleared before every test and compared in
 * order by the assertions. Each test builds its state through homePageWithACardAwaitingItsInstall
 * and sends the explicit broadcast. It then polls with awaitEngine, because the calls arrive
 * asynchronously.
 */
package com.ixvotec.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.ixvotec.util.NativeUtil;
import com.ixvotec.util.preferences.AppRecommendPreferencesUtils;

import dev.norvanex.app.AppActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallMonitorReceiverTest.Engine.class)
public class InstallMonitorReceiverTest {
    /**
     * A copy-on-write list, so entries added from other threads can be read without locking while
     * awaitEngine polls its size.
     */
    static final List<String> engine = new CopyOnWriteArrayList<>();

    @Implements(NativeUtil.class)
    public static class Engine {
        @Implementation
        protected static void appInstallNotify(String packageName) {
            engine.add("installed " + packageName);
        }

        @Implementation
        protected static void addDiamonds(int type, int diamondCount) {
            engine.add("diamonds " + type + " " + diamondCount);
        }
    }

    @Before
    public void clearEngine() {
        // The list is static and outlives each test, so it is emptied before every one.
        engine.clear();
    }

    private static Application homePageWithACardAwaitingItsInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(AppActivity.class).setup();
        NativeUtil.notifyUIChange(0);
        // The cards awaiting install, as AppCardHelper stores them.
        AppRecommendPreferencesUtils.putString("card_install:", new JSONArray()
                .put(new JSONObject().put("card_id", 7).put("pkg", "com.example.game").put("scene_type", 1).put("reward_counts", 5))
                .toString());
        // Registers the package with the shadow package manager so the receiver finds it
        // installed, matching the stored card's pkg.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(info);
        return app;
    }

    private static void awaitEngine(int calls) throws InterruptedException {
        // Runs up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s in all,
        // and stops once the list holds at least calls entries. On timeout it returns quietly,
        // leaving the assertion to report what arrived.
        for (int i = 0; i < 500 && engine.size() < calls; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void sendInstallBroadcast(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"))
                .setClass(app, InstallMonitorReceiver.class));
    }

    @Test
    public void installingARecommendedAppOnTheHomePageTellsTheEngineAndAwardsTheCard() throws Exception {
        Application app = homePageWithACardAwaitingItsInstall();

        sendInstallBroadcast(app);
        awaitEngine(2);
        assertEquals(List.of("installed com.example.game", "diamonds 1016 5"), engine);
    }

    @Test
    public void anInstallSeenAgainOnTheReturnToTheHomePageAwardsTheCardOnce() throws Exception {
        Application app = homePageWithACardAwaitingItsInstall();

        sendInstallBroadcast(app);
        NativeUtil.notifyUIChange(0);
        // Waits for three calls although only two are expected, so the loop runs its full time and
        // would catch a second award triggered by the repeated UI change.
        awaitEngine(3);
        assertEquals(List.of("installed com.example.game", "diamonds 1016 5"), engine);
    }
}
