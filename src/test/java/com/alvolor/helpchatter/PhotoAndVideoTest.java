/*
 * Exercises the media screens: the photo viewer showing a data-URI image, a received text file
 * whose body is an image data URI, and a tap on a received video that opens the player. The photo
 * viewer takes its message from a static field set before the activity is built. The chat tests go
 * through the base class's stub server and wait for the bubbles to appear before checking
 * anything.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.github.chrisbanes.photoview.PhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhotoAndVideoTest extends HelpChatTestBase {

    /**
     * Sends one touch at (40, 40) whose down time and event time are both time, so callers build
     * taps and double taps by passing increasing times.
     */
    private static void touch(View view, int action, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 40, 40, 0));
    }

    @Test
    public void photoViewerShowsControlsOnATapZoomsOnADoubleTapAndSavesToTheGallery() {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // photoData is static and is filled in before the activity is built so the viewer has a
        // message to show.
        PhotoViewActivity.photoData = Message.create("(photo)", "Anna", Message.MessageSource.Server);
        // A 40×30 blue PNG is encoded into a data URI, so the viewer decodes the image locally
        // with no network.
        PhotoViewActivity.photoData.imageUrl = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class).setup().get();
        PhotoView photo = viewer.findViewById(R.id.photo_view_image);

        long t = SystemClock.uptimeMillis();
        touch(photo, MotionEvent.ACTION_DOWN, t);
        touch(photo, MotionEvent.ACTION_UP, t + 50);
        // Idling past the platform's double-tap timeout lets the single tap be confirmed, which
        // shows the controls.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, viewer.saveButton.getVisibility());

        // A fresh time base keeps this pair apart from the earlier tap. The second down comes 120
        // ms after the first, inside the double-tap window, which zooms to the medium scale.
        t = SystemClock.uptimeMillis();
        touch(photo, MotionEvent.ACTION_DOWN, t);
        touch(photo, MotionEvent.ACTION_UP, t + 50);
        touch(photo, MotionEvent.ACTION_DOWN, t + 120);
        touch(photo, MotionEvent.ACTION_UP, t + 170);
        assertEquals(photo.getMediumScale(), photo.getScale(), 0.01f);

        // Saving requires external storage to report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        viewer.saveButton.performClick();
        // The gallery entry is made; Robolectric's resolver has no media provider to write it.
        ContentValues entry = shadowOf(viewer.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The gallery entry is named after the message's sid and typed as PNG.
        assertEquals(String.valueOf(PhotoViewActivity.photoData.getSid()), entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", entry.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void aReceivedImageGivenAsATextFileShowsTheImageItHolds() {
        openLoadedChat();
        // The file body is a data-URI string, not image bytes, so the chat has to read it as text.
        String dataUri = "data:image/png;base64,iVBORw0KGgo=";
        server.media.put("/media/pic.txt", dataUri.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        server.agentMessage(Helpchatter.getInstance().getBundleId(), Helpchatter.getUDID(), "(photo)", Map.of("image", server.baseUrl() + "/media/pic.txt"));
        waitFor(() -> shows("(photo)"));
        // The message's image URL must become the file's contents, not the file's address.
        waitFor(() -> MessageManager.getInstance().messages.stream().anyMatch(m -> dataUri.equals(m.getImageUrl())));
    }

    @Test
    public void tappingAReceivedVideoPlaysIt() {
        HelpchatterActivity chat = openLoadedChat();
        String clip = server.baseUrl() + "/media/clip.mp4";
        server.agentMessage(Helpchatter.getInstance().getBundleId(), Helpchatter.getUDID(), "(video)", Map.of("video", clip));
        waitFor(() -> shows("(video)"));

        // The thumbnail click starts the player from the application context, so the intent is
        // read from the application's shadow.
        holderFor(chat, "(video)").itemView.findViewById(R.id.image_message_video).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, play).setup().get();
        // The VideoView is taken as the first child of the content frame.
        VideoView video = (VideoView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(clip, shadowOf(video).getVideoURIString());
        // START means playback was begun, not just that the URI was set.
        assertTrue(shadowOf(video).getCurrentVideoState() == org.robolectric.shadows.ShadowVideoView.START);
    }
}
