/*
 * Builds share requests for the game's share entry points and sends each one either to a
 * registered share listener or to a new DefaultPlatform. Most entry points run the same steps:
 * check the network, toast and report a failure on the GL thread if offline, fill a ShareContent
 * with a localized message and an image, pick a share type from which apps are installed, then
 * call shareToSystem. shareToSystem clears the list of activity-result receivers and registers the
 * new platform, and onActivityResult passes results on to every entry in that list. The list, the
 * listener and the timestamps live on one instance, reached through getInstance.
 */
package com.ixvotec.share;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.ixvotec.share.item.DefaultPlatform;
import com.ixvotec.tile2.GameApp;
import com.ixvotec.tiles2.R;
import com.ixvotec.util.CMLog;
import com.ixvotec.util.Commons;
import com.ixvotec.util.Helper;
import com.ixvotec.util.HttpUtil;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.util.SharePreferenceHelper;
import com.alvolor.sharedlibs.utils.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Is itself an IActivityResult, so the host activity can pass its results here and they reach the
 * platform that started the share.
 */
public class ShareHelper implements IActivityResult {
	/**
	 * Holds the IActivityResult receivers, with no duplicates by equals; shareToSystem resets it
	 * so it holds only the platform it just created.
	 */
	private ArrayList activityResultList = new ArrayList();
	/**
	 * Shared by every caller of getCurTimeFormatStr; the US locale keeps the digits ASCII whatever
	 * the device locale is.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.US);
	/**
	 * Only stored and returned here; nothing in this class reads it to decide anything.
	 */
	private long callOnActivityResultTime = 0;

