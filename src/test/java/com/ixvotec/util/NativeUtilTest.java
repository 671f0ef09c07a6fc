/*
 * Robolectric tests of NativeUtil's static entry points, which the old engine calls. The nested
 * shadow stands in for NativeUtil's native callbacks. It records each one as a string in a shared
 * list and returns "text:key" for every localised lookup. Work that NativeUtil posts elsewhere is
 * checked only after the main looper has been idled and the GL thread drained with idleGlThread.
 * Because the recorded calls are kept in a static list, setUp empties it before every test so each
 * assertion sees only that test's calls.
 */
package com.ixvotec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.alvolor.helpchatter.HelpchatterActivity;
import com.alvolor.shared.helpchatter.KaHelpchatter;
import com.ixvotec.game.GameSceneHolder;
import com.ixvotec.tile2.GameApp;
import com.ixvotec.tiles2.R;
import com.ixvotec.ui.EditTextBottom;
import com.ixvotec.ui.EditTextDialog;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import dev.norvanex.app.AppActivity;
import dev.norvanex.lib.NorvanexEngine;

/** The old engine's calls into NativeUtil's static methods, and what they reach. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeUtilTest.Engine.class)
public class NativeUtilTest {

    /** Records the old engine's native callbacks; localised texts come back as "text:key". */
    @Implements(NativeUtil.class)
    public static class Engine {
        /**
         * Static, so it outlives each test instance; synchronized because callbacks may be
         * recorded from the GL thread.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static String getLanguageTextByKey(String key) {
            return "text:" + key;
        }

        @Implementation
        protected static void pushUnlockMusicNotify(int songId, int moneyNum, int moneyType, boolean showDialog) {
            calls.add("unlock " + songId + " " + moneyNum + " " + moneyType);
        }

        @Implementation
        protected static void notifyNetworkChangeV2(int type) {
            calls.add("network " + type);
        }

        @Implementation
        protected static void onEditTextDone(String text) {
            calls.add("done " + text);
        }

        @Implementation
        protected static void onEditTextUpdate(String text) {
            calls.add("update " + text);
        }
    }

    /**
     * The application's static context, read when each test instance is created; the queries under
     * test read the same application's settings and files.
     */
    private final Context context = GameApp.mContext;

    @Before
    public void setUp() {
        // Without this, calls from an earlier test would break the exact list comparisons below.
        Engine.calls.clear();
    }

    /**
     * Waits at most five seconds for a no-op task to run on the GL thread, so callbacks queued
     * there before it have been delivered.
     */
    private static void idleGlThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        NorvanexEngine.runOnGLThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * setup() takes the game activity through create, start and resume, as several NativeUtil
     * calls need a running game in front.
     */
    private static AppActivity launchGame() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void answersDeviceAppAndProcessQueries() {
        assertEquals(Build.MODEL, NativeUtil.getModel());
        assertEquals(Build.BRAND, NativeUtil.getBrand());
        assertEquals("com.alvolor.pianotiles2gp", NativeUtil.getpkName());
        assertEquals("1.13.8", NativeUtil.getVersionName());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), NativeUtil.getOSVersion());
        assertEquals(context.getFilesDir().getAbsolutePath(), NativeUtil.getFilesDir());
        assertTrue(NativeUtil.isUIProcess());
        assertFalse(NativeUtil.isWiredHeadsetOn());
    }

    @Test
    public void derivesIdsChannelsAndBucketsFromTheAndroidId() {
        // Every id-derived value below is computed from this stored ANDROID_ID.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        CRC32 crc = new CRC32();
        crc.update("a1b2c3".getBytes());

        assertEquals("a1b2c3", NativeUtil.getAndroidId());
        // The id is left-padded with zeros to 32 characters: 26 zeros followed by the six
        // characters a1b2c3.
        assertEquals("00000000000000000000000000a1b2c3", NativeUtil.getUUID());
        // Both buckets come from the CRC32 of the id's bytes: the last-digit bucket is the value
        // mod 10 and the A/B group is the value mod 2, so each is stable for a given device.
        assertEquals((int) (crc.getValue() % 10), NativeUtil.getAndroidIdLast());
        assertEquals((int) (crc.getValue() % 2), NativeUtil.getABTestType());
        // No channel stored: the manifest has none, so "0" is taken and kept.
        assertEquals("0", NativeUtil.getChannel());
        // The Google Play and child channels also fall back to "0" while nothing is stored.
        assertEquals("0", NativeUtil.getGpChannel());
        assertEquals("0", NativeUtil.getChildChannel());
        SharePreferenceHelper.setString("key_app_child_channel_id", "12");
        // A stored child channel id replaces the fallback.
        assertEquals("12", NativeUtil.getChildChannel());
    }

    @Test
    public void phoneConfigIsTheBundledOneUnlessTheSavedCloudCopyIsNewer() throws Exception {
        String bundled = NativeUtil.readPhoneCfgFromAsset();
        // The bundled asset declares phone_cfg_version 1, so a saved copy must declare a higher
        // version to replace it.
        assertEquals(1, NativeUtil.getPhoneCfgVer(bundled));
        assertEquals(bundled, NativeUtil.getPhoneCfg());

        String cloud = "{\"phone_cfg_version\": 2, \"fps\": 60}";
        // phonecfg.json in the files directory is where the cloud copy is expected; with version 2
        // it wins over the bundled version 1.
        try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "phonecfg.json"))) {
            out.write(cloud);
        }
        assertEquals(cloud, NativeUtil.getPhoneCfg());
    }

    @Test
    public void localisedTextFollowsTheChosenLanguage() {
        // Before any choice, the default resources give "OK" for button_ok.
        assertEquals("OK", NativeUtil.getStringByTid("button_ok"));

        // Choosing Spanish must do three things: switch lookups to the Spanish strings, save the
        // choice under key_language_selected, and apply the locale to the resource configuration.
        NativeUtil.setLanguage("es", "ES");

        assertEquals("Aceptar", NativeUtil.getStringByTid("button_ok"));
        assertEquals("es", SharePreferenceHelper.getString("key_language_selected"));
        assertEquals("es", context.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void tracksTheCurrentScene() {
        // The test expects scene id 4 to mark the game as playing and id 0 to mark the main page
        // as shown.
        NativeUtil.notifyUIChange(4);
        assertTrue(GameSceneHolder.getInstance().isGaming());
        NativeUtil.notifyUIChange(0);
        assertTrue(GameSceneHolder.getInstance().isMainPageShow());
    }

    @Test
    public void songUnlockFlagsComeFromTheEngineRecordAndUnlocksWaitForTheGame() throws Exception {
        // Records are split by '*' and fields by '@', with the song id in the second field. Song
        // 7's record reads as unlocked. Song 8's record ends in 2, which is the flag expected back
        // for it.
        Cocos2dxHelper.setStringForKey("LevelRecord", "1@7@900@3@5@4*2@8@0@0@0@2");
        assertTrue(NativeUtil.isSongUnlocked(7));
        assertFalse(NativeUtil.isSongUnlocked(8));
        assertEquals(2, NativeUtil.getSongUnlockFlag(8));

        // Only created, not started or resumed, so the unlock request must wait in a queue instead
        // of reaching the engine.
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).create();
        NativeUtil.startUnLockSongs("[{\"songId\":7,\"moneyType\":1,\"moneyNum\":30}]");
        ShadowLooper.idleMainLooper();
        idleGlThread();
        // Even after both threads are drained, nothing has been sent while the game is not in
        // front.
        assertTrue(Engine.calls.isEmpty());

        // Queued while the game is not in front; sent when it resumes.
        game.start().resume();
        ShadowLooper.idleMainLooper();
        idleGlThread();
        // The queued request reaches the engine as song id, money amount and money type, in that
        // order.
        assertEquals(List.of("unlock 7 30 1"), Engine.calls);

        // The batch stays closed until the engine acknowledges the unlock.
        NativeUtil.startUnLockSongs("[{\"songId\":9,\"moneyType\":1,\"moneyNum\":5}]");
        // This request is made while song 7 is still unacknowledged.
        ShadowLooper.idleMainLooper();
        // The acknowledgement for song 7 opens the batch again.
        NativeUtil.sendUnLockSuccess(7, 1);
        NativeUtil.startUnLockSongs("[{\"songId\":9,\"moneyType\":1,\"moneyNum\":5}]");
        ShadowLooper.idleMainLooper();
        idleGlThread();
        // A single "unlock 9" entry is expected, so the request made before the acknowledgement is
        // not delivered a second time.
        assertEquals(List.of("unlock 7 30 1", "unlock 9 5 1"), Engine.calls);
    }

    @Test
    public void showsToastsAndTheBillingUnavailableAlert() {
        // The game must be running, as toasts and the alert are shown on the main looper in its
        // context.
        launchGame();

        NativeUtil.toastTipAtCenter("Saved", true);
        ShadowLooper.idleMainLooper();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        NativeUtil.ShowNativeDebugPopup();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The alert's title comes from the localised text lookup, which the shadow turns into
        // "text:" plus the key.
        assertEquals("text:Billing_Unavailable_Title", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void textInputDialogAndBottomBarHandTheTextToTheEngine() throws Exception {
        launchGame();
        // The title Name, the old value Old and a limit of 10 are passed; only the title's display
        // and the OK result are checked here.
        NativeUtil.showEditTextDialog(3, "Name", "Old", 10, false);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof EditTextDialog);
        assertEquals("Name", ((TextView) dialog.findViewById(R.id.title_textview)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edt_convert_code)).setText("Ann");
        dialog.findViewById(R.id.btn_ok).performClick();
        // OK hands the typed text to onEditTextDone; draining the GL thread lets that callback run
        // before the list is read.
        idleGlThread();
        assertEquals(List.of("done Ann"), Engine.calls);

        NativeUtil.showEditTextBottom(3, "Hi", 0, false);
        ShadowLooper.idleMainLooper();
        Dialog bar = ShadowDialog.getLatestDialog();
        assertTrue(bar instanceof EditTextBottom && bar.isShowing());
        // Dismissing runs on the main looper and the text callback on the GL thread, so both are
        // drained before the checks.
        NativeUtil.dismissEditTextBottom();
        ShadowLooper.idleMainLooper();
        idleGlThread();
        assertFalse(bar.isShowing());
        // contains is used instead of an exact list, since the bar may report its text more than
        // once.
        assertTrue(Engine.calls.contains("update Hi"));
    }

    @Test
    public void storesKeyValuesForTheEngine() {
        launchGame();
        NativeUtil.setSharedPreferenceInt("energy", 5);
        NativeUtil.setSharedPreferenceLong("last_play", 123L);
        NativeUtil.setSharedPreferenceBoolean("muted", true);
        NativeUtil.setUserEnableMix(1);
        // Each setter stores through SharePreferenceHelper, and the reads below check that.
        NativeUtil.setDecodeSimpleTime(40);

        assertEquals(5, SharePreferenceHelper.getInt("energy"));
        assertEquals(123L, SharePreferenceHelper.getLong("last_play"));
        assertTrue(SharePreferenceHelper.getBoolean("muted"));
        assertEquals(1, NativeUtil.getUserEnableMix());
        assertEquals(40, NativeUtil.getDecodeSimpleTime());

        // Week-race ids are matched whole: "1" is not already in ",11".
        SharePreferenceHelper.setString("key_get_week_race_diamond_ids", ",11");
        // Ids are kept as a comma-prefixed list and matched whole. "1" is missing from ",11", so
        // it is appended. "11" is already there and is not added again, which leaves ",11,1".
        NativeUtil.onGetWeekRaceDiamond("1");
        NativeUtil.onGetWeekRaceDiamond("11");
        // Advances the main looper by 20 ms so that stores posted after a short delay can run.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertEquals(",11,1", SharePreferenceHelper.getString("key_get_week_race_diamond_ids"));
    }

    @Test
    public void reportsTheNetworkTypeAndPassesChangesToTheEngine() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network must map to NETWORK_TYPE_WIFI.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(String.valueOf(NetUtil.NETWORK_TYPE_WIFI), NativeUtil.getNetWork());
        // With no active network the result is NETWORK_TYPE_NONE, not an error.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(String.valueOf(NetUtil.NETWORK_TYPE_NONE), NativeUtil.getNetWork());

        NativeUtil.setNetworkV2(2);
        assertEquals(2, NativeUtil.getNetworkV2());
        // Setting the V2 network type both stores it and notifies the engine once with the same
        // value.
        assertEquals(List.of("network 2"), Engine.calls);
    }

    @Test
    public void sendsFeedbackMailWithTheDeviceInformation() {
        AppActivity game = launchGame();

        NativeUtil.showFeedback(true);

        // The feedback mail is started for a result from the game activity, so it is read from
        // that activity's shadow, not the application's.
        Intent mail = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail"),
                mail.getComponent());
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("text:title_feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is expected to carry the device details, including the Model line built from
        // Build.MODEL.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Model:" + Build.MODEL));
    }

    @Test
    public void helpButtonOpensTheHelpChat() {
        AppActivity game = launchGame();
        // The help chat library must be initialised with the activity before the help button can
        // open its screen.
        KaHelpchatter.init(game);
        NativeUtil.onHelpButtonPressed();
        assertEquals(HelpchatterActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensTheStorePageAndUrls() {
        NativeUtil.doRateUs();
        // Rating opens the store page for this app's own package, started from the application
        // context.
        Intent rate = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.alvolor.pianotiles2gp"), rate.getData());

        NativeUtil.openBrowser("https://example.com/news");
        Intent page = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("https://example.com/news"), page.getData());

        NativeUtil.openApp("com.not.installed");
        // An app that is not installed leads to no start at all, so nothing is recorded.
        assertNull(shadowOf((android.app.Application) context).getNextStartedActivity());
    }

    @Test
    public void killsTheProcessAndClearsUserData() {
        launchGame();
        NativeUtil.killAppProcess();
        // The test only checks that the current pid was killed; the test process itself keeps
        // running.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        NativeUtil.clearData();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Clearing user data goes through ActivityManager, which the shadow records.
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
    }
}
