/*
 * Robolectric tests of the H5 share-image preloader. Its static instance is reset before each test
 * so it uses the current test's app folder. The image list comes from cloud_config.json in the
 * files directory. In the first test, a ReportService preload command downloads each listed URL
 * from a local PlatformServer into a file named after the URL's MD5. Completion is marked by
 * KEY_LOAD_OVER_IMAGE. Both tests post a latch task to BackgroundThread to show the shared
 * background thread still runs tasks after loading.
 */
package com.ixvotec.webview.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixvotec.tile2.ui.ReportService;
import com.ixvotec.util.SharePreferenceHelper;
import com.ixvotec.util.concurrent.BackgroundThread;
import com.ixvotec.webview.encode.Md5Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PreLoadImageTest {

    @Before
    public void setUp() {
        // The shared instance keeps the folder of an earlier test's app.
        ReflectionHelpers.setStaticField(PreLoadImage.class, "instance", null);
    }

    @Test
    public void preloadCommandStoresTheH5ShareImagesOfTheOpenWindow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlatformServer server = new PlatformServer();
        // The file is served from the local server, and this URL is also the one hashed for the
        // file name.
        String url = server.start() + "files/card.png";
        server.putFile("card.png", new byte[]{1, 2, 3});
        // The pulled cloud config, as the service process keeps it.
        Files.write(new File(app.getFilesDir(), "cloud_config.json").toPath(), ("{\"section_common\":{\"cloud_key_h5_down_load_image\":"
                + "{\"startTime\":0,\"endTime\":4102444800,\"all_url\":[{\"url\":\"" + url + "\"}]}}}").getBytes(StandardCharsets.UTF_8));

        Intent command = new Intent(app, ReportService.class).putExtra(ReportService.COMMAND_PRELOAD_IMAGE, true);
        // Robolectric runs no service by itself; create and startCommand deliver the preload
        // command directly.
        Robolectric.buildService(ReportService.class, command).create().startCommand(0, 1);
        // Polls at most 250 times at 20 ms, about five seconds, as the download runs off the test
        // thread and sets the flag when done.
        for (int i = 0; i < 250 && !SharePreferenceHelper.getBoolean(SharePreferenceHelper.KEY_LOAD_OVER_IMAGE, false); i++) {
            Thread.sleep(20);
        }
        // Stopped before the checks; the file must already be stored by then.
        server.stop();

        // The stored name is H5_DOWN_FOLDER_NAME followed by the MD5 of the full URL, so the same
        // URL always maps to the same file.
        File image = new File(app.getFilesDir(), PreLoadImage.H5_DOWN_FOLDER_NAME + Md5Util.getStringMd5(url));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(image.toPath()));
        // Lets the service's report alarm, due 3 s after its start, be armed while it still runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        CountDownLatch armed = new CountDownLatch(1);
        // A task that runs here shows the background thread was not stopped while the alarm was
        // armed.
        BackgroundThread.post(armed::countDown);
        assertTrue(armed.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void aListWithoutUrlsLoadsNothingAndKeepsTheBackgroundThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The h5 section has no all_url list, so the loader has nothing to download.
        Files.write(new File(app.getFilesDir(), "cloud_config.json").toPath(),
                "{\"section_common\":{\"cloud_key_h5_down_load_image\":{\"startTime\":0,\"endTime\":4102444800}}}".getBytes(StandardCharsets.UTF_8));
        // Called on the shared instance directly, without the service, to show an empty list is
        // handled there.
        PreLoadImage.getInst().startLoadImageAll();
        CountDownLatch done = new CountDownLatch(1);
        BackgroundThread.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // With nothing loaded, the completion flag must stay unset.
        assertFalse(SharePreferenceHelper.getBoolean(SharePreferenceHelper.KEY_LOAD_OVER_IMAGE, false));
    }
}
