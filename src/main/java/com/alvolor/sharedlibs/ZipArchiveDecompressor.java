/*
 * Extracts every entry of a zip file into a destination directory on the calling thread and
 * reports the outcome to an optional listener. When a listener is set, each return is preceded by
 * one listener call: failure when the archive cannot be opened or any IOException occurs, success
 * otherwise. Files written before a failure stay on disk.
 */
package com.alvolor.sharedlibs;

import com.alvolor.sharedlibs.utils.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipArchiveDecompressor {

    public interface ZipArchiveDecompressorListener {
        void zipArchiveDecompressorDidDecompress(String zipArchivePath, String destinationPath);
        void zipArchiveDecompressorDidFailToDecompress(String zipArchivePath, String destinationPath);
    }

    /**
     * Public and null by default; while it is null, results are seen only through the boolean
     * return.
     */
    public ZipArchiveDecompressorListener listener = null;

    private void createDirectory(String path) {
        File fnew = new File(path);
        // mkdirs creates every missing ancestor; an existing directory is left alone, and a
        // failure is not reported.
        if (!fnew.isDirectory()) {
            fnew.mkdirs();
        }
    }

    private void createSubdirectory(String to, String path) {
        String fullPath = to + File.separator + path;
        createDirectory(fullPath);
    }

    public boolean decompress(String from, String to) {

        // Input-Stream
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(from);
        } catch (FileNotFoundException e) {
            if (listener != null) {
                listener.zipArchiveDecompressorDidFailToDecompress(from, to);
            }

            return false;
        }

        // The destination root is created before any entries are read, so even an archive with no
        // entries leaves it in place.
        createDirectory(to);

        ZipInputStream zis = new ZipInputStream(fis);

        // Entry Holder
        ZipEntry ze = null;

        try {
            while ((ze = zis.getNextEntry()) != null) {

                Log.d("Decompress", "Unzipping " + ze.getName());

                // skip Mac OS metadata and hidden entries
                if (!(ze.getName().contains("__MACOSX")) && !(ze.getName().charAt(0) == '.')) {

                    // Canonical paths resolve ".." and symbolic links; e.g. with to set to
                    // /data/out, the entry ../x resolves to /data/x, fails the prefix check and
                    // aborts the whole extraction as a failure.
                    File destination = new File(to);
                    File destFile = new File(destination, ze.getName());

                    String destDirPath = destination.getCanonicalPath();
                    String destFilePath = destFile.getCanonicalPath();

                    if (!destFilePath.startsWith(destDirPath + File.separator)) {
                        throw new IOException("Entry outside of target dir:" + ze.getName());
                    }

                    // Is it a folder?
                    if (ze.isDirectory()) {

                        // File entries also create their parent folders, so folder entries may be
                        // missing or come after the files inside them.
                        createSubdirectory(to, ze.getName());

                    } else {

                        // Write the file to the disk
                        destFile.getParentFile().mkdirs();
                        FileOutputStream fout = new FileOutputStream(destFile);
                        BufferedOutputStream bufout = new BufferedOutputStream(fout);

                        // Stays false if copying throws, so the finally block deletes the partial
                        // file before the exception reaches the outer catch.
                        boolean written = false;
                        try {
                            // Entry data is copied in 1024-byte chunks until read returns -1,
                            // which marks the end of the current entry, not of the archive.
                            byte[] buffer = new byte[1024];
                            int read = 0;

                            while ((read = zis.read(buffer)) != -1) {

                                bufout.write(buffer, 0, read);

                            }

                            zis.closeEntry();

                            bufout.close();
                            written = true;
                        } finally {
                            // Closing the buffered stream again after success is wrapped so that
                            // its error is ignored; fout is then closed directly.
                            try {
                                bufout.close();
                            } catch (IOException ignored) {
                            }
                            fout.close();
                            if (!written) {
                                destFile.delete();
                            }
                        }

                        Log.d("Decompress", "Unzipped " + ze.getName());
                    }
                } else {
                    Log.v("Decompress", ze.getName() + " contains invalid chara. Skipping.");
                }
            }

            // Closing zis also closes the underlying file stream.
            zis.close();
        } catch (IOException e) {
            Log.v("Decompress", Log.getStackTraceString(e));

            try {
                zis.close();
            } catch (IOException ignored) {
            }

            if (listener != null) {
                listener.zipArchiveDecompressorDidFailToDecompress(from, to);
            }

            return false;
        }

        if (listener != null) {
            listener.zipArchiveDecompressorDidDecompress(from, to);
        }

        return true;
    }
}
