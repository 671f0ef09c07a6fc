package com.alvolor.shared.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import dev.norvanex.lib.NorvanexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class KaImageShareTest {

    @Test
    public void sharesScoreImageThroughChooserWithContentUri() {
        NorvanexActivity activity = Robolectric.buildActivity(NorvanexActivity.class).setup().get();

        String path = KaImageShare.createImageFile();
        assertTrue(new File(path).isFile());
        assertEquals(activity.getCacheDir(), new File(path).getParentFile());
        KaImageShare.shareImage(path, "My score");
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(KaImageShare.REQUEST_SHARE_IMAGE, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", send.getType());
        assertEquals("My score", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.alvolor.pianotiles2gp.fileprovider/cache/" + new File(path).getName(), uri.toString());
    }
}
