/*
 * Drives the share screens that NativeUtil calls open from the running AppActivity. Each test
 * builds the started screen from its intent, presses share and acts as the user picking an app in
 * the chooser. It then checks the shared intent and the results the Engine shadow records. The
 * shadow answers every language lookup with "text:" plus the key, so expected strings name the
 * keys used. A local ShareServer, whose URL goes into HttpUtil.sShareHostUrl, stores data posted
 * per share UUID, and the tests poll it. Engine calls and the server are reset for each test, and
 * AppActivity is built fresh after both.
 */
package com.ixvotec.tile2.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ixvotec.share.ShareCommons;
import com.ixvotec.tiles2.R;
import com.ixvotec.util.HttpUtil;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.util.concurrent.BackgroundThread;

import localserver.ShareServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import dev.norvanex.app.AppActivity;
import dev.norvanex.lib.NorvanexEngine;

/** The share screens as the old engine opens them: each shares to the app the user picks and the engine gets the result. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareScreensTest.Engine.class)
public class ShareScreensTest {

    /** The old engine's side: texts come back as "text:key"; share results and closes are recorded. */
    @Implements(NativeUtil.class)
    public static class Engine {
        /**
         * Synchronized because share results may be recorded on the engine's GL thread while the
         * test thread reads or clears the list.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static String getLanguageTextByKey(String key) {
            // Echoing the key lets assertions such as "text:share_msg" show which text a screen
            // asked for.
            return "text:" + key;
        }

        @Implementation
        protected static String getSongName() {
            return "Canon";
        }

        @Implementation
        protected static void shareCallback(int shareType, int resultCode) {
            calls.add("share " + shareType + " " + resultCode);
        }

        @Implementation
        protected static void onShareH5ViewClosed() {
            calls.add("closed");
        }
    }

    private final ShareServer server = new ShareServer();
    private AppActivity game;

    @Before
    public void setUp() throws Exception {
        // The screens spin their CD without end: frames run only when a test moves the clock.
        ShadowChoreographer.setPaused(true);
        // The screens share once per 800 ms counted from the clock's 0; what ran before this
        // test may leave Robolectric's clock below that, so the test sets it past.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // FileProvider keeps its roots from an earlier test, whose app folders are gone.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Engine.calls.clear();
        // Set before AppActivity is built, so the screens post to the local server.
        HttpUtil.sShareHostUrl = server.start();
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(Supplier<Boolean> condition) throws InterruptedException {
        // Checks up to 100 times, 50 ms apart (about 5 s), then makes one final check that fails
        // the test if the condition still does not hold.
        for (int i = 0; i < 100 && !condition.get(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.get());
    }

    private static List<String> engineCalls() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A countdown queued on the GL thread waits behind calls queued there earlier. Waiting for
        // it, up to 5 s, lets pending shareCallback and close calls land before the list is
        // returned.
        NorvanexEngine.runOnGLThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return Engine.calls;
    }

    /** The screen the game activity started, created and resumed from that intent. */
    private <T extends Activity> ActivityController<T> opened(Class<T> screen) {
        Intent started = shadowOf(game).getNextStartedActivity();
        // Each call consumes the oldest recorded started intent, which must be for the expected
        // screen.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        ActivityController<T> opened = Robolectric.buildActivity(screen, started).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the screen out
        return opened;
    }

    /**
     * Pulls recorded for-result starts from the activity until one has the given action,
     * discarding the earlier ones.
     */
    private static ShadowActivity.IntentForResult nextStarted(Activity from, String action) {
        ShadowActivity.IntentForResult started;
        do { // screens opened with startActivity are listed too
            started = shadowOf(from).getNextStartedActivityForResult();
        } while (!action.equals(started.intent.getAction()));
        return started;
    }

    /** The user picks an app in the chooser that the activity started; returns what is shared. */
    private static Intent pickApp(Activity from) {
        ShadowActivity.IntentForResult chooser = nextStarted(from, Intent.ACTION_CHOOSER);
        // Delivers RESULT_OK with no data as the chooser's result, which the screen takes as the
        // user's pick. The wrapped EXTRA_INTENT is what would have been shared.
        shadowOf(from).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void resultAndValentineScreensShareTheSongAndTheMessage() throws Exception {
        // The track JSON and the result-page share state are handed to NativeUtil before the
        // screen is launched, so the share that follows also posts a track entry to the server.
        NativeUtil.ShareMusicTrack("{\"play_track\":[]}", 7, 0);
        NativeUtil.resultPageClickShare(1, 0);
        NativeUtil.launchShareActivity(1);
        ActivityController<ShareActivity> result = opened(ShareActivity.class);
        result.get().findViewById(R.id.btn_share).performClick();
        Intent sent = pickApp(result.get());
        assertEquals("text:share_msg", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Share type 5 with result 1 is what the engine receives from this screen.
        assertEquals(Arrays.asList("share 5 1"), engineCalls());
        // The played track went to the share server with this share's id.
        String uuid = ShareCommons.getCurrentShareUUID();
        // The upload runs in the background, so the test polls the server for this share's UUID.
        await(() -> server.shares.containsKey(uuid) && server.shares.get(uuid).has("track"));
        result.get().findViewById(R.id.img_btn_close).performClick();
        assertTrue(result.get().isFinishing());
        // The close button adds its own engine call after the share result and finishes the
        // screen.
        assertEquals(Arrays.asList("share 5 1", "closed"), Engine.calls);
        // Each screen is torn down and the call list emptied before the next screen opens, so its
        // assertions see only its own calls.
        result.pause().stop().destroy();
        Engine.calls.clear();

        NativeUtil.launchSpringShareActivity(2);
        ActivityController<LoveShareActivity> love = opened(LoveShareActivity.class);
        ((EditText) love.get().findViewById(R.id.edt_send_bless_to)).setText("Ann");
        love.get().findViewById(R.id.btn_share).performClick();
        String text = pickApp(love.get()).getStringExtra(Intent.EXTRA_TEXT);
        // The Valentine text joins, in order, the greeting text, a colon, the typed name and the
        // closing text.
        assertEquals("text:shareh5_cm_dear_valentine: Anntext:share_valentine_word22", text);
        assertEquals(Arrays.asList("share 5 1"), engineCalls());
        love.pause().stop().destroy();
    }

    @Test
    public void christmasCardAndSongMixScreensShareTheirPictureAndPage() throws Exception {
        // With Facebook installed the card is shared (and reported) as a Facebook share.
        PackageInfo facebook = new PackageInfo();
        // With this package present, the chooser is started from the game activity rather than the
        // card screen, and the engine gets share type 2.
        facebook.packageName = "com.facebook.katana";
        shadowOf(game.getPackageManager()).installPackage(facebook);
        NativeUtil.launchChristmasShareActivity();
        ActivityController<ChristmasShareActivity> card = opened(ChristmasShareActivity.class);
        ((EditText) card.get().findViewById(R.id.edt_send_bless_to)).setText("Merry");
        card.get().findViewById(R.id.btn_share).performClick();
        Intent sent = pickApp(game);
        assertEquals("text:share_xmas_puzzle", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The card is shared as a picture, so the share intent must carry a stream URI.
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(Arrays.asList("share 2 1"), engineCalls());
        String uuid = ShareCommons.getCurrentShareUUID();
        // The typed greeting reaches the server as the bless field of this share.
        await(() -> server.shares.containsKey(uuid) && "Merry".equals(server.shares.get(uuid).optString("bless")));
        card.pause().stop().destroy();
        Engine.calls.clear();
        // Removing the package again keeps the song-mix share from taking the same path.
        shadowOf(game.getPackageManager()).removePackage("com.facebook.katana");

        SongMixShareActivity.start(game, "My mix", "Two songs");
        ActivityController<SongMixShareActivity> mix = opened(SongMixShareActivity.class);
        mix.get().findViewById(R.id.btn_share).performClick();
        // The share waits for the share server's page of this share, asked on the background thread.
        CountDownLatch asked = new CountDownLatch(1);
        // The mix screen fetches its page on BackgroundThread before sharing. A countdown posted
        // behind that request, awaited up to 15 s, holds the test until the thread reaches it.
        BackgroundThread.post(asked::countDown);
        assertTrue(asked.await(15, TimeUnit.SECONDS));
        // By then the server holds the page for the current share UUID, whose scene the test
        // checks.
        JSONObject page = server.shares.get(ShareCommons.getCurrentShareUUID());
        assertEquals("song_mix", page.getString("scene"));
        assertEquals("text:favorites_diy_share_txt2", pickApp(mix.get()).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Arrays.asList("share 5 1"), engineCalls());
        mix.get().findViewById(R.id.img_btn_close).performClick();
        assertTrue(mix.get().isFinishing());
    }

    @Test
    public void aPhotoTakenOnceTheCameraIsAllowedBecomesTheCover() throws Exception {
        NativeUtil.launchShareActivity(0);
        ActivityController<ShareActivity> result = opened(ShareActivity.class);
        SongMixShareActivity.start(game, "My mix", "Two songs");
        ActivityController<SongMixShareActivity> mix = opened(SongMixShareActivity.class);
        // Parallel arrays: the camera button id at each index belongs to the screen at the same
        // index.
        Activity[] screens = {result.get(), mix.get()};
        int[] cameraButtons = {R.id.img_open_camera, R.id.btn_camera};
        byte[] photo = {1, 2, 3};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = screens[i];
            screen.findViewById(cameraButtons[i]).performClick();
            // The click asks for the camera permission first. The test grants it and delivers the
            // permission result to the screen itself.
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
            shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            ShadowActivity.IntentForResult camera = nextStarted(screen, MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes the photo where it was asked to.
            Files.write(new File(screen.getCacheDir(), "camera_share_CD_bg.jpg").toPath(), photo);
            // After RESULT_OK the screen copies the camera file into its files directory as
            // share_CD_bg.jpg, the cover checked next.
            shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
            File cover = screen.getFileStreamPath("share_CD_bg.jpg");
            assertArrayEquals(photo, Files.readAllBytes(cover.toPath()));
            // Deleting the cover and denying the permission again make the second screen start
            // from the same state as the first.
            assertTrue(cover.delete());
            shadowOf(game.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        }
        result.pause().stop().destroy();
        mix.pause().stop().destroy();
    }

    private static String tipShown() {
        // Reads the text of the most recent popup window the application showed, which is the tip
        // bubble.
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return ((TextView) tip.getContentView().findViewById(R.id.txt_popup_window_content)).getText().toString();
    }

    @Test
    public void theFirstShareTipsThePictureButtonsUntilAPictureIsPicked() throws Exception {
        NativeUtil.launchShareActivity(0);
        ActivityController<ShareActivity> controller = opened(ShareActivity.class);
        ShareActivity screen = controller.get();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Half a second after opening, the first share shows tip_one.
        main.idleFor(Duration.ofMillis(500));
        assertEquals(screen.getString(R.string.tip_one), tipShown());
        // The gallery button pulses, then the camera button, while a picture is awaited.
        for (int frame = 0; frame < 17; frame++) { // the clock jumps: step it for the animations
            // Seventeen steps of 250 ms, 4250 ms in all, let the pulse reach the camera button,
            // whose scale is then above 1.
            main.idleFor(Duration.ofMillis(250));
        }
        assertTrue(screen.findViewById(R.id.img_open_camera).getScaleX() > 1f);

        screen.findViewById(R.id.img_open_gallery).performClick();
        ShadowActivity.IntentForResult gallery = nextStarted(screen, Intent.ACTION_GET_CONTENT);
        File picked = new File(screen.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), new byte[]{4, 5, 6});
        // The gallery result carries a file URI as its data, and 500 ms later the tip changes to
        // tip_two.
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        main.idleFor(Duration.ofMillis(500));
        assertEquals(screen.getString(R.string.tip_two), tipShown());
        // Tears the screen down through pause, stop and destroy in lifecycle order.
        controller.pause().stop().destroy();
    }
}
