/*
 * Builds one ACTION_SEND intent from a ShareContent and starts the chooser for a result. The share
 * type is kept in a field, so the later onActivityResult reports under the same type through
 * shareResultNotifyJNI. If the chooser cannot be started, a fail is reported at once.
 */
package com.ixvotec.share.item;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.ixvotec.share.ShareCommons;
import com.ixvotec.share.ShareContent;

import java.io.File;

/**
 * System share: ACTION_SEND through the chooser, with the image file when there is one, else the
 * text (and link). The chooser's result is reported to the engine under the content's share type.
 */
public class DefaultPlatform extends SharePlatform {

    /**
     * onActivityResult ignores every other request code, so this value must differ from any other
     * request code the hosting activity uses.
     */
    public static final int REQUEST_CODE = 0x5305;

    private final Activity activity;
    /**
     * Each shareContent call overwrites this. If a second share starts before the first returns,
     * the first result is reported under the newer type.
     */
    private int shareType = ShareCommons.TYPE_SYSTEM_SHARE;

    public DefaultPlatform(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void shareContent(ShareContent shareContent) {
        // Example: a type of 0 or -1 becomes TYPE_SYSTEM_SHARE, and any positive type is kept.
        shareType = shareContent.getShareType() > 0 ? shareContent.getShareType() : ShareCommons.TYPE_SYSTEM_SHARE;
        String text = shareContent.getDesc();
        if (!TextUtils.isEmpty(shareContent.getTargetUrl())) {
            // Example: desc "Hi" with url U gives "Hi U", a null desc gives just "U", and an empty
            // desc gives " U".
            text = (text == null ? "" : text + " ") + shareContent.getTargetUrl();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (shareContent.getTitle() != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, shareContent.getTitle());
        }
        // A null or empty path means no image; a path to a missing file also ends in text/plain
        // below.
        File image = TextUtils.isEmpty(shareContent.getImgPath()) ? null : new File(shareContent.getImgPath());
        try {
            if (image != null && image.exists()) {
                // The authority must match a FileProvider declared for this package. For a file
                // outside its configured paths, getUriForFile throws, and the catch below reports
                // that as a fail.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", image);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setType("text/plain");
            }
            activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE);
        } catch (Exception e) {
            // No result will arrive for a chooser that never started, so the fail is reported here
            // instead.
            shareResultNotifyJNI(shareType, ShareCommons.RESULT_FAIL);
        }
    }

    /**
     * The chooser answers RESULT_OK once the user picked an app, else the share was cancelled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        shareResultNotifyJNI(shareType, resultCode == Activity.RESULT_OK ? ShareCommons.RESULT_SUCCESS : ShareCommons.RESULT_CANCEL);
    }
}
