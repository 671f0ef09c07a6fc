/*
 * Drives KaDownloadRequest end to end against a local PlatformServer. The download helper builds a
 * request, routes both listener callbacks into one queue, starts it, and pumps the main looper
 * until an outcome arrives. The test first fetches a zip through a temp file and expects it
 * unzipped beside the destination with the temp removed. It then asks for an absent file and
 * expects the 404 status.
 */
package com.alvolor.sharedlibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class KaDownloadRequestTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The queue holds at most 4 outcomes. On failure the listener adds the status code as an
     * Integer and on success it adds the state, so callers compare against either type. add throws
     * IllegalStateException once the queue is full.
     */
    private final BlockingQueue<Object> outcomes = new ArrayBlockingQueue<>(4);

    private Object download(String url, boolean unzip, File destination, File temp) throws Exception {
        KaDownloadRequest request = new KaDownloadRequest(url, destination, temp);
        request.setWillUnzip(unzip);
        request.setDownloadRequestListener(new KaDownloadRequest.KaDownloadRequestResultListener() {
            @Override
            public void onFail(int statusCode, KaDownloadRequest.KaDownloadRequestState state) {
                outcomes.add(statusCode);
            }

            @Override
            public void onWriteFinished(KaDownloadRequest.KaDownloadRequestState state) {
                outcomes.add(state);
            }
        });
        request.start();
        // Runs up to 500 rounds of 10 ms, idling the main looper so callbacks posted there can
        // fire. The poll below waits a further 5 s and returns null if nothing came.
        for (int i = 0; i < 500 && outcomes.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return outcomes.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void downloadsAndUnzipsNextToTheDestination() throws Exception {
        PlatformServer server = new PlatformServer();
        String base = server.start();
        server.putFile("event.zip", ZipArchiveDecompressManagerTest.zip("song.txt", "notes"));
        File destination = new File(folder.getRoot(), "halloween/liveEvent.zip");
        File temp = new File(folder.getRoot(), "halloween/liveEventTmp.zip");
        try {
            assertEquals(KaDownloadRequest.KaDownloadRequestState.DownloadOK, download(base + "files/event.zip", true, destination, temp));
            // The archive's song.txt entry lands in the destination's own folder, halloween/, not
            // in a folder named after the archive.
            assertEquals("notes", new String(Files.readAllBytes(new File(folder.getRoot(), "halloween/song.txt").toPath()), StandardCharsets.UTF_8));
            assertTrue(!temp.exists());

            // Reuses the same destination and temp files. The first poll already took the earlier
            // outcome off the queue, so this call returns the new one.
            assertEquals(404, download(base + "files/missing.zip", false, destination, temp));
        } finally {
            server.stop();
        }
    }
}
