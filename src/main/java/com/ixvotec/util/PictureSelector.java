/*
 * The hosting activity must forward its onActivityResult and onRequestPermissionsResult calls
 * here. A gallery pick is read through the content resolver, while a camera shot is first written
 * by the camera app into a cache file through a FileProvider URI. Either source is then copied
 * into the private cover file before the listener is told.
 */
package com.ixvotec.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets a share screen pick its CD cover from the gallery or the camera. The picture is kept as the
 * private file COVER_FILE and handed to the listener.
 */
public class PictureSelector {

    public interface IPictureChanged {
        /**
         * selectPicture is true only when the copy succeeded, and filePath is then the cover's
         * absolute path; otherwise they are false and null.
         */
        void onPictureChanged(boolean selectPicture, String filePath);
    }

    public static final String COVER_FILE = "share_CD_bg.jpg";
    /**
     * These three codes must not clash with other request codes the hosting activity uses, since
     * matching calls are taken here.
     */
    static final int REQUEST_GALLERY = 40011;
    static final int REQUEST_CAMERA = 40012;
    static final int REQUEST_CAMERA_PERMISSION = 40010;

    private final Activity activity;
    private IPictureChanged listener;

    public PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public void setOnPictureChangedListener(IPictureChanged listener) {
        this.listener = listener;
    }

    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(intent, REQUEST_GALLERY);
    }

    public void openCameraWithPermissionCheck() {
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            // The answer comes back through onRequestPermissionsResult, which opens the camera
            // only on a grant; a refusal calls no listener.
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    private File cameraFile() {
        // The same cache file serves every shot, so each new photo overwrites the last one.
        return new File(activity.getCacheDir(), "camera_" + COVER_FILE);
    }

    private void openCamera() {
        // The authority must match a FileProvider that covers the cache directory; otherwise
        // getUriForFile throws, and nothing here catches it.
        Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", cameraFile());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_GALLERY && requestCode != REQUEST_CAMERA) {
            return;
        }
        // The cover lives in the app's private files directory, at the same path every time, so
        // each pick replaces the previous cover.
        File cover = activity.getFileStreamPath(COVER_FILE);
        boolean saved = false;
        // A cancelled pick skips the copy: the old cover file stays on disk, but the listener gets
        // false and null.
        if (resultCode == Activity.RESULT_OK) {
            // If the gallery answers OK with a null intent, data.getData() throws, and the catch
            // below treats that as a failed copy.
            try (InputStream in = requestCode == REQUEST_GALLERY
                    ? activity.getContentResolver().openInputStream(data.getData())
                    : new java.io.FileInputStream(cameraFile());
                 OutputStream out = new FileOutputStream(cover)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // A copy that fails partway leaves a partial file on disk but is reported as not
                // saved.
                saved = true;
            } catch (Exception e) {
                CMLog.error("PictureSelector", String.valueOf(e));
            }
        }
        if (listener != null) {
            listener.onPictureChanged(saved, saved ? cover.getAbsolutePath() : null);
        }
    }
}
