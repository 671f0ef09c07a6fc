/*
 * Tests ZipArchiveDecompressManager.decompress on archives built in memory by the zip helper,
 * which KaDownloadRequestTest also reuses. The cases are: extracting nested entries while leaving
 * out __MACOSX entries and deleting the archive when the third argument is true; creating a parent
 * folder that has no directory entry of its own; and refusing an entry whose path resolves outside
 * the target folder.
 */
package com.alvolor.sharedlibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipArchiveDecompressManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Arguments come in name/content pairs. An even index is the entry name and the next element
     * is its text, written as UTF-8, or null for an entry with no data, such as a directory ending
     * in "/". An odd count throws ArrayIndexOutOfBoundsException when it reads past the last name.
     */
    static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                if (namesAndContents[i + 1] != null) {
                    zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void unzipsAnArchiveAndDeletesIt() throws Exception {
        File archive = folder.newFile("event.zip");
        // The archive has the directory "img/", the file "img/a.txt" holding "A", and a
        // "__MACOSX/x" entry that must not be extracted.
        Files.write(archive.toPath(), zip("img/", null, "img/a.txt", "A", "__MACOSX/x", "junk"));
        File out = new File(folder.getRoot(), "out");

        assertTrue(new ZipArchiveDecompressManager().decompress(archive.getPath(), out.getPath(), true));

        assertEquals("A", new String(Files.readAllBytes(new File(out, "img/a.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(out, "__MACOSX").exists());
        assertFalse(archive.exists());
    }

    @Test
    public void unzipsAFileWhoseFolderHasNoEntryOfItsOwn() throws Exception {
        File archive = folder.newFile("event.zip");
        Files.write(archive.toPath(), zip("img/a.txt", "A"));
        File out = new File(folder.getRoot(), "out");

        assertTrue(new ZipArchiveDecompressManager().decompress(archive.getPath(), out.getPath(), false));
        assertEquals("A", new String(Files.readAllBytes(new File(out, "img/a.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void refusesAnEntryOutsideTheTarget() throws Exception {
        File archive = folder.newFile("bad.zip");
        // "img/../../escape.txt" resolves to escape.txt one level above out, which is the folder
        // root. decompress must return false and must not write that file.
        Files.write(archive.toPath(), zip("img/../../escape.txt", "x"));

        assertFalse(new ZipArchiveDecompressManager().decompress(archive.getPath(), new File(folder.getRoot(), "out").getPath(), false));
        assertFalse(new File(folder.getRoot(), "escape.txt").exists());
    }
}
