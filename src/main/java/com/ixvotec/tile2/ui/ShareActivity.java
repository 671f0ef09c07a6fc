/*
 * Shows a share screen with the song name, score, a star or crown rank and a spinning disc cover,
 * and sends share taps to the ShareHelper singleton. Camera, gallery and disc taps go through a
 * lazily built PictureSelector, which gets activity and permission results forwarded and reports
 * picks through onPictureChanged. On a first share, a Handler posts delayed messages that pop up
 * two tips in turn, one before and one after a picture is chosen. onResume starts the spin, pulses
 * and music track, and onPause removes queued messages and stops them again.
 */
package com.ixvotec.tile2.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvotec.share.ShareCommons;
import com.ixvotec.share.ShareContent;
import com.ixvotec.share.ShareHelper;
import com.ixvotec.tile2.ui.view.CircularImageView;
import com.ixvotec.tile2.ui.view.ScoreRankView;
import com.ixvotec.tiles2.R;
import com.ixvotec.util.CMLog;
import com.ixvotec.util.Commons;
import com.ixvotec.util.Helper;
import com.ixvotec.util.JumpAnimator;
import com.ixvotec.util.MemUtil;
import com.ixvotec.util.MusicTrackPlayMgr;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.util.PictureSelector;
import com.ixvotec.util.SharePreferenceHelper;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxHelper;

