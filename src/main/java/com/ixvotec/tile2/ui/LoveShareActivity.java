/*
 * Lets the user build a themed greeting card screen and share it through ShareHelper. The theme
 * number from the launching intent picks the bless texts, colours and drawables, so it must be
 * read before bindViews and initContent run. A ViewPager of editable bless texts, a "dear" label
 * and a free-text field supply the card text. A tap on share copies these into static uploadInfos
 * and asks ShareHelper to share, and ShareHelper's onShare callback then builds the description
 * and sends it. The CD picture can be replaced from the camera or the gallery through
 * PictureSelector, and it spins without end while the screen is resumed.
 */
package com.ixvotec.tile2.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixvotec.util.concurrent.BackgroundThread;
import com.ixvotec.share.ShareCommons;
import com.ixvotec.share.ShareContent;
import com.ixvotec.share.ShareHelper;
import com.ixvotec.tile2.ui.view.CircularImageView;
import com.ixvotec.tiles2.R;
import com.ixvotec.util.CMLog;
import com.ixvotec.util.HttpUtil;
import com.ixvotec.util.MemUtil;
import com.ixvotec.util.MusicTrackPlayMgr;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.util.PictureSelector;

import java.io.File;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxHelper;

import dev.norvanex.app.AppActivity;

/**
 * Single activity that acts as its own click handler, picture-change receiver and share listener;
 * it registers itself with the ShareHelper singleton in onCreate and unregisters in onDestroy.
 */
