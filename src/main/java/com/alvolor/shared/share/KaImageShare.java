/*
 * Lets native code get a writable PNG path in the app cache, share that file through the system
 * chooser, and be told on the GL thread when sharing ends. createImageFile comes first because
 * getUriForFile in shareImage only accepts files under the paths configured for the app's
 * FileProvider. shareImage does its work on the UI thread and, if the chooser cannot be started,
 * calls onShareFinished itself.
 */
package com.alvolor.shared.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.core.content.FileProvider;

import dev.norvanex.lib.NorvanexEngine;

import java.io.File;
import java.io.IOException;

public class KaImageShare
{
    /**
     * Request code for startActivityForResult, so the chooser's result can be told apart in the
     * activity's onActivityResult.
     */
    public static final int REQUEST_SHARE_IMAGE = 2004;

    @Keep
    public static String createImageFile()
    {
        try {
            File file = File.createTempFile("piano-tiles-score-", ".png", NorvanexEngine.getActivity().getCacheDir());
            return file.getAbsolutePath();
        } catch (IOException e) {
            // An empty path means no file was created, so callers must check for it before passing
            // the path to shareImage.
            return "";
        }
    }

    @Keep
    public static void shareImage(String imagePath, String message)
    {
        Activity activity = NorvanexEngine.getActivity();

        activity.runOnUiThread(() -> {
            try
            {
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // roots configured for this authority, which the catch below handles.
                Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(imagePath));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/png");
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                // The ClipData copy of the URI, together with the read flag, lets the receiving
                // app open the content URI.
                shareIntent.setClipData(ClipData.newRawUri(null, contentUri));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                activity.startActivityForResult(Intent.createChooser(shareIntent, null), REQUEST_SHARE_IMAGE);
            } catch (ActivityNotFoundException | IllegalArgumentException ex) {
                // The native side is still notified when the chooser never opens.
                onShareFinished();
            }
        });
    }

    public static void onShareFinished()
    {
        // Any thread may call this, because the native callback is always posted to the GL thread.
        NorvanexEngine.runOnGLThread(() -> nativeOnShareFinished());
    }

    @Keep
    private static native void nativeOnShareFinished();
}
