/*
 * Shows a chat photo full screen and lets the user save it to the DCIM gallery. The caller puts
 * the message in the static photoData before starting the activity. onCreate hides the system UI,
 * wires the close and save buttons, and then decodes the message's base64 data URL into the bitmap
 * shown by a zoomable PhotoView. A single tap shows or hides the buttons. saveImage writes the
 * file directly below Android Q and through a MediaStore entry from Q on, and permission callbacks
 * call it again after a grant.
 */
package com.alvolor.helpchatter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoViewActivity extends AppCompatActivity {

    /**
     * Static handoff from the caller. It is cleared on close, and while it is null both loadImage
     * and saveImage return at once.
     */
    public static Message photoData;
    public ImageButton closeButton;
    public ImageButton saveButton;
    public Bitmap bitmap;
    /**
     * Filled by loadImage with the MIME subtype of the data URL. While it stays empty, saveImage
     * does nothing.
     */
    public String fileExtension = "";
    /**
     * Starts false, so both buttons stay hidden until the first single tap.
     */
    public boolean controlsVisible = false;

    private void onCloseClicked(View view) {
        photoData = null;
        finish();
    }

    // Saves image to the device photo gallery folder, creates a folder if needed
    public final void saveImage() {

        // All three values come from loadImage, so saving is a no-op when the image failed to load
        // or decode.
        if (photoData == null || bitmap == null || fileExtension.isEmpty()) {
            return;
        }

        String state = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals(state)) {
            PermissionHelper.showStorageErrorDialog();
            return;
        }

        int messageResourceId;

        // Below Q the file is written to a public path, which needs the storage permission that
        // onSaveClicked requests.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            String dirPath =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                            + File.separatorChar;

            File dir = new File(dirPath);

            // mkdir creates only the last path component, and the result is checked only when the
            // folder is absent.
            if (!dir.exists() && !dir.mkdir()) {
                Helpchatter.getInstance().logError("PhotoViewActivity.onClickSaveButton: Error! Can't create directory: " + dirPath);
                messageResourceId = R.string.hc_save_failed;
                Toast.makeText(this, messageResourceId, Toast.LENGTH_LONG).show();
                return;
            }

            // The name is the message sid plus the extension, so sid 42 with "png" gives
            // DCIM/42.png, and saving the same photo again reuses that name.
            String filePath = dirPath + photoData.getSid() + "." + fileExtension;
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                // Only jpg and jpeg are encoded as JPEG. Any other subtype is encoded as PNG but
                // keeps its own extension in the name.
                if (fileExtension.equals("jpg") || fileExtension.equals("jpeg")) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                out.close();
                // The scan registers the new file so gallery apps can list it.
                scanMediaFile(filePath);
                messageResourceId = R.string.hc_save_success;
                Toast.makeText(this, messageResourceId, Toast.LENGTH_LONG).show();
            }
            catch (IOException e) {
                e.printStackTrace();
                messageResourceId = R.string.hc_save_failed;
                Toast.makeText(this, messageResourceId, Toast.LENGTH_LONG).show();
            }

        } else {

            // The display name carries no extension; the MIME type set below describes the format.
            String fileName = String.valueOf(photoData.getSid());

            ContentResolver resolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // The MIME type is built from the raw subtype, so "jpeg" gives "image/jpeg" and "jpg"
            // gives "image/jpg".
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + fileExtension);
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // insert returns null when the entry can't be created, which leads to the fallback
            // below.
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            if (imageUri == null) {

                // Fallback when the MediaStore entry can't be created
                String path = MediaStore.Images.Media.insertImage(resolver, bitmap, fileName, "Helpchatter Image");

                if (path == null || path.isEmpty()) {
                    messageResourceId = R.string.hc_save_failed;
                } else {
                    // The bare file name is passed here, not the path returned by insertImage.
                    scanMediaFile(fileName);
                    messageResourceId = R.string.hc_save_success;
                }
                Toast.makeText(PhotoViewActivity.this, messageResourceId, Toast.LENGTH_LONG).show();

                return;
            }

            try {
                // A stream that is not a FileOutputStream throws ClassCastException, which the
                // catch below turns into the failure toast.
                FileOutputStream out = (FileOutputStream) resolver.openOutputStream(imageUri);
                if (out != null) {
                    if (fileExtension.equals("jpg") || fileExtension.equals("jpeg")) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    out.close();
                }

                // This is reached even when the stream is null, so the success toast can appear
                // with nothing written.
                scanMediaFile(fileName);

                Toast.makeText(PhotoViewActivity.this, R.string.hc_save_success, Toast.LENGTH_LONG).show();
            }
            catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(PhotoViewActivity.this, R.string.hc_save_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    public final void toggleControls() {
        controlsVisible = ! controlsVisible;
        closeButton.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        // The save button needs both the canSavePhoto setting and visible controls.
        saveButton.setVisibility(Helpchatter.getInstance().canSavePhoto() && controlsVisible ? View.VISIBLE : View.GONE);
        // Fullscreen flags are set again after each toggle.
        hideSystemUi();
    }

    private void onSaveClicked(View view) {

        // From Q on, MediaStore writes need no storage permission, so only older versions request
        // it. The request passes code 30; onActivityResult resumes on code 30 and
        // onRequestPermissionsResult on code 113.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Context applicationContext = Helpchatter.getContext();
            if (!PermissionHelper.hasPermission(applicationContext, HcEnum.PermissionType.SAVE_PHOTO)) {
                PermissionHelper.checkAndRequest(this, HcEnum.PermissionType.SAVE_PHOTO, 30);
                return;
            }
        }

        saveImage();
    }

    public final void scanMediaFile(String fileName) {
        // Null MIME types and a null callback make this a fire-and-forget scan.
        MediaScannerConnection.scanFile(this, new String[]{ fileName },null, null);
    }

    public final void setupCloseButton() {

        closeButton = findViewById(R.id.photo_view_close_botton);
        closeButton.setOnClickListener(view -> onCloseClicked(view));
        closeButton.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
    }

    public final void hideSystemUi() {

        View view = getWindow().getDecorView();

        if (view != null) {
            // Hides the status bar and lets the layout extend under it.
            view.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    public final void loadImage() {

        if (photoData == null) {
            return;
        }

        String photoUrl = photoData.getImageUrl();

        // A data URL such as "data:image/png;base64,..." splits on colon, slash or semicolon into
        // data, image, png and the rest, so index 2 is the subtype. A URL without that shape
        // throws here.
        String [] parts = photoUrl.split(":|/|;");
        fileExtension = parts[2];

        PhotoView photoView = findViewById(R.id.photo_view_image);

        // Zoom runs from 0.1x to 6x; a double tap jumps to the maximum.
        photoView.setMaximumScale(6f);
        photoView.setMinimumScale(0.1f);

        // Everything after the first comma is the base64 payload.
        String data_part = photoUrl.substring(photoUrl.indexOf(",") + 1);
        byte[] imageData = Base64.decode(data_part, Base64.DEFAULT);
        // decodeByteArray returns null for data it can't decode, leaving the view empty and saving
        // disabled.
        bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if (bitmap != null) {
            photoView.setImageBitmap(bitmap);
        }

        photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(@NonNull MotionEvent motionEvent) {
                // Only confirmed single taps reach here, so a double tap doesn't toggle the
                // controls.
                toggleControls();
                return true;
            }

            @Override
            public boolean onDoubleTap(@NonNull MotionEvent motionEvent) {
                try {
                    float scale = photoView.getScale();
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    // A double tap below medium scale zooms to medium, and any other double tap
                    // zooms to maximum, centred on the tap point.
                    if (scale < photoView.getMediumScale()) {
                        photoView.setScale(photoView.getMediumScale(), x, y, true);
                    }
                    else {
                        photoView.setScale(photoView.getMaximumScale(), x, y, true);
                    }
                }
                catch (ArrayIndexOutOfBoundsException e) {}
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(@NonNull MotionEvent motionEvent) {
                // Returning false leaves the in-between double-tap events to the default handling.
                return false;
            }
        });
    }

    public final void setupSaveButton() {

        saveButton = findViewById(R.id.photo_view_save_botton);

        // Without canSavePhoto no listener is attached, and toggleControls keeps the button
        // hidden.
        if (Helpchatter.getInstance().canSavePhoto()) {
            saveButton.setOnClickListener(view -> onSaveClicked(view));
            saveButton.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        }
        else {
            saveButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Saves only when the screen with request code 30 returns RESULT_OK.
        if (requestCode == 30 && resultCode == RESULT_OK) {
            saveImage();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Night mode is applied before super.onCreate so the theme is in place before any view is
        // built.
        Utilities.getInstance().applyNightMode(this);
        super.onCreate(savedInstanceState);
        hideSystemUi();
        // setContentView must come before the setup calls, because they look up views by id.
        setContentView(R.layout.activity_photo_view);

        setupCloseButton();
        setupSaveButton();
        loadImage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Free memory
        if (bitmap != null) {
            // Recycling here is safe because no method of this activity uses the bitmap after
            // onDestroy.
            bitmap.recycle();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result with code 113 retries the save; saveImage's own guards cover a denied grant.
        if (requestCode == 113) {
            saveImage();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Chat resumes only when the activity is hidden without finishing or a configuration
        // change, for example when the app goes to the background.
        if (!isFinishing() && !isChangingConfigurations()) {
            HelpchatterActivity.resumeChatStatic();
        }
    }
}