public class ShareActivity extends Activity implements View.OnClickListener,
		ShareHelper.IShareListener, PictureSelector.IPictureChanged {
	private static final String TAG = "ShareActivity";

	/**
	 * Handler message codes; each show code queues its matching dismiss code 5 s later.
	 */
	private static final int SHOW_FIRST_TIP_MSG = 1;
	private static final int SHOW_SECONED_TIP_MSG = 2;
	private static final int DISMISS_FIRST_TIPS = 3;
	private static final int DISMISS_SECONED_TIPS = 4;
	/**
	 * showType value that adds the pulsing light and jumping share button and, in the default
	 * theme, the special music disc art.
	 */
	private static final int TYPE_MUSIC_SHARE = 1;
	/**
	 * Minimum gap between accepted share taps, compared against lastShareTime in onClick.
	 */
	private static int shareIntervalMs = 800;
	private int showType = 0;
	private Typeface typeface = null;
	/**
	 * True only while the first-share tips apply; tapping the disc turns it off, and onDestroy
	 * clears the stored preference only if it is still true.
	 */
	private boolean isFirstShare = false;

	private ImageView openCameraView;
	private ImageView openGalleryView;
	private ImageView lightView;

	private CircularImageView cdImageView;
	private TextView shareButton;
	private TextView songNameView;
	private TextView scoreView;
	private ImageView closeButton;

	private PictureSelector pictureSelector = null;
	private PopupWindow popupWindow = null;
	/**
	 * Set when the first tip shows and cleared by a camera or gallery tap; while true the two
	 * picture buttons keep pulsing in turn.
	 */
	private boolean awaitingPicture = false;
	/**
	 * Set once the first tip is actually shown, so onResume does not queue it again and
	 * onPictureChanged knows to follow with the second tip.
	 */
	private boolean tipShown = false;
	private boolean sharedFlag = false;

	private ScoreRankView scoreRankView;
	private boolean specialTheme = false;

	private long lastShareTime = 0;
	private String songName;

	private ObjectAnimator spinAnimator = null;
	private JumpAnimator shareJump = null;
	private AnimatorSet lightPulseSet = null;
	/**
	 * Cleared before the light's animator set is cancelled, so the end callback does not restart
	 * the pulse.
	 */
	private boolean lightPulsing = false;

	/**
	 * Callers pass 1 for the music layout; any other value, like a missing extra, gives the
	 * default one.
	 */
	public static void invokeActivity(Context context, int type) {
		CMLog.debug(TAG, "invokeActivity");
		Intent intent = new Intent(context, ShareActivity.class);
		intent.putExtra("show_type", type);
		context.startActivity(intent);
	}

	/**
	 * Built on first use, so the listener is registered once per instance; onDestroy drops the
	 * reference.
	 */
	private void ensurePictureSelector() {
		if (pictureSelector == null) {
			pictureSelector = new PictureSelector(this);
			pictureSelector.setOnPictureChangedListener(this);
		}
	}

	private void showCdView() {
		cdImageView.setVisibility(View.VISIBLE);
	}

	private int getScoreLevel() {
		return Helper.getScoreLevel();
	}

	/**
	 * Runs on the main thread; onPause drops pending messages, so a tip queued for 500 ms never
	 * appears if the screen leaves first.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (Build.VERSION.SDK_INT < 11) {
				return;
			}
			switch (msg.what) {
			case SHOW_FIRST_TIP_MSG:
				View popUpView = LayoutInflater.from(ShareActivity.this)
						.inflate(R.layout.pop_up_from_right, null);
				String popUpStr = getString(R.string.tip_one);
				showPopupTip(popUpView, popUpStr);
				awaitingPicture = true;
				playPulseAnimation(openGalleryView);
				int[] popWinLocation = new int[2];
				openCameraView.getLocationOnScreen(popWinLocation);
				popupWindow.getContentView().getMeasuredWidth();
				// Places the tip left of and above the camera icon: x is the camera's left edge
				// minus the gallery width and 15 dp, y is its top minus its height and 10 dp; a
				// camera at (600, 900) px with 100 px icons at 2x density gives (470, 780).
				int popX = popWinLocation[0] - openGalleryView.getWidth()
						- Commons.dp2px(15);
				int popY = popWinLocation[1] - Commons.dp2px(10)
						- openCameraView.getHeight();

				popupWindow.showAtLocation(openGalleryView, Gravity.TOP
						| Gravity.LEFT, popX, popY);
				// Five seconds later whatever popupWindow then holds is dismissed, which is a
				// newer tip if one has replaced this one.
				handler.sendEmptyMessageDelayed(DISMISS_FIRST_TIPS, 5000);
				tipShown = true;
				break;

			case SHOW_SECONED_TIP_MSG:
				View popUpView2 = LayoutInflater.from(ShareActivity.this)
						.inflate(R.layout.pop_up_from_right, null);
				String popUpStr2 = getString(R.string.tip_two);
				showPopupTip(popUpView2, popUpStr2);
				// Fixed offset of 20 dp and 100 dp from the screen's top-left; the disc view only
				// supplies the window token.
				popupWindow.showAtLocation(cdImageView, Gravity.TOP | Gravity.LEFT,
						Commons.dp2px(20), Commons.dp2px(100));
				handler.sendEmptyMessageDelayed(DISMISS_SECONED_TIPS, 5000);
				break;

			// Both dismiss codes null the field so the next showPopupTip starts from nothing.
			case DISMISS_FIRST_TIPS:
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				break;

			case DISMISS_SECONED_TIPS:
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Reapplied in both onResume and onPause, and only on API 19 and later, where sticky immersive
	 * mode exists.
	 */
	private void hideSystemUi() {
		if (Build.VERSION.SDK_INT > 18) {
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(8);
			// Hide both the navigation bar and the status bar in sticky immersive mode.
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	/**
	 * Any earlier tip is dismissed first so only one popup is held at a time; the caller still has
	 * to show the new window.
	 */
	private void showPopupTip(View contentView, String tips) {
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			popupWindow = null;
		}
		popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
		TextView popTextView = (TextView) contentView
				.findViewById(R.id.txt_popup_window_content);
		popTextView.setText(tips);
		applyTypeface(popTextView);

	}

	/**
	 * The share button's background and bottom margin depend on specialTheme, and the disc's
	 * default art on showType, so onCreate sets both before this call.
	 */
	private void initViews() {
		scoreView = (TextView) findViewById(R.id.txt_game_score);
		songNameView = (TextView) findViewById(R.id.txt_song_name);
		songNameView.setText(songName);
		applyTypeface(songNameView);
		applyTypeface(scoreView);
		scoreView.setText(ShareCommons.sScore);
		shareButton = (TextView) findViewById(R.id.btn_share);
		shareButton.setText(NativeUtil
				.getLanguageTextByKey("share_title"));

		openCameraView = (ImageView) findViewById(R.id.img_open_camera);
		openGalleryView = (ImageView) findViewById(R.id.img_open_gallery);
		lightView = (ImageView) findViewById(R.id.img_light);
		cdImageView = (CircularImageView) findViewById(R.id.img_CD);
		closeButton = (ImageView) findViewById(R.id.img_btn_close);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) shareButton
				.getLayoutParams();

		if (!specialTheme) {
			shareButton.setBackgroundResource(R.drawable.bnt_share_xmas_h5_normal);
			shareButton.setTextColor(getResources().getColor(R.color.share_btn_text_blue));

			layoutParams.bottomMargin = Commons.dp2px(50);
			shareButton.setLayoutParams(layoutParams);
			if (TYPE_MUSIC_SHARE == showType) {
				cdImageView.setImageDrawable(getResources().getDrawable(
						R.drawable.cd_default_bg_special_music));
			} else {
				cdImageView.setImageDrawable(getResources().getDrawable(
						R.drawable.cd_default_bg));
			}
		} else {
			shareButton.setBackgroundResource(R.drawable.bnt_share_xmas_h5);
			shareButton.setTextColor(getResources().getColor(R.color.share_btn_text_white));

			int hitePixel = Commons.dp2px(30);
			layoutParams.bottomMargin = hitePixel;
			shareButton.setLayoutParams(layoutParams);
			cdImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.cd_default_bg));
		}

		scoreRankView = (ScoreRankView) findViewById(R.id.score_rank_view);
		int level = getScoreLevel();
		// levels below 4 are shown as stars, higher levels as crowns
		boolean showStars = (level < 4);
		int drawRes, initRank;
		if (showStars) {
			// Stars use level mod 4 and crowns use level minus 3: level 2 gives rank 2 with the
			// star icon, level 6 gives rank 3 with the crown icon.
			level = level % 4;
		} else {
			level = level - 3;
		}
		initRank = level;
		drawRes = showStars ? R.drawable.icon_star : R.drawable.icon_crown;
		scoreRankView.setRankResource(drawRes, initRank);
		shareButton.setOnClickListener(this);
		cdImageView.setOnClickListener(this);
		openGalleryView.setOnClickListener(this);
		openCameraView.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}

	/**
	 * Looks in the app's private files directory; when the cover file exists it replaces the
	 * default disc art on every resume.
	 */
	private void loadSavedCover() {
		File file = getFileStreamPath("share_CD_bg.jpg");
		if (file.exists()) {
			Bitmap checkedImage = BitmapFactory.decodeFile(
					file.getAbsolutePath(), null);
			Drawable deDrawable = new BitmapDrawable(getResources(), checkedImage);
			cdImageView.setImageDrawable(deDrawable);
		}
	}

	/**
	 * A null intent keeps the current showType; a missing extra resets it to 0.
	 */
	private void readShowType(Intent convertIntent) {
		if (convertIntent == null) {
			return;
		}
		showType = convertIntent.getIntExtra("show_type", 0);
	}

	/**
	 * Loads the font once and caches it; when loading throws, the error is logged, the text keeps
	 * its default face and the next call tries again.
	 */
	private void applyTypeface(TextView target) {
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(getAssets(),
						"fonts/SofiaSansExtraCondensed.ttf");
			} catch (RuntimeException e) {
				CMLog.error(TAG, e.getMessage());
				typeface = null;
			}
		}
		if (null != typeface) {
			target.setTypeface(typeface);
		}
	}

	private void playJumpAnimation(View target) {
		if (Build.VERSION.SDK_INT < 11) {
			return;
		}
		// Started once and kept across resumes; a new one would take the mid-jump margin as its base.
		if (shareJump != null) {
			return;
		}
		shareJump = new JumpAnimator(target, 1500, 0, 500,
				0.5f);
		shareJump.initIfNecessary();
	}

	@TargetApi(11)
	private void startSpinAnimation(View target) {
		if (Build.VERSION.SDK_INT < 11) {
			return;
		}
		// One full turn every 15 s, repeated forever. The linear interpolator keeps the speed even
		// across restarts. Each call replaces the previous animator on the same view.
		if (spinAnimator != null) {
			spinAnimator.cancel();
		}
		spinAnimator = ObjectAnimator.ofFloat(target,
				"rotation", 0.0f, 360.0f);
		spinAnimator.setDuration(15000);
		spinAnimator.setRepeatMode(ObjectAnimator.RESTART);
		spinAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		spinAnimator.setInterpolator(new LinearInterpolator());
		spinAnimator.start();
	}

	/**
	 * The set's 1500 ms duration goes to each child, and one repeat makes each child run twice, so
	 * a pass of fading to 0.6 and growing to 1.1 lasts 3 s before the listener starts the next.
	 */
	@TargetApi(11)
	private void playPulseAnimation(View target) {
		if (Build.VERSION.SDK_INT < 11) {
			return;
		}
		AnimatorSet animatorSet = new AnimatorSet();
		final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(target, "alpha",
				1, 0.6f, 1);
		fadeOut.setRepeatCount(1);
		fadeOut.setRepeatMode(ObjectAnimator.REVERSE);

		final ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, "scaleX",
				1, 1.1f, 1);
		scaleX.setRepeatCount(1);
		scaleX.setRepeatMode(ObjectAnimator.RESTART);

		final ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, "scaleY",
				1, 1.1f, 1);
		scaleY.setRepeatCount(1);
		scaleY.setRepeatMode(ObjectAnimator.RESTART);

		animatorSet.setDuration(1500);
		animatorSet.playTogether(fadeOut, scaleX, scaleY);
		animatorSet.addListener(new PulseAnimatorListener(target));
		// Only the light's set is kept, since stopAnimations cancels just the light and the spin;
		// the picture-button pulses stop through awaitingPicture.
		if (target == lightView) {
			lightPulseSet = animatorSet;
		}
		animatorSet.start();
	}

	@TargetApi(11)
	private void stopAnimations() {
		lightPulsing = false;
		if (lightPulseSet != null) {
			lightPulseSet.cancel();
		}
		if (spinAnimator != null) {
			spinAnimator.cancel();
		}
	}

	/**
	 * Results go to the ShareHelper singleton and, once built, to the picture selector, whose
	 * camera and gallery requests come back here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		ShareHelper.getInstance()
				.onActivityResult(requestCode, resultCode, data);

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

	/**
	 * Tells the native side the share view closed, as the close button does.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		NativeUtil.onShareH5ViewClosed();
	}

	@Override
	public void onClick(View v) {
		// Only the share button sets a type, so every other tap skips the share request below.
		int type = -1;
		switch (v.getId()) {
		case R.id.btn_share:
			type = 5;
			break;

		// Tapping the disc also ends first-share mode, so the second tip will not follow and
		// onDestroy leaves the stored flag unchanged.
		case R.id.img_CD:
			ensurePictureSelector();
			pictureSelector.openGallery();
			isFirstShare = false;
			break;

		case R.id.img_btn_close:
			NativeUtil.onShareH5ViewClosed();
			finish();
			break;

		case R.id.img_open_camera:
			awaitingPicture = false;
			ensurePictureSelector();
			pictureSelector.openCameraWithPermissionCheck();
			break;

		case R.id.img_open_gallery:
			awaitingPicture = false;
			ensurePictureSelector();
			pictureSelector.openGallery();
			break;

		default:
			break;
		}

		long time = System.currentTimeMillis();

		// Drops taps within 800 ms of the last accepted one: taps at 1000 and 1500 ms send one
		// share, and a third at 1900 ms sends another since 900 > 800; only accepted taps move
		// lastShareTime.
		if (type > 0 && time - lastShareTime > shareIntervalMs) {
			lastShareTime = time;
			// Registers again before each share so onShare reaches this activity.
			ShareHelper.getInstance().setOnShareListener(this);
			String score = NativeUtil.getScore();
			ShareHelper.getInstance().socialShare(score, songName, null, type);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set content view in create
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.activity_share, null);
		setContentView(view);

		readShowType(this.getIntent());

		// specialTheme is fixed false here, so initViews takes its default-theme branch.
		specialTheme = false;

		songName = ShareCommons.sSongName;

		// First share needs both the stored preference, true when unset, and ShareHelper's tip
		// flag.
		isFirstShare = SharePreferenceHelper.getBoolean(
				"key_is_first_shared", true)
				&& ShareHelper.getInstance().isHaveTipFirstShow();

		// Must follow the reads above, since initViews uses songName, showType and specialTheme.
		initViews();
		ShareHelper.getInstance().setOnShareListener(this);

		Cocos2dxHelper.init(this);

		// Starts the track held in ShareCommons; onPause stops it and onResume calls the manager's
		// resume.
		MusicTrackPlayMgr.getInstance().initTrack(ShareCommons.sTrackJson);
		MusicTrackPlayMgr.getInstance().playRecord();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the jump animator created once in onResume.
		if (shareJump != null) {
			shareJump.teardown();
		}
		CMLog.debug(TAG, "onDestroy");
		ShareHelper.getInstance().setOnShareListener(null);
		ShareHelper.getInstance().destory();

		// Only a screen still in first-share mode records that the first share has happened.
		if (isFirstShare) {
			SharePreferenceHelper.setBoolean("key_is_first_shared", false);
		}

		pictureSelector = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		readShowType(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();

		hideSystemUi();
		MemUtil.log("ShareActivity onPause", this);
		// Drops pending tip and dismiss messages; a tip already on screen is dismissed below but
		// its field is kept.
		handler.removeCallbacksAndMessages(null);
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}

		MusicTrackPlayMgr.getInstance().stopRecord();
		stopAnimations();
	}

	@Override
	public void onPictureChanged(boolean selectPicture, String filePath) {
		if (selectPicture && !TextUtils.isEmpty(filePath)) {
			Bitmap checkedImage = BitmapFactory.decodeFile(filePath, null);
			Drawable deDrawable = new BitmapDrawable(getResources(), checkedImage);
			cdImageView.setImageDrawable(deDrawable);
		}

		if (isFirstShare && tipShown) {
			handler.sendEmptyMessageDelayed(SHOW_SECONED_TIP_MSG, 500);
			if (Build.VERSION.SDK_INT > 10) {
				startSpinAnimation(cdImageView);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		hideSystemUi();
		showCdView();
		loadSavedCover();

		CMLog.debug(TAG, "onResume");
		MemUtil.log("ShareActivity onResume ", this);

		// Restarted on each resume because onPause cancels it; the new animator begins at 0°.
		startSpinAnimation(cdImageView);

		// The first share tips the picture buttons once the screen shows.
		if (isFirstShare && !tipShown) {
			handler.sendEmptyMessageDelayed(SHOW_FIRST_TIP_MSG, 500);
		}

		// Music share: the light pulses until pause and the share button jumps, the jump being
		// created only once.
		if (TYPE_MUSIC_SHARE == showType) {
			lightView.setVisibility(View.VISIBLE);
			lightPulsing = true;
			playPulseAnimation(lightView);
			playJumpAnimation(shareButton);
		} else {
			lightView.setVisibility(View.GONE);
		}

		MusicTrackPlayMgr.getInstance().onResume();
	}

	/**
	 * ShareHelper passes in the content and gets it back with this activity to run the platform
	 * share.
	 */
	@Override
	public void onShare(ShareContent shareContent) {
		ShareHelper.getInstance().sharePlatform(this, shareContent);

	}

	@Override
	protected void onStop() {
		super.onStop();
		CMLog.debug(TAG, "onStop");
	}

	/**
	 * Starts the next pulse when one ends, choosing by the id of the view it animated.
	 */
	@TargetApi(11)
	class PulseAnimatorListener implements Animator.AnimatorListener {
		private View view;

		public PulseAnimatorListener(View target) {
			view = target;
		}

		/**
		 * A cancel is followed by onAnimationEnd, so the flags checked there decide whether the
		 * chain stops.
		 */
		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			if (null == view) {
				return;
			}

			// Chains pulses. The light restarts itself while lightPulsing is true, while the camera and gallery
			// icons hand off to each other only while awaitingPicture is true.
			switch (view.getId()) {
			case R.id.img_open_camera:
				if (awaitingPicture) {
					playPulseAnimation(openGalleryView);
				}
				break;

			case R.id.img_open_gallery:
				if (awaitingPicture) {
					playPulseAnimation(openCameraView);
				}
				break;

			case R.id.img_light:
				if (lightPulsing) {
					playPulseAnimation(lightView);
				}
				break;

			default:
				break;
			}

		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}

	}
}
