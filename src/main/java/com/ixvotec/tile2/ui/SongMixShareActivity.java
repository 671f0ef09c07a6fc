/*
 * A share screen for a song mix that shows a title and description from its start intent beside a
 * spinning CD image. The user can replace the image from the camera or gallery. Creation
 * initializes MusicTrackPlayMgr from the shared track JSON and plays the record. Resume and pause
 * restart or stop both that playback and the rotation. PictureSelector is created on first use,
 * gets forwarded activity and permission results, and calls back onPictureChanged to swap the
 * image. Sharing first fetches an H5 share URL, then passes the displayed texts to ShareHelper.
 */
package com.ixvotec.tile2.ui;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvotec.util.concurrent.BackgroundThread;
import com.ixvotec.share.ShareCommons;
import com.ixvotec.share.ShareHelper;
import com.ixvotec.tile2.ui.view.CircularImageView;
import com.ixvotec.tiles2.R;
import com.ixvotec.util.HttpUtil;
import com.ixvotec.util.MusicTrackPlayMgr;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.util.PictureSelector;

public class SongMixShareActivity extends Activity implements PictureSelector.IPictureChanged {

    private CircularImageView cdImageView;
    private TextView    songNameView;
    private TextView descriptionView;
    private TextView shareButton;
    private ImageView   closeButton;
    private ImageView cameraButton;
    private ImageView galleryButton;

    private PictureSelector pictureSelector = null;

    private ObjectAnimator rotationAnimator = null;

    /**
     * It is false from a share click until the URL request finishes, and clicks in that time are
     * ignored, so only one request runs at once.
     */
    private boolean shareReady = true;
    private long lastShareTime = 0;

    private String  songTitle = null;
    private String  songDesc  = null;

    /**
     * Public and static, so it is shared across instances. onPictureChanged sets it once a custom
     * image is applied, and onDestroy resets it.
     */
    public static boolean sSelectCustomImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_mix_share);

        // The extras must be read before initViews, because initViews copies songTitle and
        // songDesc into the text views. The reverse order would show empty text.
        readIntentExtras();

        initViews();
        enterImmersiveMode();

        MusicTrackPlayMgr.getInstance().initTrack(ShareCommons.sTrackJson);
        MusicTrackPlayMgr.getInstance().playRecord();

        // The scene id is stored in ShareCommons before any share can start from this screen.
        ShareCommons.sResultShareScene = 8;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MusicTrackPlayMgr.getInstance().onResume();

        // startRotation cancels any running animator first, so repeated resumes never stack
        // animations.
        startRotation(cdImageView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MusicTrackPlayMgr.getInstance().stopRecord();
        // The animator is set to null so that the next onResume builds a fresh one.
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
            rotationAnimator = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        sSelectCustomImage = false;
    }

    private void enterImmersiveMode() {
        // SDK > 18 means API 19+, where SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists. Older versions
        // keep the default system bars.
        if (Build.VERSION.SDK_INT > 18) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(8);
            // setSystemUiVisibility replaces the whole flag set, so this call decides the final
            // state.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private void ensurePictureSelector() {
        // The selector is built on the first camera or gallery click. Until then, onActivityResult
        // and onRequestPermissionsResult have nothing to forward to.
        if (pictureSelector == null) {
            pictureSelector = new PictureSelector(this);
            pictureSelector.setOnPictureChangedListener(this);
        }
    }

    private void initViews() {
        cdImageView  = (CircularImageView) findViewById(R.id.img_CD);

        songNameView = (TextView) findViewById(R.id.song_name);
        songNameView.setText(songTitle);

        descriptionView = (TextView) findViewById(R.id.description);
        descriptionView.setText(songDesc);

        shareButton  = (TextView) findViewById(R.id.btn_share);
        shareButton.setText(NativeUtil.getLanguageTextByKey("shareh5_cm_button_valentine"));
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareReady) {
                    shareSongMix();
                }
            }
        });

        closeButton  = (ImageView) findViewById(R.id.img_btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cameraButton = (ImageView) findViewById(R.id.btn_camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ensurePictureSelector();
                pictureSelector.openCameraWithPermissionCheck();
            }
        });

        galleryButton = (ImageView) findViewById(R.id.btn_gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ensurePictureSelector();
                pictureSelector.openGallery();
            }
        });
    }

    @Override
    public void onPictureChanged(boolean modified, String imagePath) {
        // The image is replaced only for a modified, non-empty path. The rotation restarts in
        // every case.
        if (modified && !TextUtils.isEmpty(imagePath)) {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, null);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

            cdImageView.setImageDrawable(drawable);
            sSelectCustomImage = true;
        }

        startRotation(cdImageView);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (null == intent) {
            return;
        }

        songTitle = intent.getStringExtra("extra_share_title");
        songDesc  = intent.getStringExtra("extra_share_desc");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ShareHelper sees every result first, and then the selector, if it exists, sees the same
        // result.
        ShareHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        if (pictureSelector != null) {
            pictureSelector.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (pictureSelector != null) {
            pictureSelector.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void shareSongMix() {
        // A new share UUID is made for each click, and the button stays disabled until the URL
        // request calls back.
        ShareCommons.generateNewShareUUID();
        shareReady = false;

        HttpUtil.getH5ShareUrl("song_mix", new HttpUtil.IRequestFinishCallback() {
            @Override
            public void onReqFinish() {
                shareReady = true;
                boolean bHasFacebook = NativeUtil.isFacebookInstalled();
                // When NativeUtil.isFacebookInstalled is true, the texts are uploaded for picture
                // composition first, and the share call waits 2000 ms on BackgroundThread.
                if (bHasFacebook) {
                    HttpUtil.uploadSongMixInfoForComposePicture(
                            songNameView.getText().toString(),
                            descriptionView.getText().toString());
                }

                if (bHasFacebook) {
                    BackgroundThread.postDelay(new Runnable() {
                        @Override
                        public void run() {
                            String songName = songNameView.getText().toString();
                            String songDesc = descriptionView.getText().toString();
                            ShareHelper.getInstance().songMixShare(SongMixShareActivity.this, songName, songDesc, null, 2);
                        }
                    }, 2000);
                } else {
                    // Without that check, the share starts at once with the texts currently shown.
                    String songName = songNameView.getText().toString();
                    String songDesc = descriptionView.getText().toString();
                    ShareHelper.getInstance().songMixShare(SongMixShareActivity.this, songName, songDesc, null, 2);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startRotation(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        if (rotationAnimator != null) {
            rotationAnimator.cancel();
        }

        // One turn of 360° every 15,000 ms with a linear interpolator is 24° per second. The turn
        // restarts from 0 without end until cancel.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);

        animator.setDuration(15 * 1000L);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());

        animator.start();
        rotationAnimator = animator;
    }


    public static void start(Context context, String title, String description){
        Intent intent = new Intent(context, SongMixShareActivity.class);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // These keys must match the ones read in readIntentExtras.
        intent.putExtra("extra_share_title", title);
        intent.putExtra("extra_share_desc", description);
        context.startActivity(intent);
    }

}
