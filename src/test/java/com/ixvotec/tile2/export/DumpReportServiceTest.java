/*
 * Checks that DumpReportService, started with a report text and finish extras, zips files from the
 * app's files directory and from the ccrash folder. It then posts them, along with the text, as a
 * multipart upload to the URL held in the dumpReport.url system property. A local ReportServer
 * receives the upload. The test waits for the service to stop itself, then reads the first
 * upload's content field and the entry names in its zipped log part.
 */
package com.ixvotec.tile2.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.ixvotec.system.Env;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import localserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class DumpReportServiceTest {

    private final ReportServer server = new ReportServer();

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property keeps later tests from posting to this stopped server.
        System.clearProperty("dumpReport.url");
    }

    @Test
    public void uploadsTheZippedDumpFilesAsMultipart() throws Exception {
        // start returns the server's base URL, and the property must be set before the service is
        // built.
        System.setProperty("dumpReport.url", server.start() + "report");
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Files.write(new File(app.getFilesDir(), "game.txt").toPath(), "log".getBytes(StandardCharsets.UTF_8));
        File crashDir = new File(Env.getExternalStorageDirectoryx(app), "ccrash");
        crashDir.mkdirs();
        Files.write(new File(crashDir, "1.dmp").toPath(), new byte[]{1, 2});

        Intent intent = new Intent("com.ixvotec.tile2.export.dumpinfo").putExtra("content", "Sound stops")
                .putExtra("finish_pkg", app.getPackageName()).putExtra("finish_cls", "x.Done").putExtra("finish_act", "done");
        DumpReportService service = Robolectric.buildService(DumpReportService.class, intent).create().startCommand(0, 1).get();
        // Polls for stopSelf up to 250 times at 20 ms, about 5 s in all, and takes it as the end
        // of the upload.
        for (int i = 0; i < 250 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }

        ReportServer.Upload upload = server.reports.get(0);
        assertEquals("Sound stops", upload.fields.get("content"));
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.files.get("log")))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        // game.txt sits at the top of the zip and the crash dump under ccrash/. The assertion
        // message lists all entry names on failure.
        assertTrue(entries.toString(), entries.contains("game.txt") && entries.contains("ccrash/1.dmp"));
    }
}
