/*
 * Checks that KaImageShare makes image files in the cache and shares them through a chooser. It
 * also checks that the engine is told once the chooser comes back. The native finish callback is
 * shadowed into a counter, and FileProvider's cached roots are cleared before each test.
 */
package com.alvolor.shared.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import dev.norvanex.app.AppActivity;
import dev.norvanex.lib.NorvanexActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KaImageShareTest.Engine.class)
public class KaImageShareTest {

    @Implements(KaImageShare.class)
    public static class Engine {
        /**
         * Atomic because the engine callback runs on the GL thread while the test thread reads it.
         */
        static final AtomicInteger finished = new AtomicInteger();

        @Implementation
        protected static void nativeOnShareFinished() {
            finished.incrementAndGet();
        }
    }

    /** FileProvider keeps its roots from the first test, whose app folders are gone. */
    @Before
    public void forgetFileProviderRoots() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void sharesScoreImageThroughChooserWithContentUri() {
        NorvanexActivity activity = Robolectric.buildActivity(NorvanexActivity.class).setup().get();

        String path = KaImageShare.createImageFile();
        assertTrue(new File(path).isFile());
        // The image is made directly in the activity's cache dir, which the FileProvider cache
        // root serves.
        assertEquals(activity.getCacheDir(), new File(path).getParentFile());
        KaImageShare.shareImage(path, "My score");
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is started for a result so that its return can be reported to the engine.
        assertEquals(KaImageShare.REQUEST_SHARE_IMAGE, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", send.getType());
        assertEquals("My score", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The image goes out as a FileProvider content URI under the cache root.
        assertEquals("content://com.alvolor.pianotiles2gp.fileprovider/cache/" + new File(path).getName(), uri.toString());
    }

    @Test
    public void tellsTheEngineWhenTheChooserReturns() throws InterruptedException {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        KaImageShare.shareImage(KaImageShare.createImageFile(), "My score");
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();

        // A cancelled chooser still counts as finished.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        // The engine hears it on its GL thread.
        for (int i = 0; i < 50 && Engine.finished.get() == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, Engine.finished.get());
    }
}