	/**
	 * Gives the current local date as a four-digit year, a two-digit month and a two-digit day
	 * joined by hyphens.
	 */
	public static String getCurTimeFormatStr() {
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * Shares a result-page image with a song-based message. It sets only the scene and never calls
	 * setShareTypeAndScene, so the share type stays at whatever ShareContent holds by default.
	 */
	public void anniversaryShare(String score, String songName,
			String imagePath, int failCallback) {
		
		// When offline, the caller-supplied failCallback id gets RESULT_FAIL and nothing else
		// happens, so ShareCommons is left as it was.
		if (!NativeUtil.isNetworkAvailable()) {
			String toastMessage = NativeUtil
					.getLanguageTextByKey("share_fb_have_no_network");
			NativeUtil.toastTip(toastMessage);
			NativeUtil.shareCallbackOnGLThread(failCallback, ShareCommons.RESULT_FAIL);
			return;
		}

		// Stored in ShareCommons before sharing, where other share code can read the song and
		// score.
		ShareCommons.sSongName = songName;
		ShareCommons.sScore = score;
		Commons.runCommand("chmod 777 " + imagePath);
		String shareMsg = String.format(NativeUtil
				.getLanguageTextByKey("share_msg"), songName);
		// Taken from ShareCommons rather than from a parameter, so the scene depends on the result
		// page that was set up earlier.
		int nScene = ShareCommons.getSceneTypeOfResultPage();

		ShareContent shareContent = new ShareContent();
		shareContent.setDesc(shareMsg);
		shareContent.setImgPath(imagePath);
		shareContent.setScene(nScene);

		// The upload is started without waiting for it to finish; the share goes ahead at once.
		HttpUtil.startUploadTrack(null);

		Activity shareActivity = (Activity) Cocos2dxActivity.getContext();
		shareToSystem(shareActivity, shareContent);
	}

	/**
	 * Unlike the score-based shares, an offline failure here is reported with the fixed callback
	 * id 2, not an id passed in by the caller.
	 */
	public void christmasCardShare(int nScene, String imagePath) {
		if (!NativeUtil.isNetworkAvailable()) {
			String toastMessage = NativeUtil
					.getLanguageTextByKey("share_fb_have_no_network");
			NativeUtil.toastTip(toastMessage);
			NativeUtil.shareCallbackOnGLThread(2, ShareCommons.RESULT_FAIL);
			return;
		}

		Commons.runCommand("chmod 777 " + imagePath);
		String shareMsg = NativeUtil.getLanguageTextByKey("share_xmas_puzzle");
		ShareContent shareContent = new ShareContent();
		shareContent.setDesc(shareMsg);
		shareContent.setImgPath(imagePath);

		Activity shareActivity = (Activity) Cocos2dxActivity.getContext();
		// Type 2 is used when isFacebookInstalled is true and type 5 otherwise; the scene from the
		// caller is used in both cases.
		if (NativeUtil.isFacebookInstalled()) {
			shareContent.setShareTypeAndScene(2, nScene);
		} else {
			shareContent.setShareTypeAndScene(5, nScene);
		}
		shareToSystem(shareActivity, shareContent);
	}

	/**
	 * Shares the collection wall as text with scene 20 and no image. The type is chosen by which
	 * app check passes first: 2, then 7, then 5.
	 */
	public void collectionWallShare() {
		if (!NativeUtil.isNetworkAvailable()) {
			String toastMessage = NativeUtil
					.getLanguageTextByKey("share_fb_have_no_network");
			NativeUtil.toastTip(toastMessage);
			NativeUtil.shareCallbackOnGLThread(2, ShareCommons.RESULT_FAIL);
			return;
		}
		HttpUtil.startUploadInfoForCollectionSysH5();

		// Fixed scene for this entry point, passed to setShareTypeAndScene in every branch below.
		int nScene = 20;
		String shareMsg = NativeUtil
				.getLanguageTextByKey("Share_collection_txt");

		ShareContent shareContent = new ShareContent();
		shareContent.setDesc(shareMsg);

		Activity shareActivity = (Activity) Cocos2dxActivity.getContext();
		if (NativeUtil.isFacebookInstalled()) {
			shareContent.setShareTypeAndScene(2, nScene);
		} else if (NativeUtil.isWeChatInstalled()) {
			shareContent
					.setShareTypeAndScene(7, nScene);
			shareContent.setImgPath(null);
		} else {
			shareContent.setShareTypeAndScene(5, nScene);
			shareContent.setImgPath(null);
		}
		shareToSystem(shareActivity, shareContent);
	}

	/**
	 * Drops every registered receiver, so results that arrive afterwards reach no one until a new
	 * receiver is registered.
	 */
	public void destory() {
		activityResultList.clear();
		CMLog.debug("MMM", "ShareHelper mActivityResultList destory ");
	}

	/**
	 * Has no network check and no failure callback. It goes through sharePlatform with the
	 * caller's type and scene 4.
	 */
	public void energyShare(int type) {
		Activity mainActivity = ((Activity) Cocos2dxActivity.getContext());
		String shareMsg = NativeUtil.getLanguageTextByKey("share_how_fast");
		ShareContent shareContent = new ShareContent();
		shareContent.setShareTypeAndScene(type, 4);
		shareContent.setDesc(shareMsg);
		sharePlatform(mainActivity,shareContent);
	}

	/**
	 * Returns the value last given to setCallOnActivityResultTime, or 0 if it was never set.
	 */
	public long getCallOnActivityResultTime() {
		return callOnActivityResultTime;
	}

	/**
	 * Same flow as christmasCardShare, except that the message text is supplied by the caller
	 * instead of being looked up by key.
	 */
	public void halloweenShare(int nScene, String imagePath, String shareMsg) {

		if (!NativeUtil.isNetworkAvailable()) {
			String toastMessage = NativeUtil
					.getLanguageTextByKey("share_fb_have_no_network");
			NativeUtil.toastTip(toastMessage);
			NativeUtil.shareCallbackOnGLThread(2, ShareCommons.RESULT_FAIL);
			return;
		}

		Commons.runCommand("chmod 777 " + imagePath);
		ShareContent shareContent = new ShareContent();
		shareContent.setDesc(shareMsg);
		shareContent.setImgPath(imagePath);

		Activity shareActivity = (Activity) Cocos2dxActivity.getContext();
		if (NativeUtil.isFacebookInstalled()) {
			shareContent.setShareTypeAndScene(2, nScene);
		} else {
			shareContent.setShareTypeAndScene(5, nScene);
		}
		shareToSystem(shareActivity, shareContent);
	}

	/**
	 * True only when Helper reports AB test type 0; every other value gives false.
	 */
	public boolean isHaveTipFirstShow() {
		int ABTestType = Helper.getABTestType();
		if (0 == ABTestType) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null or empty name gives false without a lookup; any exception from getPackageInfo,
	 * including a package that is not found, also gives false.
	 */
	public boolean isInstalled(String packagename) {
		if (TextUtils.isEmpty(packagename)) {
			return false;
		}
		try {
			GameApp.mContext.getPackageManager().getPackageInfo(packagename,
					256);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns true only if the named class loads and its getInstance runs without throwing. The
	 * four listed exceptions are printed and give false.
	 */
	public boolean isSupportWechat() {
		try {
			Class shareClass = Class
					.forName("com.ixvotec.tiles2_cn.wxapi.WechatHelper");
			Method method = shareClass.getMethod("getInstance");
			// The method is invoked with the class object as target and no arguments, which only
			// works if getInstance is static and takes no parameters.
			method.invoke(shareClass);
			return true;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Like anniversaryShare, but the song and score come from NativeUtil and the message depends
	 * on whether a name was given.
	 */
	public void loveShare(String imagePath, int failCallback, String sName) {
		if (!NativeUtil.isNetworkAvailable()) {
			String toastMessage = NativeUtil
					.getLanguageTextByKey("share_fb_have_no_network");
			NativeUtil.toastTip(toastMessage);
			NativeUtil.shareCallbackOnGLThread(failCallback, ShareCommons.RESULT_FAIL);
			return;
		}
		ShareCommons.sSongName = NativeUtil.getSongName();
		ShareCommons.sScore = NativeUtil.getScore();
		Commons.runCommand("chmod 777 " + imagePath);
		String shareMsg;
		// A null or empty sName selects the generic message key; otherwise the name fills the
		// named message template.
		if (TextUtils.isEmpty(sName)) {
			shareMsg = String.format(NativeUtil
					.getLanguageTextByKey("share_valentine_fb"));
		} else {
			shareMsg = String.format(NativeUtil
					.getLanguageTextByKey("share_valentine_fb_name"), sName);
		}
		int nScene = ShareCommons.getSceneTypeOfResultPage();

		ShareContent shareContent = new ShareContent();
		shareContent.setDesc(shareMsg);
		shareContent.setImgPath(imagePath);
		shareContent.setScene(nScene);

		HttpUtil.startUploadTrack(null);

		Activity shareActivity = (Activity) Cocos2dxActivity.getContext();
		// If the isWeChatInstalled branch is chosen, the image is dropped so only text is shared;
		// the other two branches keep it.
		if (NativeUtil.isFacebookInstalled()) {
			shareContent.setShareTypeAndScene(2, nScene);
		} else if (NativeUtil.isWeChatInstalled()) {
			shareContent
					.setShareTypeAndScene(6, nScene);
			shareContent.setImgPath(null);
		} else {
			shareContent.setShareTypeAndScene(5, nScene);
		}
		shareToSystem(shareActivity, shareContent);
	}

	/**
	 * Passes each result to every registered receiver in the order they were added; with an empty
	 * list nothing happens.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (null != activityResultList && activityResultList.size() != 0) {
			CMLog.debug("MMM", "ShareHelper onActivityResult size="
					+ activityResultList.size());
			for (Iterator iter = activityResultList.iterator(); iter.hasNext();) {
				IActivityResult result = (IActivityResult) iter.next();
				CMLog.debug("MMM", "ShareHelper onActivityResult " + result);
				result.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Sets no scene and no share type, so both stay at ShareContent's defaults; the description
	 * comes straight from the caller.
	 */
	public void pictureShare(int nScene, String imagePath, String desc) {
		if (!NativeUtil.isNetworkAvailable()) {
			String toastMessage = NativeUtil
					.getLanguageTextByKey("share_fb_have_no_network");
			NativeUtil.toastTip(toastMessage);
			NativeUtil.shareCallbackOnGLThread(2, ShareCommons.RESULT_FAIL);
			return;
		}

		Commons.runCommand("chmod 777 " + imagePath);
		ShareContent shareContent = new ShareContent();
		shareContent.setDesc(desc);
		shareContent.setImgPath(imagePath);
		Activity shareActivity = (Activity) Cocos2dxActivity.getContext();
		shareToSystem(shareActivity, shareContent);
	}

	/**
	 * Time in milliseconds of the last preSalesShare call that got past the debounce check; 0
	 * means no call has got past it yet.
	 */
	private long lastPreSalesShareTime = 0;

	public void preSalesShare() {
		long curTimeMs = System.currentTimeMillis();
		// Debounce: with calls at 1000 ms and 1300 ms the second returns here, because 300 is
		// under 500. The stored time stays at 1000, so a call at 1600 goes ahead.
		if (curTimeMs - lastPreSalesShareTime < 500) {
			return;
		}
		// Set before the network check, so an offline attempt also starts a new 500 ms window.
		lastPreSalesShareTime = curTimeMs;

		if (!NativeUtil.isNetworkAvailable()) {
			String toastMessage = NativeUtil
					.getLanguageTextByKey("share_fb_have_no_network");
			NativeUtil.toastTip(toastMessage);
			NativeUtil.shareCallbackOnGLThread(2, ShareCommons.RESULT_FAIL);
			return;
		}

		// The share happens only in the callback, after the request ends; everything below reads
		// its inputs from shared preferences.
		HttpUtil.getH5ShareUrl("warmup",
				new HttpUtil.IRequestFinishCallback() {
					public void onReqFinish() {

						String h5Url = SharePreferenceHelper.getString(
								"key_share_h5_url", "");
						// With no stored page URL the callback returns without sharing and without
						// any failure callback.
						if (TextUtils.isEmpty(h5Url)) {
							return;
						}
						String bannerUrl = SharePreferenceHelper.getString(
								"key_share_bannner_url", "");
						// A missing banner URL falls back to a fixed default, so the share can
						// still go ahead.
						if (TextUtils.isEmpty(bannerUrl)) {
							bannerUrl = "http://xxx/beta/tmp/001-1.png";
						}

						String shareMsg = String
								.format(NativeUtil
										.getLanguageTextByKey("Presale_share"));

						ShareContent shareContent = new ShareContent();
						shareContent.setDesc(shareMsg);
						shareContent.setTargetUrl(h5Url);
						shareContent.setImageUrl(bannerUrl);
						shareContent.setScene(19);
						shareContent.setTitle(GameApp.mContext
								.getString(R.string.app_name));

						Activity shareActivity = (Activity) Cocos2dxActivity
								.getContext();
						// The scene is set to 19 earlier, so only the type is chosen here; type 5
						// also clears the image path.
						if (NativeUtil.isFacebookInstalled()) {
							shareContent.setShareType(2);
						} else {
							shareContent.setShareType(5);
							shareContent.setImgPath(null);
						}
						shareToSystem(shareActivity, shareContent);
					}
				});
	}

	/**
	 * Adds the receiver only if no entry equals it, so registering the same receiver twice leaves
	 * one entry.
	 */
	public void registerActivityResult(IActivityResult activityResult) {
		CMLog.debug("MMM", "ShareHelper registerActivityResult abc "
				+ activityResult);
		// On an empty list the receiver is added at once and the duplicate scan is skipped.
		if (activityResultList.size() == 0) {
			activityResultList.add(activityResult);
			CMLog.debug("MMM", "ShareHelper registerActivityResult add "
					+ activityResult);
			CMLog.debug("MMM", "ShareHelper after registerActivityResult size="
					+ activityResultList.size());
			return;
		}
		boolean isExist = false;
		for (Iterator iter = activityResultList.iterator(); iter.hasNext();) {
			IActivityResult result = (IActivityResult) iter.next();
			// Compared with equals rather than ==, so a receiver that overrides equals can match a
			// different instance.
			if (result.equals(activityResult)) {
				CMLog.debug("MMM", "ShareHelper registerActivityResult exist,not add"
						+ activityResult);
				isExist = true;
				break;
			}
		}

		if (!isExist) {
			CMLog.debug("MMM", "ShareHelper registerActivityResult add "
					+ activityResult);
			activityResultList.add(activityResult);
		}
		CMLog.debug("MMM", "ShareHelper after registerActivityResult size="
				+ activityResultList.size());
	}

	public void reportWhitetile2Class(int keyX, int keyY, int touchType, int isDragType) {
		NativeUtil.reportWhitetile2Class(keyX, keyY, touchType, isDragType);
	}

	public boolean sendFBGameRequest(int maxRecipients, String message) {

		return false;
	}

	/**
	 * Only stores the value; nothing here checks or clamps it.
	 */
	public void setCallOnActivityResultTime(long t) {
		callOnActivityResultTime = t;
	}

	/**
	 * Passing null turns the listener off, and shareToSystem goes back to creating a
	 * DefaultPlatform.
	 */
	public void setOnShareListener(IShareListener listener) {
		shareListener = listener;
	}

	/**
	 * Opens the system chooser with plain text only. It bypasses shareToSystem, so the share
	 * listener and the receiver list are not touched.
	 */
	public void shareMessage(String message) {
		if (!NativeUtil.isNetworkAvailable()) {
			String toastMessage = NativeUtil
					.getLanguageTextByKey("share_fb_have_no_network");
			NativeUtil.toastTip(toastMessage);
			NativeUtil.shareCallbackOnGLThread(2, ShareCommons.RESULT_FAIL);
			return;
		}

		// Uses an implicit ACTION_SEND intent with type text/plain, so any app that accepts plain
		// text can appear in the chooser.
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
		shareIntent.setType("text/plain");
		shareIntent = Intent.createChooser(shareIntent, "Share via");
		((Activity) Cocos2dxActivity.getContext()).startActivity(shareIntent);
	}

	/**
	 * Just passes the call on to shareToSystem with the same arguments.
	 */
	public void sharePlatform(Activity platformActivity,
			ShareContent shareContent) {
		shareToSystem(platformActivity, shareContent);
	}

	public boolean shareToMessenger(Activity platformActivity,
			ShareContent shareContent) {
		return false;
	}

	/**
	 * Every ShareContent built in this class ends up here, except in shareMessage, which starts
	 * its own intent.
	 */
	public void shareToSystem(Activity activity, ShareContent shareContent) {
		// A share screen that registered a listener completes the content and shares from itself.
		if (shareListener != null && shareListener != activity) {
			shareListener.onShare(shareContent);
			return;
		}
		// The list is cleared before the new platform is registered, so results from an earlier
		// share cannot reach the old platform.
		destory();
		DefaultPlatform platform = new DefaultPlatform(activity);
		platform.shareContent(shareContent);
		CMLog.debug("MMM", "ShareHelper shareToSystem ");
		// Registered after shareContent has been called, so any result that comes back goes to
		// this platform.
		registerActivityResult(platform);
	}

	/**
	 * The message is built from ShareCommons state. Content type 1 gives a scene-specific text,
	 * type 0 gives the generic song text, and any other type shares nothing at all.
	 */
	public void socialShare(String score, String songName, String imagePath,
			int failCallback) {
		Log.d("Social share", "native");
		if (!NativeUtil.isNetworkAvailable()) {
			String toastMessage = NativeUtil
					.getLanguageTextByKey("share_fb_have_no_network");
			NativeUtil.toastTip(toastMessage);
			NativeUtil.shareCallbackOnGLThread(failCallback, ShareCommons.RESULT_FAIL);
			return;
		}

		ShareCommons.sSongName = songName;
		ShareCommons.sScore = score;
		String shareMsg = null;
		// Each switch case formats its own localized template; a scene with no case leaves
		// shareMsg null.
		if (1 == ShareCommons.sShareContentType) {
			switch (ShareCommons.sResultShareScene) {
			case 1: {
				// Example: a score level of 5 is not at most 3, so it becomes 2 and is shown as "2
				// " followed by the crown text.
				int nStar = Helper.getScoreLevel();
				String star = "";
				if (nStar <= 3) {// 超过3星后按王冠计数
					star = NativeUtil.getLanguageTextByKey("shareshow_text1_star");
				} else {
					nStar -= 3;
					star = NativeUtil
							.getLanguageTextByKey("shareshow_text1_crown");
				}
				shareMsg = String.format(NativeUtil
						.getLanguageTextByKey("shareshow_text1_main"), songName,
						nStar + " " + star);
			}
				break;
			case 2: {
				int levelNum = 0;
				// If the hall level is not a number, levelNum stays 0, so the level-16 branch
				// below is skipped.
				try {
					levelNum = Integer.parseInt(NativeUtil.getHallLevel());
				} catch (NumberFormatException e) {

				}
				// For level 16 the score string is read as a difficulty: 1 selects the first world
				// text, and anything else, including text that fails to parse, selects the second.
				if (levelNum == 16) {
					int hardLevel = 0;
					try {
						hardLevel = Integer.parseInt((ShareCommons.sScore));
					} catch (NumberFormatException e) {

					}
					String worldString = "";
					if (hardLevel == 1) {
						worldString = NativeUtil
								.getLanguageTextByKey("jd_world_tile1");
					} else {
						worldString = NativeUtil
								.getLanguageTextByKey("jd_world_tile2");
					}
					shareMsg = String
							.format(NativeUtil
									.getLanguageTextByKey("shareshow_jd_main"),
									score, worldString);
					break;
				}
				// Example: a rank percent of 72 is at least 50, so the text shows "72%"; at 49 the
				// raw score is shown instead.
				if (50 <= ShareCommons.sRankPercent) {
					shareMsg = String.format(NativeUtil
							.getLanguageTextByKey("shareshow_text2_main"),
							ShareCommons.sRankPercent + "%");
				} else {
					shareMsg = String.format(NativeUtil
							.getLanguageTextByKey("shareshow_text3_main"),
							score);
				}
			}
				break;
			case 3: {
				int ranking = NativeUtil.getRanking();
				// A ranking of 0 or less is treated as having no rank, and the speed text with the
				// score is used.
				if (ranking > 0) {
					shareMsg = String.format(NativeUtil
							.getLanguageTextByKey("master_sharerank"), ranking);
				} else {
					shareMsg = String.format(NativeUtil
							.getLanguageTextByKey("master_sharespeed"), score);
				}
			}
				break;
			case 4: {
				if (1 == NativeUtil
						.getChallengeStatus()) {
					shareMsg = String.format(NativeUtil
							.getLanguageTextByKey("share_xmas_map"), NativeUtil
							.getChallengeLevel());
				} else {
					shareMsg = String
							.format(NativeUtil
									.getLanguageTextByKey("share_xmas_map_fail"),
									NativeUtil.getChallengeLevel());
				}
				break;
			}
			case 5:
			case 6: {
				if (1 == NativeUtil
						.getChallengeStatus()) {
					shareMsg = String.format(NativeUtil
							.getLanguageTextByKey("share_newyear_map"),
							NativeUtil.getChallengeLevel());
				} else {
					shareMsg = String.format(NativeUtil
							.getLanguageTextByKey("share_newyear_map_fail"),
							NativeUtil.getChallengeLevel());
				}
			}
				break;
			}
		} else if (0 == ShareCommons.sShareContentType) {
			shareMsg = String.format(NativeUtil.getLanguageTextByKey("share_msg"),
					songName);
		} else {
			// Any other content type leaves the message null; the branches below then skip the
			// share and send no failure callback.
			shareMsg = null;
		}

		Commons.runCommand("chmod 777 " + imagePath);
		int nScene = ShareCommons.getSceneTypeOfResultPage();

		ShareContent shareContent = new ShareContent();
		shareContent.setDesc(shareMsg);
		shareContent.setImgPath(imagePath);
		shareContent.setScene(nScene);
		// For type 1 the image is kept in every branch. For type 0 below, it is cleared whenever
		// isFacebookInstalled is false.
		if (1 == ShareCommons.sShareContentType) {
			Activity shareActivity = (Activity) Cocos2dxActivity.getContext();
			if (NativeUtil.isFacebookInstalled()) {
				shareContent.setShareTypeAndScene(2, nScene);
			} else if (NativeUtil.isWeChatInstalled()) {
				shareContent.setShareTypeAndScene(7,
						nScene);
			} else {
				shareContent.setShareTypeAndScene(5,
						nScene);
			}
			shareToSystem(shareActivity, shareContent);
		} else if (0 == ShareCommons.sShareContentType) {
			// The track upload is started only for content type 0.
			HttpUtil.startUploadTrack(null);

			Activity shareActivity = (Activity) Cocos2dxActivity.getContext();
			if (NativeUtil.isFacebookInstalled()) {
				shareContent.setShareTypeAndScene(2, nScene);
			} else if (NativeUtil.isWeChatInstalled()) {
				shareContent
						.setShareTypeAndScene(7, nScene);
				shareContent.setImgPath(null);
			} else {
				shareContent.setShareTypeAndScene(5,
						nScene);
				shareContent.setImgPath(null);
			}
			shareToSystem(shareActivity, shareContent);
		}
	}

	/**
	 * Unlike the other entry points, this one shares from the activity it is given rather than
	 * from the Cocos2dx context. srcImgPath is not used here.
	 */
	public void songMixShare(Activity shareActivity, String songName,
			String srcImgPath, String imagePath, int failCallback) {

		if (!NativeUtil.isNetworkAvailable()) {
			String toastMessage = NativeUtil
					.getLanguageTextByKey("share_fb_have_no_network");
			NativeUtil.toastTip(toastMessage);
			NativeUtil.shareCallbackOnGLThread(failCallback, ShareCommons.RESULT_FAIL);
			return;
		}
		ShareCommons.sSongName = songName;
		Commons.runCommand("chmod 777 " + imagePath);
		String shareMsg = NativeUtil
				.getLanguageTextByKey("favorites_diy_share_txt2");
		int nScene = ShareCommons.getSceneTypeOfResultPage();

		ShareContent shareContent = new ShareContent();
		shareContent.setDesc(shareMsg);
		shareContent.setImgPath(imagePath);
		shareContent.setScene(nScene);

		HttpUtil.startUploadTrack("song_mix");

		// Same choice as in loveShare: type 6 with the image cleared when only the
		// isWeChatInstalled check passes.
		if (NativeUtil.isFacebookInstalled()) {
			shareContent.setShareTypeAndScene(2, nScene);
		} else if (NativeUtil.isWeChatInstalled()) {
			shareContent
					.setShareTypeAndScene(6, nScene);
			shareContent.setImgPath(null);
		} else {
			shareContent.setShareTypeAndScene(5, nScene);
		}
		shareToSystem(shareActivity, shareContent);
	}

	/**
	 * InstanceHolder is loaded on the first call, and the JVM's class initialization creates
	 * INSTANCE exactly once, even with several threads.
	 */
	public static ShareHelper getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public static final class InstanceHolder {
		public static final ShareHelper INSTANCE = new ShareHelper();
	}

	/**
	 * When it is set and is not the activity passed to shareToSystem, every share is handed to it
	 * instead of to a DefaultPlatform.
	 */
	private IShareListener shareListener;

	/**
	 * onShare receives the fully built ShareContent; sharing it is up to the implementer.
	 */
	public interface IShareListener {
		void onShare(ShareContent shareContent);
	}

	/**
	 * Shares an image with a single space as the description; the type is 2 or 5 depending on
	 * isFacebookInstalled.
	 */
	public void subscriptionShare(int scene, String imagePath) {

		if (!NativeUtil.isNetworkAvailable()) {
			String toastMessage = NativeUtil
					.getLanguageTextByKey("share_fb_have_no_network");
			NativeUtil.toastTip(toastMessage);
			NativeUtil.shareCallbackOnGLThread(2, ShareCommons.RESULT_FAIL);
			return;
		}

		Commons.runCommand("chmod 777 " + imagePath);
		ShareContent shareContent = new ShareContent();
		shareContent.setDesc(" ");
		shareContent.setImgPath(imagePath);

		Activity shareActivity = (Activity) Cocos2dxActivity.getContext();
		if (NativeUtil.isFacebookInstalled()) {
			shareContent.setShareTypeAndScene(2, scene);
		} else {
			shareContent.setShareTypeAndScene(5, scene);
		}
		shareToSystem(shareActivity, shareContent);
	}

	/**
	 * Removes at most one entry, the first one equal to the argument; an empty list or a receiver
	 * with no match leaves the list unchanged.
	 */
	public void unRegisterActivityResult(IActivityResult activityResult) {
		if (activityResultList.size() == 0) {
			return;
		}
		CMLog.debug("MMM", "ShareHelper unRegisterActivityResult "
				+ activityResult);
		CMLog.debug("MMM",
				"ShareHelper before unRegisterActivityResult size="
						+ activityResultList.size());
		// Stays -1 when no entry matches, which skips the removal below.
		int index = -1;
		for (int i = 0; i < activityResultList.size(); i++) {
			IActivityResult result = (IActivityResult) activityResultList
					.get(i);
			if (result.equals(activityResult)) {
				CMLog.debug("MMM",
						"ShareHelper unRegisterActivityResult remove"
								+ activityResult);
				index = i;
				break;
			}
		}
		// Removing by index after the loop keeps the list unchanged while it is being searched.
		if (index >= 0) {
			activityResultList.remove(index);
		}
		CMLog.debug("MMM", "ShareHelper after unRegisterActivityResult size="
				+ activityResultList.size());
	}
}
