/*
 * Byte-level file helpers over app storage: read, write and delete a named file in a directory,
 * plus wrappers that first resolve a root directory and append an optional subdirectory. The root
 * is the internal files dir, or external storage chosen by FilePermission. Each external wrapper
 * returns false or null unless external storage is mounted read-write and the root resolves. Reads
 * and writes hold the whole file in one byte array, and writes replace any existing file.
 */
package com.alvolor.sharedlibs;

import android.content.Context;
import android.os.Environment;

import com.alvolor.sharedlibs.kaErrorLog.KaErrorLog;
import com.alvolor.sharedlibs.utils.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class KaFileManager {
    public enum FileStorage {
        Internal,
        External
    }

    /**
     * Private maps to the app-specific external files dir, Public to the root of shared external
     * storage.
     */
    public enum FilePermission {
        Private,
        Public
    }
    /**
     * Returns false both when the file is absent and when deletion fails, so callers cannot tell
     * the two apart.
     */
    public boolean delete(String path, String fileName) {

        File file = new File(path, fileName);

        if (file.exists()) {

            // now If Avail
            return file.delete();
        }

        return false;
    }

    public boolean deleteFromExternal(Context aContext,
                                         String subDirectory,
                                         FilePermission filePermission,
                                         String fileName){

        if (!isExternalStorageWritable()) return false;

        String rootDir = getExternalRootDir(aContext, filePermission);
        if (rootDir == null) return false;

        // A null subdirectory targets the root itself; otherwise it is joined with the platform
        // separator, e.g. root /x and subdirectory "a/b" give /x/a/b.
        if (subDirectory != null){
            rootDir = rootDir  + File.separator + subDirectory;
        }

        return this.delete(rootDir, fileName);

    }

    public boolean deleteFromInternal(Context aContext,
                                      String subDirectory,
                                      String fileName){
        String rootDir = getInternalRootDir(aContext);

        if (subDirectory != null){
            rootDir = rootDir  + File.separator + subDirectory;
        }

        return this.delete(rootDir, fileName);
    }

    /* Returns external storage if writable for the given permission, else internal storage */
    public File getAvailableStorageDir(Context aContext, FilePermission permission) {

        // The internal files dir is the fallback: it is kept when external storage is not mounted
        // read-write, or when Private is asked for but the app-specific external dir is null.
        File result = aContext.getFilesDir();

        if (isExternalStorageWritable()){
            if (permission == FilePermission.Private){
                if (aContext.getExternalFilesDir(null) != null)
                    result =  aContext.getExternalFilesDir(null);
            } else if (permission == FilePermission.Public){
                result = Environment.getExternalStorageDirectory(); //  /sdcard/
            }
        }

        return result;
    }

    public String getExternalRootDir(Context aContext, FilePermission filePermission){

        // Null when external storage is not mounted writable, when the app-specific external dir
        // is unavailable, or when the permission is neither Private nor Public.
        if (!isExternalStorageWritable()) return null;

        String result = null;

        if (filePermission == FilePermission.Private){

            // getExternalFilesDir(null) can return null when shared storage is unavailable, even
            // if the state check passed.
            File externalFilesDir = aContext.getExternalFilesDir(null);
            if (externalFilesDir != null) result = externalFilesDir.toString();

        } else if (filePermission == FilePermission.Public){

            result = Environment.getExternalStorageDirectory().toString();

        }

        return result;
    }

    public String getInternalRootDir(Context aContext){

        return aContext.getFilesDir().toString();

    }

    // Checks if a volume containing external storage is available
    // to at least read.
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Read-only mounts count as readable here but not as writable below.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    // Checks if a volume containing external storage is available to read and write.
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED qualifies, so on a read-only mount every external wrapper in this
        // class fails.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Copies the whole of from into to through file channels, creating or truncating to; from is
     * left in place. The nested finally blocks close each opened stream even if the other fails,
     * and IOExceptions propagate to the caller.
     */
    public void move(File from, File to) throws IOException
    {
        FileInputStream inputStream = new FileInputStream(from);
        try {
            FileOutputStream outputStream = new FileOutputStream(to);
            try {
                FileChannel inChannel = inputStream.getChannel();
                FileChannel outChannel = outputStream.getChannel();

                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    public byte[] read(String directory, String fileName) {

        File readFile = new File(directory, fileName);
        // A missing file yields null, not an empty array.
        if (!readFile.exists()) {
            return null;
        }

        byte[] bytes = null;

        try {
            // The buffer is sized to the file length cast to int, and readFully either fills it
            // completely or throws; exceptions are logged and not rethrown.
            bytes = new byte[(int) readFile.length()];
            DataInputStream dataInputStream = new DataInputStream(new FileInputStream(readFile));
            try {
                dataInputStream.readFully(bytes);
            } finally {
                dataInputStream.close();
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
        }

        return bytes;
    }

    public byte[] readFromExternal(Context aContext,
                                   String subDirectory,
                                   FilePermission filePermission,
                                   String fileName){

        // Reading also requires a writable mount, so on a read-only volume this returns null.
        if (!isExternalStorageWritable()) return null;

        String rootDir = getExternalRootDir(aContext, filePermission);
        if (rootDir == null) return null;

        if (subDirectory != null){
            rootDir = rootDir  + File.separator + subDirectory;
        }

        return this.read(rootDir, fileName);
    }

    public byte[] readFromInternal(Context aContext,
                                   String subDirectory,
                                   String fileName){
        String rootDir = aContext.getFilesDir().toString();

        if (subDirectory != null){
            rootDir = rootDir  + File.separator + subDirectory;
        }

        return this.read(rootDir, fileName);
    }

    public boolean write(byte[] bytes, File file) {

        // Missing parent folders are created; if the parent already exists, any old file is
        // deleted first. A failed mkdirs surfaces as the stream failing to open, which is caught
        // and returns false.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        } else if (file.exists()) {
            file.delete();
        }

        try {
            OutputStream outputStream = new FileOutputStream(file);
            try {
                outputStream.write(bytes);
            } finally {
                outputStream.close();
            }
            // Reached only after the bytes are written and the stream is closed without an
            // exception.
            return true;
        } catch (Exception e) {
            Log.v("kaFileManager", "Error writing file", e);
            return false;
        }
    }

    public boolean write(byte[] bytes, String directory, String fileName) {

        // Null names return false before the disk is touched; a directory that is absent and
        // cannot be created also returns false.
        if (directory == null || fileName == null) {
            return false;
        }

        File writeDirectory = new File(directory);

        if (!writeDirectory.exists() && !writeDirectory.mkdirs()) {
            return false;
        }

        File writeFile = new File(writeDirectory, fileName);
        if (writeFile.exists()) {
            writeFile.delete();
        }

        FileOutputStream outputStream = null;
        // Records the first failure; any failure, whether from opening, writing or closing, makes
        // the method log it and return false.
        Exception writeException = null;

        try {
            outputStream = new FileOutputStream(writeFile);
            outputStream.write(bytes);
        } catch (Exception e) {
            writeException = e;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    // A close failure only counts when the write itself succeeded
                    if (writeException == null) {
                        writeException = e;
                    }
                }
            }
        }

        if (writeException != null) {
            KaErrorLog.getSharedInstance().logExceptionStack("KaFileManager", "Error during write operation", writeException);
            return false;
        }

        return true;
    }

    public boolean writeOnExternal(Context aContext,
                                   byte[] bytes,
                                   String subDirectory,
                                   FilePermission filePermission,
                                   String fileName){

        if (!isExternalStorageWritable()) return false;

        String rootDir = getExternalRootDir(aContext, filePermission);
        if (rootDir == null) return false;

        if (subDirectory != null){
            rootDir = rootDir  + File.separator + subDirectory;
        }

        return this.write(bytes, rootDir, fileName);
    }

    /**
     * Internal storage needs no mount check; the path is the app files dir plus the optional
     * subdirectory.
     */
    public boolean writeOnInternal(Context aContext,
                                   byte[] bytes,
                                   String subDirectory,
                                   String fileName){
        String rootDir = aContext.getFilesDir().toString();

        if (subDirectory != null){
            rootDir = rootDir  + File.separator + subDirectory;
        }

        return this.write(bytes, rootDir, fileName);
    }
}
