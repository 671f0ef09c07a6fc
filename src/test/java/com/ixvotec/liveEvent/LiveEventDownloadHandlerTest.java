/*
 * Serves a zip holding map.json from a local PlatformServer, asks NativeUtil.DownloadLEAsset to
 * fetch it for an event, and checks that the engine callback names the event and that the file is
 * unzipped into a folder named after the event under the app's files directory. The Engine shadow
 * puts each callback's event name on a blocking queue that the test polls.
 */
package com.ixvotec.liveEvent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixvotec.tile2.GameApp;
import com.ixvotec.util.NativeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import localserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveEventDownloadHandlerTest.Engine.class)
public class LiveEventDownloadHandlerTest {
    /**
     * Static, so the shadow's static method can reach it; a blocking queue lets the test wait for
     * a name with a timeout.
     */
    static final BlockingQueue<String> downloaded = new LinkedBlockingQueue<>();

    @Implements(NativeUtil.class)
    public static class Engine {
        @Implementation
        protected static void onDownloadLEAssetSuccess(String eventName) {
            downloaded.add(eventName);
        }
    }

    @Test
    public void engineDownloadsAnEventAssetUnzippedAndHearsOfIt() throws Exception {
        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        // Closing the zip stream at the end of try-with-resources writes the archive's central
        // directory, so the bytes form a complete zip only after the block.
        try (ZipOutputStream zip = new ZipOutputStream(asset)) {
            zip.putNextEntry(new ZipEntry("map.json"));
            zip.write("{\"stage\":1}".getBytes(StandardCharsets.UTF_8));
        }
        PlatformServer server = new PlatformServer();
        String base = server.start();
        server.putFile("halloween.zip", asset.toByteArray());
        try {
            NativeUtil.DownloadLEAsset(base + "files/halloween.zip", "halloween");
            String event = null;
            // Up to 500 rounds, each idling the main looper and then waiting up to 10 ms for a
            // name, about 5 s in all.
            for (int i = 0; i < 500 && event == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                event = downloaded.poll(10, TimeUnit.MILLISECONDS);
            }
            assertEquals("halloween", event);
            File map = new File(GameApp.mContext.getFilesDir(), "halloween/map.json");
            assertEquals("{\"stage\":1}", new String(Files.readAllBytes(map.toPath()), StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
    }
}
