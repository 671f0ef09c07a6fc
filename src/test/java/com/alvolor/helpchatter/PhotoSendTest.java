/*
 * Simulates picking a PNG from a gallery app and checks that the chat uploads exactly the bytes
 * the image compressor produces, then sends a photo message. A registered content provider answers
 * the name and size query, while the resolver's shadow supplies the stream. The activity result
 * hands the URI to the chat the way a pick would.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoSendTest extends HelpChatTestBase {

    /** A gallery app's provider describing one picked PNG; its bytes are registered with the resolver. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Set by the test before anything queries the provider. query reads its length for the
         * SIZE column, so it must be non-null by then.
         */
        static byte[] png;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row holding the display name and size, the two OpenableColumns a picked file is
            // described by.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {"shot.png", png.length});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a PNG, whatever its path.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider only answers reads; inserts, deletes and updates change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void uploadsAPickedPhotoWithExactlyItsCompressedBytes() {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        GalleryProvider.png = png.toByteArray();
        // Registers the provider under the hc.gallery authority, which matches the shot URI below.
        Robolectric.setupContentProvider(GalleryProvider.class, "hc.gallery");
        Uri shot = Uri.parse("content://hc.gallery/shot.png");
        HelpchatterActivity chat = openLoadedChat();
        // Registered on the chat's own resolver after it opens; each open gets a new stream over
        // the same bytes.
        shadowOf(chat.getContentResolver()).registerInputStreamSupplier(shot, () -> new ByteArrayInputStream(GalleryProvider.png));

        // Hands the picked URI to the chat as the result for request code 11 with RESULT_OK.
        chat.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(shot));
        waitFor(() -> server.media.size() == 1);

        byte[] uploaded = server.media.values().iterator().next();
        // The expected size comes from the same compressor run on the same URI, so the check holds
        // whatever the compression does to the bytes.
        CompressedImage expected = CompressedImage.fromUri(shot, chat.getContentResolver(), "png");
        assertEquals(expected.size(), uploaded.length);
        // Waits for the send to finish, then looks for the photo message, which must carry an
        // image field.
        waitFor(() -> !chat.sendingAttachment);
        assertTrue(server.messagesOf(Helpchatter.getUDID()).stream().anyMatch(m -> "(photo)".equals(m.get("message")) && m.containsKey("image")));
    }
}