public class LoveShareActivity extends Activity implements View.OnClickListener,
        PictureSelector.IPictureChanged, ShareHelper.IShareListener {
    /**
     * Intent extra holding the theme number; readTypeFromIntent falls back to 0 when it is absent,
     * and every theme lookup maps 0 or unknown values to the first theme's resources.
     */
    public static final String KEY_TYPE = "key_type";
    private static String TAG = "LoveShareActivity";

    // 1 while this screen is open, -1 otherwise
    public static int uploadTrackTag = -1;

    // user input: {sendStr, fromStr, dearStr}
    public static String[] uploadInfos =
            new String[3];

    private View rootView;

    private ImageView openCameraButton;
    private ImageView openGalleryButton;
    private ImageView closeButton;

    private Bitmap cdBitmap;
    private CircularImageView cdImage;
    private ImageView cdShadow;
    private ObjectAnimator rotateAnimator;

    private View dashLineView;

    private EditText blessEdit;
    private ViewPager blessPager;
    private ImageView arrowLeft;
    private ImageView arrowRight;

    private TextView shareButton;
    private TextView songNameText;
    private TextView dearText;

    /**
     * Created lazily on the first camera, gallery or CD tap, so the permission and activity-result
     * forwards must null-check it.
     */
    private PictureSelector pictureSelector = null;
    private BlessPagerAdapter pagerAdapter = null;

    /**
     * Theme number; 1, 2 and 3 select their own resources, and any other value uses theme 1
     * visuals.
     */
    private int themeType;

    /**
     * Texts shown on the pager pages; destroyItem overwrites entries with whatever the user typed,
     * so this array holds the edited text, not the originals.
     */
    private String[] blessTexts;
    /**
     * Separate array with the untouched texts; getDefaultBlessTexts builds a fresh array, so edits
     * written into blessTexts never reach it.
     */
    private String[] defaultBlessTexts;

    /**
     * Also registers this activity as the picture listener, so onPictureChanged is only ever
     * called once a selector exists.
     */
    private void ensurePictureSelector() {
        if (pictureSelector == null) {
            pictureSelector = new PictureSelector(this);
            pictureSelector.setOnPictureChangedListener(this);
        }
    }

    /**
     * Entry point for other code; the type becomes themeType in onCreate, for example type 2 loads
     * the word2x texts and the _2 drawables.
     */
    public static void invokeActivity(Context context, int type) {
        Intent intent = new Intent(context, LoveShareActivity.class);
        intent.putExtra(KEY_TYPE, type);
        context.startActivity(intent);
    }

    /**
     * Runs on both resume and pause so the hidden system bars come back after other screens, such
     * as the camera or the share dialog, have changed them; SDK_INT > 18 means API 19 or later,
     * where IMMERSIVE_STICKY exists.
     */
    private void applyImmersiveMode() {
        if (Build.VERSION.SDK_INT > 18) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(8);
            // Hides the status and navigation bars, lays content out behind them, and lets a swipe
            // show them only briefly before they hide again.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Returns four localized texts for the theme: three theme-specific lines plus one shared line.
     * Types 0 and 1 share the word1x keys, and an unknown type falls into the default branch.
     */
    private String[] getBlessTexts(int type) {
        String[] blesses;
        switch (type) {
            case 0:
            default:
                blesses =
                        new String[]{
                                NativeUtil.getLanguageTextByKey("share_valentine_word11"),
                                NativeUtil.getLanguageTextByKey("share_valentine_word12"),
                                NativeUtil.getLanguageTextByKey("share_valentine_word13"),
                                NativeUtil.getLanguageTextByKey("shareh5_cm_words_5")
                        };

                break;
            case 1:
                blesses = new String[]{
                        NativeUtil.getLanguageTextByKey("share_valentine_word11"),
                        NativeUtil.getLanguageTextByKey("share_valentine_word12"),
                        NativeUtil.getLanguageTextByKey("share_valentine_word13"),
                        NativeUtil.getLanguageTextByKey("shareh5_cm_words_5")

                };

                break;
            case 2:
                blesses = new String[]{
                        NativeUtil.getLanguageTextByKey("share_valentine_word21"),
                        NativeUtil.getLanguageTextByKey("share_valentine_word22"),
                        NativeUtil.getLanguageTextByKey("share_valentine_word23"),
                        NativeUtil.getLanguageTextByKey("shareh5_cm_words_5")

                };

                break;
            case 3:
                blesses = new String[]{
                        NativeUtil.getLanguageTextByKey("share_valentine_word31"),
                        NativeUtil.getLanguageTextByKey("share_valentine_word32"),
                        NativeUtil.getLanguageTextByKey("share_valentine_word33"),
                        NativeUtil.getLanguageTextByKey("shareh5_cm_words_5")
                };
                break;
        }
        return blesses;
    }

    /**
     * Builds the same key lists as getBlessTexts, but as its own array, so it keeps the original
     * wording for comparison after the user edits pages.
     */
    private String[] getDefaultBlessTexts(int type) {
        String[] blesses;
        switch (type) {
            case 0:
            default:
                blesses =
                        new String[]{
                                NativeUtil.getLanguageTextByKey("share_valentine_word11"),
                                NativeUtil.getLanguageTextByKey("share_valentine_word12"),
                                NativeUtil.getLanguageTextByKey("share_valentine_word13"),
                                NativeUtil.getLanguageTextByKey("shareh5_cm_words_5")
                        };
                break;
            case 1:
                blesses = new String[]{
                        NativeUtil.getLanguageTextByKey("share_valentine_word11"),
                        NativeUtil.getLanguageTextByKey("share_valentine_word12"),
                        NativeUtil.getLanguageTextByKey("share_valentine_word13"),
                        NativeUtil.getLanguageTextByKey("shareh5_cm_words_5")

                };
                break;
            case 2:
                blesses = new String[]{
                        NativeUtil.getLanguageTextByKey("share_valentine_word21"),
                        NativeUtil.getLanguageTextByKey("share_valentine_word22"),
                        NativeUtil.getLanguageTextByKey("share_valentine_word23"),
                        NativeUtil.getLanguageTextByKey("shareh5_cm_words_5")
                };
                break;
            case 3:
                blesses = new String[]{
                        NativeUtil.getLanguageTextByKey("share_valentine_word31"),
                        NativeUtil.getLanguageTextByKey("share_valentine_word32"),
                        NativeUtil.getLanguageTextByKey("share_valentine_word33"),
                        NativeUtil.getLanguageTextByKey("shareh5_cm_words_5")
                };
                break;
        }
        return blesses;
    }

    /**
     * Reads share_CD_bg.jpg from the app's private files directory and, whenever it exists,
     * replaces the CD picture on every resume; when the file is absent the themed CD bitmap set in
     * bindViews stays.
     */
    private void restoreCdImage() {
        File file = getFileStreamPath("share_CD_bg.jpg");
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            cdImage.setImageDrawable(drawable);
        }
    }

    /**
     * Clamps at the first page; for example at page 0 nothing happens.
     */
    private void gotoPreviousPage() {
        int page = blessPager.getCurrentItem();
        if (page > 0) {
            blessPager.setCurrentItem(page - 1);
        }
    }

    /**
     * Clamps at the last page; with four texts, page 3 stays put and page 2 moves to 3.
     */
    private void gotoNextPage() {
        int page = blessPager.getCurrentItem();
        if (page < blessTexts.length - 1) {
            blessPager.setCurrentItem(page + 1);
        }
    }

    /**
     * A null intent keeps the previous themeType; a missing extra resets it to 0.
     */
    private void readTypeFromIntent(Intent intent) {
        if (intent != null) {
            themeType = intent.getIntExtra(KEY_TYPE, 0);
        }
    }

    /**
     * Restarts the spin from 0 degrees each call. It is called from onResume and after every
     * picture change, so the old animator is cancelled first; otherwise two animators would drive
     * the same rotation property.
     */
    @TargetApi(11)
    private void startRotateAnimation(View view) {
        if (Build.VERSION.SDK_INT < 11) {
            return;
        }
        // One full turn per 15000 ms with a linear interpolator, that is 24 degrees per second,
        // repeated without end.
        long duration = 15000;
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
        rotateAnimator =
                ObjectAnimator.ofFloat(view, "rotation", 0, 360);
        rotateAnimator.setDuration(duration);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.start();
    }

    /**
     * Every close path, including the early exit in onCreate and the close button, notifies the
     * native side and clears uploadTrackTag before the activity goes away.
     */
    @Override
    public void finish() {
        NativeUtil.onShareH5ViewClosed();
        CMLog.debug(TAG, "finish");
        uploadTrackTag = -1;
        super.finish();
    }

    /**
     * Results go to both ShareHelper and the picture selector; each of them decides whether the
     * request code belongs to it.
     */
    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        ShareHelper.getInstance().onActivityResult(arg0, arg1, arg2);
        if (pictureSelector != null) {
            pictureSelector.onActivityResult(arg0, arg1, arg2);
        }
    }

    /**
     * Routes all seven registered views; the CD image and the gallery button both open the
     * gallery.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.btn_share: {
                // Snapshot of the three texts at tap time; bottomSendStr is final because the
                // delayed runnable below still reads it up to 2 seconds later.
                final String bottomSendStr = blessEdit.getText().toString();

                // Text of the visible page, or an empty string if that page's EditText has not
                // been created yet.
                String fromStr = pagerAdapter.getCurrentText();
                uploadInfos[0] = bottomSendStr;
                uploadInfos[1] = fromStr;
                uploadInfos[2] = dearText.getText().toString();

                int currentPage = blessPager.getCurrentItem();
                boolean isDefaultText = defaultBlessTexts[currentPage].equals(fromStr);

                // reset global uuid
                ShareCommons.generateNewShareUUID();

                HttpUtil.getH5ShareUrl("valentine_2017", null);
                boolean isFacebookInstalled =  NativeUtil.isFacebookInstalled();
                // Picture composing depends only on the install check; when it is false the share
                // starts at once without the upload.
                boolean needComposePicture = isFacebookInstalled;

                if (needComposePicture) {
                    HttpUtil.uploadValentineInfoForComposePicture( );
                }

                // Throttle: a tap is accepted only when more than shareIntervalMs has passed since
                // the last accepted one, for example last at 1000 ms and tap at 1500 ms gives 500,
                // not above 800, so it is ignored. The UUID, URL and upload calls above still run
                // on every tap.
                long time = System.currentTimeMillis();
                if ((time - lastShareTime) > shareIntervalMs) {
                    lastShareTime = time;
                    if (needComposePicture) {
                        // give the upload time before sharing
                        BackgroundThread.postDelay(new Runnable() {
                            @Override
                            public void run() {
                                ShareHelper.getInstance().loveShare(null, 2,
                                        bottomSendStr);
                            }
                        }, 2000);
                    } else {
                        ShareHelper.getInstance().loveShare(null, 2, bottomSendStr);
                    }
                }
            }
            break;
            // Tapping the CD picture works as a shortcut for the gallery button.
            case R.id.img_CD: {
                ensurePictureSelector();
                pictureSelector.openGallery();
            }
            break;
            case R.id.img_arrow_left:
                gotoPreviousPage();
                break;
            case R.id.img_arrow_right:
                gotoNextPage();
                break;
            case R.id.img_btn_close:
                finish();
                break;
            case R.id.img_open_camera: {
                ensurePictureSelector();
                pictureSelector.openCameraWithPermissionCheck();
            }
            break;
            case R.id.img_open_gallery: {
                ensurePictureSelector();
                pictureSelector.openGallery();
            }
            break;
        }
    }

    /**
     * themeType is read before the views are bound because bindViews picks drawables and colours
     * by it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CMLog.debug(TAG, "onCreate");
        readTypeFromIntent(getIntent());
        // Without the main activity reference there is nothing to initialize Cocos2dxHelper with
        // in initContent, so the screen closes before any view is inflated.
        if (AppActivity.getActivityRef() == null) {
            finish();
            return;
        }
        // bindViews must come before initContent, which writes into dearText, shareButton,
        // songNameText and blessPager.
        setContentView(R.layout.activity_love);
        bindViews();
        initContent();
        ShareHelper.getInstance().setOnShareListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the singleton's listener so it no longer calls back into this destroyed activity.
        ShareHelper.getInstance().setOnShareListener(null);
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            rotateAnimator = null;
        }
        // The bitmap is freed at most once; isRecycled guards a second recycle, and the field is
        // nulled afterwards.
        if (cdBitmap != null && !cdBitmap.isRecycled()) {
            cdBitmap.recycle();
            cdBitmap = null;
            System.gc();
        }
    }

    /**
     * Only updates themeType; views already bound keep their old theme, while pages created later
     * take their colour from the new value.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        readTypeFromIntent(intent);
    }

    /**
     * Record playback stops while the screen is hidden; onResume hands control back to the track
     * player.
     */
    @Override
    protected void onPause() {
        super.onPause();
        applyImmersiveMode();
        MemUtil.log(TAG + " onPause", this);
        MusicTrackPlayMgr.getInstance().stopRecord();
    }

    /**
     * A failed or empty pick keeps the current picture, but the spin still restarts in both cases.
     */
    @Override
    public void onPictureChanged(boolean result, String filePath) {
        if (result && !TextUtils.isEmpty(filePath)) {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, null);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            cdImage.setImageDrawable(drawable);
        }
        // SDK_INT > 10 means API 11 or later, the level ObjectAnimator needs.
        if (Build.VERSION.SDK_INT > 10) {
            startRotateAnimation(cdImage);
        }
    }

    /**
     * Forwarded so the selector can finish a camera open that was waiting on a permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (pictureSelector != null) {
            pictureSelector.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs after a returning camera or gallery result, so restoreCdImage here can replace a
     * picture set in onPictureChanged whenever the stored file exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        restoreCdImage();
        applyImmersiveMode();
        CMLog.debug(TAG, "onResume");
        MemUtil.log(TAG + " onResume ", this);
        // Also restarts the spin from 0 degrees after each pause.
        startRotateAnimation(cdImage);
        MusicTrackPlayMgr.getInstance().onResume();
    }

    /**
     * Called by ShareHelper during a share; the description is dear text, a space, the typed text
     * and the page text, with no separator between the last two, for example "Dear:" + " " + "Ann"
     * + "Hi" gives "Dear: AnnHi".
     */
    @Override
    public void onShare(ShareContent content) {
        StringBuilder sb = new StringBuilder();
        sb.append(dearText.getText());
        sb.append(" ");
        sb.append(blessEdit.getText().toString());
        // Reads the page text live, not from uploadInfos, so edits made after the tap are
        // included.
        sb.append(pagerAdapter.getCurrentText());
        content.setDesc(sb.toString());
        ShareHelper.getInstance().sharePlatform(this, content);
    }

    /**
     * Activity.onTouchEvent only receives touches that no view consumed, so tapping empty space
     * closes the keyboard of the free-text field.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 强制隐藏键盘
        imm.hideSoftInputFromWindow(blessEdit.getWindowToken(), 0);
        return super.onTouchEvent(event);
    }

    /**
     * Needs themeType and bound views; starts the track player, fills the localized labels and
     * builds the pager.
     */
    void initContent() {
        Cocos2dxHelper.init(AppActivity.getActivityRef());
        MusicTrackPlayMgr.getInstance().initTrack(ShareCommons.sTrackJson);
        MusicTrackPlayMgr.getInstance().playRecord();
        String dearValentine = NativeUtil.getLanguageTextByKey("shareh5_cm_dear_valentine");
        dearText.setText(dearValentine + ":");
        String shareText = NativeUtil.getLanguageTextByKey("shareh5_cm_button_valentine");
        shareButton.setText(shareText);
        String songName = NativeUtil.getLanguageTextByKey("share_valentine_tit");
        songNameText.setText(songName);

        // Marks the screen as open; finish sets it back to -1.
        uploadTrackTag = 1;

        // Both arrays come from separate calls, so later edits to blessTexts leave the defaults
        // untouched.
        blessTexts = getBlessTexts(themeType);
        defaultBlessTexts = getDefaultBlessTexts(themeType);

        pagerAdapter = new BlessPagerAdapter();
        blessPager.setAdapter(pagerAdapter);
        // Opens on the second text; the page listener is added afterwards, so this jump does not
        // update the arrows, which keep their layout visibility.
        blessPager.setCurrentItem(1);

        // Only page selection matters here; the scroll callbacks are left empty.
        blessPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            // Hides the arrow that cannot move further; with four texts, page 0 hides the left
            // arrow and page 3 hides the right one.
            @Override
            public void onPageSelected(int arg0) {
                if (arg0 == 0) {
                    arrowLeft.setVisibility(View.INVISIBLE);
                } else {
                    arrowLeft.setVisibility(View.VISIBLE);
                }
                if (arg0 == blessTexts.length - 1) {
                    arrowRight.setVisibility(View.INVISIBLE);
                } else {
                    arrowRight.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Looks up each view and applies the theme's drawables and colours, then registers this
     * activity for clicks on the seven tappable views.
     */
    void bindViews() {
        arrowLeft = (ImageView) findViewById(R.id.img_arrow_left);
        // update the resId according to the specific titleType.
        arrowLeft.setBackgroundDrawable(getResources().getDrawable(getArrowLeftRes(themeType)));
        arrowRight = (ImageView) findViewById(R.id.img_arrow_right);
        arrowRight.setBackgroundDrawable(getResources().getDrawable(getArrowRightRes(themeType)));
        closeButton = (ImageView) findViewById(R.id.img_btn_close);
        openCameraButton = (ImageView) findViewById(R.id.img_open_camera);
        openGalleryButton = (ImageView) findViewById(R.id.img_open_gallery);
        cdShadow = (ImageView) findViewById(R.id.cd_shadow);
        cdShadow.setBackgroundDrawable(getResources().getDrawable(getCdShadowRes(themeType)));
        shareButton = (TextView) findViewById(R.id.btn_share);
        dearText = (TextView) findViewById(R.id.txt_dear);
        dearText.setTextColor(getResources().getColor(getTextColorRes(themeType)));
        songNameText = (TextView) findViewById(R.id.txt_song_name);
        songNameText.setTextColor(getResources().getColor(getTextColorRes(themeType)));
        rootView = findViewById(R.id.root_view);
        rootView.setBackgroundDrawable(getResources().getDrawable(getRootBackgroundRes(themeType)));
        dashLineView = findViewById(R.id.view_dash_line);
        dashLineView.setBackgroundDrawable(getResources().getDrawable(getDashLineRes(themeType)));

        // Starts with the theme's CD bitmap; the cast assumes that resource decodes as a
        // BitmapDrawable.
        cdImage = (CircularImageView) findViewById(R.id.img_CD);
        BitmapDrawable backgroundDrawable =
                (BitmapDrawable) getResources().getDrawable(getCdBackgroundRes(themeType));
        cdImage.setImageBitmap(backgroundDrawable.getBitmap());
        blessPager = (ViewPager) findViewById(R.id.viewpager_bless);
        blessEdit = (EditText) findViewById(R.id.edt_send_bless_to);
        blessEdit.setTextColor(getResources().getColor(getTextColorRes(themeType)));
        arrowLeft.setOnClickListener(this);
        openCameraButton.setOnClickListener(this);
        openGalleryButton.setOnClickListener(this);
        arrowRight.setOnClickListener(this);
        cdImage.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    /**
     * The other theme lookups use the same mapping: 1, 2 and 3 pick their own resource, and 0 or
     * any other value falls back to the _1 resource.
     */
    private int getRootBackgroundRes(int titlyType) {
        switch (titlyType) {
            case 1:
                return R.drawable.love_bg_1;
            case 2:
                return R.drawable.love_bg_2;
            case 3:
                return R.drawable.love_bg_3;
            default:
                return R.drawable.love_bg_1;
        }

    }

    private int getCdBackgroundRes(int titleType) {
        switch (titleType) {
            case 1:
                return R.drawable.lov_cd_bg_1;
            case 2:
                return R.drawable.lov_cd_bg_2;
            case 3:
                return R.drawable.lov_cd_bg_3;
            default:
                return R.drawable.lov_cd_bg_1;
        }
    }

    private int getCdShadowRes(int titleType) {
        switch (titleType) {
            case 1:
                return R.drawable.love_share_cd_shadow_1;
            case 2:
                return R.drawable.love_share_cd_shadow_2;
            case 3:
                return R.drawable.love_share_cd_shadow_3;

            default:
                return R.drawable.love_share_cd_shadow_1;
        }
    }

    /**
     * Colour for the pager's EditText pages, read in getPageView when a page is first created.
     */
    private int getBlessColorRes(int titlyType) {
        switch (titlyType) {
            case 1:
                return R.color.lov_defaultBlesses_type_1;
            case 2:
                return R.color.lov_defaultBlesses_type_2;
            case 3:
                return R.color.lov_defaultBlesses_type_3;
            default:
                return R.color.lov_defaultBlesses_type_1;
        }
    }

    private int getArrowLeftRes(int titlyType) {
        switch (titlyType) {
            case 1:
                return R.drawable.love_arrow_left_1;
            case 2:
                return R.drawable.love_arrow_left_2;
            case 3:
                return R.drawable.love_arrow_left_3;
            default:
                return R.drawable.love_arrow_left_1;
        }
    }

    private int getArrowRightRes(int titlyType) {
        switch (titlyType) {
            case 1:
                return R.drawable.love_arrow_right_1;
            case 2:
                return R.drawable.love_arrow_right_2;
            case 3:
                return R.drawable.love_arrow_right_3;
            default:
                return R.drawable.love_arrow_right_1;

        }
    }

    private int getDashLineRes(int titlyType) {
        switch (titlyType) {
            case 1:
                return R.drawable.lov_line_interval_1;
            case 2:
                return R.drawable.lov_line_interval_2;
            case 3:
                return R.drawable.lov_line_interval_3;
            default:
                return R.drawable.lov_line_interval_1;
        }
    }

    /**
     * Shared text colour for the dear label, the song title and the free-text field.
     */
    private int getTextColorRes(int titlyType) {
        switch (titlyType) {
            case 1:
                return R.color.lov_type_1;
            case 2:
                return R.color.lov_type_2;
            case 3:
                return R.color.lov_type_3;
            default:
                return R.color.lov_type_1;
        }
    }

    /**
     * Minimum gap between accepted share taps; it is static, so every instance shares it.
     */
    private static int shareIntervalMs = 800;

    /**
     * Time of the last accepted share tap, per instance; 0 lets the first tap through.
     */
    private long lastShareTime = 0;

    /**
     * Supplies one editable page per bless text, keeps each page's EditText for reuse, and writes
     * edits back into blessTexts when a page is removed.
     */
    class BlessPagerAdapter extends PagerAdapter {
        /**
         * Cache of page views keyed by position; entries are never removed, so a page scrolled
         * away and back reuses the same EditText.
         */
        HashMap<Integer, EditText> pageViews = new HashMap<Integer, EditText>(5);

        /**
         * Returns the cached view for a position or builds a centred, bold, 20-unit, borderless
         * EditText in the bless colour and caches it.
         */
        EditText getPageView(int position) {
            EditText pageView = null;
            if (pageViews.get(position) != null) {
                pageView = pageViews.get(position);
            } else {
                pageView = new EditText(LoveShareActivity.this);
                Resources resources = getResources();
                pageView.setTextColor(resources.getColor(getBlessColorRes(themeType)));
                pageView.setBackgroundDrawable(null);
                pageView.setPadding(0, 0, 0, 0);
                pageView.setTextSize(20);
                pageView.setGravity(Gravity.CENTER);
                pageView.getPaint().setFakeBoldText(true);
                pageViews.put(position, pageView);
            }
            return pageView;
        }

        /**
         * Reads from the cache rather than blessTexts, so it returns live typing; a page never
         * instantiated yields an empty string.
         */
        public String getCurrentText() {
            int currentPage = blessPager.getCurrentItem();
            String currentText = "";
            EditText pageView = pageViews.get(currentPage);
            if (pageView != null) {
                currentText = pageView.getText().toString();
            }
            return currentText;
        }

        /**
         * Saves the page's text into blessTexts before removing the view, so instantiateItem can
         * restore it later.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            EditText pageView = pageViews.get(position);
            if (pageView != null) {
                String currentText = pageView.getText().toString();
                blessTexts[position] = currentText;
            }
            container.removeView((View) object);
        }

        /**
         * Page count follows blessTexts, four for every theme.
         */
        @Override
        public int getCount() {
            return blessTexts.length;
        }

        /**
         * Sets the text from blessTexts each time, so a reused EditText shows the last saved edit.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String note = blessTexts[position];
            View pageView = getPageView(position);
            if (pageView instanceof EditText) {
                EditText editView = (EditText) pageView;
                editView.setText(note);
            }
            container.addView(pageView);
            return pageView;
        }

        /**
         * Pages are the views themselves, so identity comparison is enough.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }
}
