/*
 * Static bridge between the game's native engine code and the Android side of the app. The native
 * declarations have no Java body and are bound at run time to functions in a loaded native
 * library. They let Java code hand values to the engine or read engine state such as counts, flags
 * and JSON strings. Most non-native static methods pass their arguments unchanged to the single
 * NativeInterface instance held in sDelegate and return its answer. A few compute their result
 * here instead: a billing-unavailable alert built on the UI thread, a GMT timestamp, a CPU ABI
 * flag, screen-shape detection through a system feature and reflection, and a channel read from
 * preferences.
 */
package com.ixvotec.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.ixvotec.tile2.GameApp;
import dev.norvanex.app.AppActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * All members are static and the constructor is private, so the class is only ever used through
 * its static methods. It has no per-instance state; the one piece of shared state is sDelegate.
 */
public class NativeUtil {
	private static final int ACTION_CONSUME_ORDER = 4;
	private static final int ACTION_GET_PRICE = 0;
	private static final int ACTION_INIT_PAYMENT = 1;
	private static final int ACTION_PURCHASE = 3;
	private static final int ACTION_QUERY_ORDERS = 2;
	public static final String ADDGOLD_SOURCE_CARD_INSTALL = "gold_source_card_install";
	public static final String ADDGOLD_SOURCE_GIFT_CONVERT = "gold_source_gift_convert";
	public static final String ADDGOLD_SOURCE_MSGBOX_REMIND_GIFT = "gold_source_msgbox_add_remind_gift";
	public static final String ADDGOLG_SOURCE_H5 = "gold_source_h5";
	public static final int AD_CANCEL = 3;
	public static final int AD_CANNOT_SHOW = 5;
	public static final int AD_CLOSE = 4;
	public static final int AD_COMPLETED = 2;
	public static final int AD_SHOW = 1;
	private static final String KEY_DECODE_SIMPLE_TIME = "decode_simple_time";
	private static final String KEY_USER_ENABLE_MIX = "user_enable_mix";
	private static final int MAIN_SHOW = 1001;
	private static final int NOTIFY_ACTION = 1003;
	private static final int NOTIFY_STATE = 1002;
	private static final String PHONE_CFG_ASSET_PATH = "res/phonecfg.json";
	private static final String PHONE_CFG_FILE_PATH = "phonecfg.json";
	private static final String SOUND_MIXSHARE_PREF_NAME = "com.ixvotec.tiles2.soundmix";
	private static final int UI_GAMEING = 4;
	private static final int UI_HALL = 2;
	private static final int UI_HOME = 0;
	private static final int UI_MUSIC = 1;
	private static final int UI_RESULT = 5;
	private static final int UI_SETTING = 3;
	private static final String WAVEMIX_TAG = "wavemix-info";
	/**
	 * Created once during class initialization and never reassigned in this class, so every
	 * forwarding method reaches the same NativeInterfaceImpl instance. Any state that instance
	 * keeps is shared by all callers on all threads, and this class adds no locking around it.
	 */
	private static NativeInterface sDelegate = new NativeInterfaceImpl();

	/**
	 * Private and empty so no instance can be created from outside; every member is reached
	 * statically.
	 */
	private NativeUtil() {
	}

	/**
	 * 购买
	 * 
	 * @param productID
	 */
	public static void purchaseProduct(String productID) {
		// The product id goes through as given, with no null or empty check in this method.
		sDelegate.purchaseProduct(productID);
	}

	/**
	 * 用户付费，结果回调
	 * 
	 * @param isSucess
	 */
	public static native void payCallback(int isSucess);

	/**
	 * 购买，结果回调
	 * 
	 * @param result
	 */
	public static native void payCallback(int result, int payChannel);

	/**
	 * 成功添加游戏币
	 * 
	 * @param isAdd
	 * @param diamondCount
	 * @param from
	 * @param balance
	 */
	public static native void modifyDiamond(boolean isAdd, int diamondCount,
			String from, int balance);

	/**
	 * 获取当前园盘数
	 * 
	 * @param isReponse
	 */
	public static native int getCurCoin(boolean isReponse);

	/**
	 * 获取能量
	 * 
	 * @param isReponse
	 * @return
	 */
	public static native int getCurHP(boolean isReponse);

	/**
	 * 成功添加金币
	 */
	public static native void modifyGold(boolean isAdd, int goldCount,
			String from);

	/**
	 * 成功添加钻石
	 */
	public static native void addDiamonds(int type, int diamondCount);

	/**
	 * 添加积分墙奖励 diamondCount 钻石数量
	 */
	public static native void addOfferWallReward(int diamondCount);

	/**
	 * 扣除当前金币数
	 */
	public static native void costCurCoin(int count);

	/**
	 * 扣除当前能量数
	 */
	public static native void costCurHP(int count);

	/**
	 * 修改能量
	 */
	public static native void modifyEnergy(boolean isAdd, int hp);

	/**
	 * 获得Facebook id
	 * 
	 * @return
	 */
	public static native String getFaceBookId();

	/**
	 * 分享成功
	 * 
	 * @param shareType
	 */
	public static native void shareCallback(int shareType, int resultCode);
	/**
	 * Native declarations like these have no Java body. The JVM binds each one to an exported
	 * function of a loaded native library on its first call, and calling one before that library
	 * is loaded throws UnsatisfiedLinkError.
	 */
	public static native void triggerUALogging(int type);
	public static native void setCardShow(int cardId);
	public static native void setCardClick(String cardJson);
	public static native void addEnergys(int count);
	public static native void addGolds(int count);
	public static native void addRelives(int count);
	public static native void addIPMusic(int musicId);
	public static native void addRemoveAds(int count);
	public static native void addComMusic(int musicId);
	public static native void reportTabshowOfShare(int tab, int action, int value);

	/**
	 * 成功添加红包
	 */
	public static native void notifySendRedPacketSuccess(boolean result);

	/**
	 * Takes a request id and a JSON string, the same pair that reqMeFriendsCallbackOnGLThread
	 * further down forwards to the delegate. The two are separate methods, and the Java forwarder
	 * does not call this native one from within this class.
	 */
	public static native void reqMeFriendsCallback(int requestId, String jsonData);

	/**
	 * The three-argument shape, with the logintype flag last, matches reqMeInfoCallbackOnGLThread
	 * below. That method goes to the delegate and does not reach this declaration from within this
	 * class.
	 */
	public static native void reqMeInfoCallback(int requestId,
			String jsonData, boolean logintype);

	/**
	 * 请求PlayGames用户信息
	 * 
	 * @param jsonData
	 */
	public static native void reqPlayGamesUserInfoCallBack(String jsonData);

	/**
	 * 登录成功回调
	 */
	public static native void loginCallback(int type, int result, String userInfo);

	/**
	 * Shares its argument list with gameRequestCallbackOnGLThread, which is a plain Java forwarder
	 * to the delegate rather than a call into this native function.
	 */
	public static native void gameRequestCallback(int callIndex, int result);

	public static native int getFavoriteSongPlayed();

	public static native String getFlightTableData(String tableName);

	public static native void onRedeemcreditResponse(String response);

	public static native void receiveFriendInviteUserId(String fbId);

	public static native void sendShowExpireDialog();

	public static native void startVerificTransaction();

	public static native void onTransactionCompleted(String info);

	public static native void doPostFeedbackInfo(String info);

	/**
	 * 购买结束
	 */
	public static native void onTransactionEnded();

	/**
	 * 购买失败回调
	 */
	public static native void onTransactionFailed(String info);

	/***
	 * 恢复商品回调
	 * @param info
	 */
	public static native void onTransactionRestored(String info);

	public static native String getPlayerInfo();

	/**
	 * 通知权限请求结果
	 */
	public static native void onRequestPostNotificationResponse();

	/**
	 * 请求分享弹窗
	 */
	public static void resultPageClickShare() {
		// Overloaded by the two-argument resultPageClickShare further down. Both forward to the
		// delegate, but this one passes neither a share type nor an index.
		sDelegate.resultPageClickShare();
	}

	public static native boolean touchGhost();

	public static native String getPhoenixAttributesJsonString();

	public static native void reportWhitetile2Class(int key_x, int key_y, int touchType, int isDragType);

	public static native String getAlbumPersonalText();

	/**
	 * JNI gives overloaded natives signature-qualified symbol names. The native library therefore
	 * has to export a separate function for each of the two pushUnlockMusicNotify variants, and
	 * dropping one breaks only calls with that exact parameter list.
	 */
	public static native void pushUnlockMusicNotify(int sceneType, int ghostNum, int dragTime, boolean showDialog);

	/**
	 * Same as the overload above minus the showDialog flag; it is bound to its own native
	 * function.
	 */
	public static native void pushUnlockMusicNotify(int sceneType, int ghostNum, int dragTime);

	public static native boolean canMusicUnlockedInMessegeBox(int songName, int from);

	/**
	 * 当qqtoken验证通过后回调
	 */
	public static native void refreshTencentTokenCallback(boolean qqOrWechat, int data);

	public static native void mobileLogin(String accout, String passWord);

	public static native void closeLoadingUI();

	public static native void mobileLoginDialogClose();

	public static native void onDownloadLEAssetSuccess(String str);

	public static native void cloudUpdateNotify();

	public static native boolean isLoginGameCenter();

	public static native boolean isFBEverLoginBefore();

	public static native boolean isCloudSaveSync();

	public static native void ShareSuccessAddDiamondByChallengeMusic();

	public static native void getPhoneCode(String phone);

	/**
	 * 获取是否免广状态
	 *
	 */
	public static native boolean hasNoAds();

	public static native String getScore();

	public static native String getHallLevel();

	public static native int getStartTimes();

	public static native int getGameStartTimes();         //游戏次数

	public static native int getFlightNumber();

	public static native String getSongName();

	public static native String getLoggingSource();

	public static native String getFavoriteSong();        //最爱歌曲

	public static native int getSongOfTheDayPlayCount();  //当天特殊歌曲播放次数

	public static native int getTodaySpecialSongMid();    //当天特殊歌曲ID

	public static native String getFavoriteSongArtist();  //最爱歌曲歌手

	public static String getVersionCode() {               //客户端版本号
		// The version string is not cached here, so each call asks the delegate again.
		return sDelegate.getVersionCode();
	}

	public static native boolean getIsSubscriber();       //是否VIP用户

	public static native int getGPSubscriptionPaymentState();       //获取走GP渠道的订阅状态

	public static native int getGPSubscriptionExpireTime();       //获取走GP渠道的订阅到期时间

	public static native void setGPSubscriptionExpireTime(int time);       //设置走GP渠道的订阅到期时间

	public static native void setGPSubscriptionPaymentState(int state);       //设置走GP渠道的订阅状态

	public static native void setFreeTrialStartTime(String time);

	public static native int getBoostCount(int boostType);
	
	public static native float getHighestAchievement();
	
	public static native int getJourneyPlayCount();

	public static native String getLanguageTextByKey(String key);

	public static String getCloudConfigVersion() {
		return sDelegate.getCloudConfigVersion();
	}

	public static native int getMusicHallPlayCount();

	public static native int getPianistPlayCount();

	public static native int getScoreLevel();

	public static native int getPlayCount();

	public static native int getCrownCount();
	
	public static native int getSongPlayedCount();
	
	public static native int getStarCount();
	
	public static native String getShareDescription();

	public static boolean isMessageSDKEnable() {
		return sDelegate.isMessageSDKEnable();
	}

	/**
	 * 网络改变，jni通知
	 */
	public static native void notifyNetworkChangeV2(int type);

	public static native boolean pushGotoBattleNotify(int action);

	public static native void pushVipStoreNotify();

	public static native void pushRankNotify(int type);

	public static native String getMsgPicNameByUrl(String url);

	public static native boolean getSavedPlayPassStatus();
	public static native void setPlayPassStatus(boolean isActive);
	public static native void setHasCheckPlayPass();

	public static void gotoSpotify(String args) {
		sDelegate.gotoSpotify(args);
	}
	public static void setLoginSelectAccount(boolean select) {
		sDelegate.setLoginSelectAccount(select);
	}

	public static native void sendConsumeInfo(String orderId, String orderInfo);
	public static native boolean getFreeTrialStatus();
	public static native void setFreeTrialStatus(boolean freeTrialStatus);
	public static native String getIAPLoggingInfo();
	public static native void scheduleNotifications();
	public static native void androidLoadedEnd();


	/**
	 * Overloaded by the single-argument adStatusCallback near the end of the class. Like other
	 * overloaded natives, each variant needs its own exported function.
	 */
	public static native void adStatusCallback(int adId, int status, int adFrom);
	public static native void sendOrderInfo(String orderId, String orderInfo, int iapResult);
	public static native void sendEmailCallback(int iapResult);
	public static native void setBaiduThirdPay(boolean supportBaiduThirdPay);


	public static native void H5Login();

	public static native int getTodayPlayTimes(int mid);

	public static native void startGetUnLockState(String ids);

	public static native void notifyCloudDataChanged();

	public static native void setIapSubOrderIds(String string);

	public static native void onInterstitialOver();
	public static native void onVideoOver(boolean b);
	public static native void subscribePayCallback(String productId, String orderId, String payload);
	public static native void onOpenScreenClose();
	/**
	 * This and the next two forwarders each pass one string straight to the delegate. The
	 * similarly named natives getSubscribeInfoCallback and getPriceCallback declared near the end
	 * are separate entry points that these methods do not call.
	 */
	public static void onGetWeekRaceDiamond(String string) {
		sDelegate.onGetWeekRaceDiamond(string);
	}
	
	public static void onGetSubscribeInfoCallback(String info) {
		sDelegate.onGetSubscribeInfoCallback(info);
	}

	public static void onGetPriceCallback(String info) {
		sDelegate.onGetPriceCallback(info);
	}
	public static native int getRanking();

	public static native String getInnerUUID();

	public static native String getNetUUid();


	public static native void onGetAllIapDetails(String data);
	public static native void onGetAllSubDetails(String data);


	public static native void onAdsSDKInitialized();

	public static native void onAdsLoaded();
	public static void initAdsAndSoOn() {
		sDelegate.initAdsAndSoOn();
	}

	public static native boolean getIsSubscriptionTrial();
	public static native void DiamondToLogFile(String diamondLog);

	public static native void onDebugConsume(String consumeInfo);

	public static String readFile(String path) {
		// The path reaches the delegate unchanged; how it is resolved and what comes back for an
		// unreadable path are decided by the delegate.
		return sDelegate.readFile(path);
	}
	public static void setTencentUrlLoginPlaform(int platform) { //WX、QQ登录
		sDelegate.setTencentUrlLoginPlatform(platform);
	}
	public static native void checkTencentUrlLogin();



	public static native void playSoundEffect(String notificationId,String yesOrNo);

	public static native String getSinglesRankingJson();
	public static native String getTopChartsJson();
	public static native String getVIPRenewCount();
	public static native void setVIPRenewCount(String str);
	/**
	 * A typed family: each method takes a file, a section, a key and a default of the matching
	 * type, so the caller chooses the overload by the result type it wants.
	 */
	public static native int getFlightValueInt(String filename, String section, String key, int defaultValue);
	public static native boolean getFlightValueBool(String filename, String section, String key, boolean defaultValue);
	public static native String getFlightValueString(String filename, String section, String key, String defaultValue);
	public static native float getFlightValueFloat(String filename, String section, String key, float defaultValue);
	public static native double getFlightValueDouble(String filename, String section, String key, double defaultValue);

	public static native boolean getChallengeCopyAllFinishStatus();
	public static native int getChallengePassScore();
	public static native int getChallengeStatus(); //获取挑战赛弹窗状态
	public static native int getChallengeCurrentScore();
	public static native int getChallengeLevel();

	public static native void checkDiffAccount();

	public static native int getInstallTime();

	public static void onWeekRaceEnd(final String payload) {
		sDelegate.onWeekRaceEnd(payload);
	}

	public static int getTadId() {
		return sDelegate.getTadId();
	}

	public static void setExitGameShow(boolean show) {
		sDelegate.setExitGameShow(show);
	}

	public static native String getShareUIBgImageInfo();

	public static int getTotalPssUsed() {
		return sDelegate.getTotalPssUsed();
	}

	public static void KaLogError(String error,String txt) {
		sDelegate.KaLogError(error, txt);
	}

	public static boolean isSongUnlocked(int songId) {
		return sDelegate.isSongUnlocked(songId);
	}

	public static AssetManager getAssetManager() {
		return sDelegate.getAssetManager();
	}

	public static void onActiveDataReported(boolean success) {
		sDelegate.onActiveDataReported(success);
	}

	public static void CMBillingGameExit() {
		sDelegate.CMBillingGameExit();
	}

	public static boolean CanShowNotificationPermissionPopup() {
		return sDelegate.CanShowNotificationPermissionPopup();
	}

	public static void CancelAllLocalNotification() {
		sDelegate.CancelAllLocalNotification();
	}

	public static void CancelLocalNotification(int id) {
		// Converts the int id to decimal text before forwarding, because the delegate's cancel
		// method takes a String. For example, 42 becomes "42" and -3 becomes "-3".
		// SetLocalNotification below, by contrast, hands its id over as an int.
		sDelegate.CancelLocalNotification(Integer.toString(id));
	}

	public static void DownloadLEAsset(String asset, String path) {
		sDelegate.DownloadLEAsset(asset, path);
	}

	public static void GetCMPConsentInfo(boolean refresh) {
		sDelegate.GetCMPConsentInfo(refresh);
	}

	public static String GetDeviceTypeString() {
		return sDelegate.GetDeviceTypeString();
	}

	public static boolean HasCheckedPlayPassStatus() {
		return sDelegate.HasCheckedPlayPassStatus();
	}

	public static void InitializeApplovin() {
		sDelegate.InitializeApplovin();
	}

	public static boolean IsCMPPopupRequiredToShow() {
		return sDelegate.IsCMPPopupRequiredToShow();
	}

	public static boolean IsConsentInfoUpdated() {
		return sDelegate.IsConsentInfoUpdated();
	}

	public static boolean IsLowEndDevice() {
		return sDelegate.IsLowEndDevice();
	}

	public static void LogFirebaseEvent(String eventName) {
		sDelegate.LogFirebaseEvent(eventName);
	}

	public static void LogPhoenixCustomEvent(String eventName, String eventValue) {
		sDelegate.LogPhoenixCustomEvent(eventName, eventValue);
	}

	public static void LogPlayPassErrorLogs(String tag, String message) {
		sDelegate.LogPlayPassErrorLogs(tag, message);
	}

	public static void LogTenjinEvent(String eventName) {
		sDelegate.LogTenjinEvent(eventName);
	}

	public static void RequestAds() {
		sDelegate.RequestAds();
	}

	public static void RequestInterstitial() {
		sDelegate.RequestInterstitial();
	}

	public static void RequestRewardedVideo() {
		sDelegate.RequestRewardedVideo();
	}

	public static void SetLocalNotification(int id, String title, String content, String extra) {
		sDelegate.SetLocalNotification(id, title, content, extra);
	}

	public static void SetUpNotificationAtTime(String tag, String title, String content, long triggerTime) {
		// triggerTime is a long here, while the repeating variant below takes int start and
		// interval values. Callers must pass each in the form its own signature expects.
		sDelegate.SetUpNotificationAtTime(tag, title, content, triggerTime);
	}

	public static void SetUpRepeatingLocalNotification(String tag, String title, String content, int startTime, int interval) {
		sDelegate.SetUpRepeatingLocalNotification(tag, title, content, startTime, interval);
	}

	public static boolean ShareMusicTrack(String trackName, int from, int type) {
		return sDelegate.ShareMusicTrack(trackName, from, type);
	}

	public static boolean ShouldShowUMPPrivacyInSetting() {
		return sDelegate.ShouldShowUMPPrivacyInSetting();
	}

	public static void ShowCMPPopup(boolean fromSetting) {
		sDelegate.ShowCMPPopup(fromSetting);
	}

	public static void ShowDebugger() {
		sDelegate.ShowDebugger();
	}

	/**
	 * 弹出支付不可用提示框
	 */
	public static void ShowNativeDebugPopup() {
		// A null reference or an activity that is already finishing skips the popup entirely and
		// returns without any signal, so no dialog is attached to a window that is going away.
		Activity activityRef = AppActivity.getActivityRef();
		if (activityRef != null && !activityRef.isFinishing()) {
			// Everything inside the Runnable runs on the main thread, where dialogs have to be
			// built and shown, whichever thread called this method.
			activityRef.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// All three texts come from the native getLanguageTextByKey, so they follow
					// the engine's language setting. These native calls run on the UI thread,
					// inside the posted Runnable.
					String title = NativeUtil.getLanguageTextByKey("Billing_Unavailable_Title");
					String message = NativeUtil.getLanguageTextByKey("Billing_Unavailable_Desc");
					String okText = NativeUtil.getLanguageTextByKey("button_ok");
					// The builder uses the Cocos2dx context, not the activityRef checked above, so
					// the finishing check covers activityRef only.
					AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxActivity.getContext());
					builder.setTitle(title);
					builder.setMessage(message);
					// With cancelable off, the back key and taps outside do not close the dialog,
					// which leaves the OK button as the only way to dismiss it.
					builder.setCancelable(false);
					builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			});
		}
	}

	public static String UrlDecode(String text) {
		return sDelegate.UrlDecode(text);
	}

	public static String UrlEncode(String text) {
		return sDelegate.UrlEncode(text);
	}

	public static boolean canAdShow(int adType, int scene, int from, boolean force) {
		return sDelegate.canAdShow(adType, scene, from, force);
	}

	public static boolean canShowFamilyGamesCard() {
		return sDelegate.canShowFamilyGamesCard();
	}

	public static boolean canShowFamilyGamesRedDot() {
		return sDelegate.canShowFamilyGamesRedDot();
	}

	public static boolean canShowInsertScreen() {
		return sDelegate.canShowInsertScreen();
	}

	public static boolean canShowOpenScreen(boolean isColdStart, int scene) {
		return sDelegate.canShowOpenScreen(isColdStart, scene);
	}

	public static boolean canShowResultCard() {
		return sDelegate.canShowResultCard();
	}

	public static boolean canShowSettingCard() {
		return sDelegate.canShowSettingCard();
	}

	public static boolean canShowSettingCardRedDot() {
		return sDelegate.canShowSettingCardRedDot();
	}

	public static boolean checkNotificationPermission() {
		return sDelegate.checkNotificationPermission();
	}

	public static void checkRedeemCredits() {
		sDelegate.checkRedeemCredits();
	}

	public static boolean checkTargetAdUnitIsReady(int adUnit) {
		return sDelegate.checkTargetAdUnitIsReady(adUnit);
	}

	public static void checkUpdate(boolean manual) {
		sDelegate.checkUpdate(manual);
	}

	public static void clearData() {
		sDelegate.clearData();
	}

	public static void clickFamilyGameCard(String packageName) {
		sDelegate.clickFamilyGameCard(packageName);
	}

	public static void clickHalloweenShare(int shareType, int from) {
		sDelegate.clickHalloweenShare(shareType, from);
	}

	public static void clickResultCard(String packageName) {
		sDelegate.clickResultCard(packageName);
	}

	public static void clickSettingCard(String packageName) {
		sDelegate.clickSettingCard(packageName);
	}

	public static void closeOpenScreen() {
		sDelegate.closeOpenScreen();
	}

	public static void collectionWallClickShareBtn(int shareType, String title, String content, String imagePath) {
		sDelegate.collectionWallClickShareBtn(shareType, title, content, imagePath);
	}

	public static void collectionWallShare() {
		sDelegate.collectionWallShare();
	}

	public static void debugConsumeAll() {
		sDelegate.debugConsumeAll();
	}

	public static void dismissEditTextBottom() {
		sDelegate.dismissEditTextBottom();
	}

	public static void doRateUs() {
		sDelegate.doRateUs();
	}

	public static void downloadAPP(String url) {
		sDelegate.downloadAPP(url);
	}

	public static void endLevel() {
		sDelegate.endLevel();
	}

	public static void energyShare(int shareType) {
		sDelegate.energyShare(shareType);
	}

	public static void enterLuckyWheel(String from) {
		sDelegate.enterLuckyWheel(from);
	}

	public static void exitBaidu() {
		sDelegate.exitBaidu();
	}

	public static void gameRequestCallbackOnGLThread(int callIndex, int result) {
		sDelegate.gameRequestCallbackOnGLThread(callIndex, result);
	}

	public static int getABCTestCode() {
		return sDelegate.getABCTestCode();
	}

	public static int getABTestType() {
		return sDelegate.getABTestType();
	}

	public static long getActiveResumeEndTime() {
		return sDelegate.getActiveResumeEndTime();
	}

	public static void getAllIapDetails() {
		sDelegate.getAllIapDetails();
	}

	public static String getAndroidId() {
		return sDelegate.getAndroidId();
	}

	public static int getAndroidIdLast() {
		return sDelegate.getAndroidIdLast();
	}

	public static String getAppId() {
		return sDelegate.getAppId();
	}

	public static long getAppInitEndTime() {
		return sDelegate.getAppInitEndTime();
	}

	public static long getAppStartTime() {
		return sDelegate.getAppStartTime();
	}

	public static boolean getAudioDND() {
		return sDelegate.getAudioDND();
	}

	public static String getAudioDeviceType() {
		return sDelegate.getAudioDeviceType();
	}

	public static boolean getAudioMute() {
		return sDelegate.getAudioMute();
	}

	public static int getAudioVolumn(int streamType) {
		return sDelegate.getAudioVolumn(streamType);
	}

	public static String getBoard() {
		return sDelegate.getBoard();
	}

	public static String getBrand() {
		return sDelegate.getBrand();
	}

	public static String getCDbgPath() {
		return sDelegate.getCDbgPath();
	}

	public static String getIxvoTecSdkVer() {
		return "";
	}

	public static String getChannel() {
		return sDelegate.getChannel();
	}

	public static String getChildChannel() {
		return sDelegate.getChildChannel();
	}

	public static String getCloudPhoneConfigVersion() {
		return sDelegate.getCloudPhoneConfigVersion();
	}

	public static String getCodeName() {
		return sDelegate.getCodeName();
	}

	public static String getCountryCode() {
		return sDelegate.getCountryCode();
	}

	public static String getCpuName() {
		return sDelegate.getCpuName();
	}

	public static String getCurTimeFormatGMT() {
		// Captures a single instant and formats it with an explicit GMT zone, so the text does not
		// depend on the device's zone setting. The pattern uses MM for month, HH for a 24-hour
		// hour and mm for minutes. An instant that reads 20:05:09 in GMT yields a string ending in
		// "20:05:09", even on a device set to eight hours ahead.
		long currentTimeMillis = System.currentTimeMillis();
		Date date = new Date(currentTimeMillis);
		// A new formatter is created on each call. SimpleDateFormat is not thread-safe, so a
		// single shared instance would need locking if callers on different threads used it.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Without this line the formatter would use the JVM default zone, and two devices in
		// different zones would produce different strings for the same moment.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	public static String getCurrentMessageIcon() {
		return sDelegate.getCurrentMessageIcon();
	}

	public static String getData(int type, String key) {
		return sDelegate.getData(type, key);
	}

	public static String[] getDatas(int type, String key) {
		return sDelegate.getDatas(type, key);
	}

	public static int getDecodeSimpleTime() {
		return sDelegate.getDecodeSimpleTime();
	}

	public static String getDevice() {
		return sDelegate.getDevice();
	}

	public static String getDisplay() {
		return sDelegate.getDisplay();
	}

	public static String getFamilyGamesData() {
		return sDelegate.getFamilyGamesData();
	}

	public static String getFilesDir() {
		return sDelegate.getFilesDir();
	}

	public static String getGoogleAdId() {
		return sDelegate.getGoogleAdId();
	}

	public static String getGoogleIds() {
		return sDelegate.getGoogleIds();
	}

	public static String getGpChannel() {
		// Unlike its neighbours, this reads the channel directly from SharePreferenceHelper under
		// a fixed key, with a default for the absent case, and does not go through the delegate.
		return SharePreferenceHelper.getString("key_channel_id", "");
	}

	public static String getHardware() {
		return sDelegate.getHardware();
	}

	public static String getID() {
		return sDelegate.getID();
	}

	public static String getIntADLoadFailedMessage() {
		return sDelegate.getIntADLoadFailedMessage();
	}

	public static boolean getIsBillingManagerInit() {
		return sDelegate.getIsBillingManagerInit();
	}

	public static boolean getIsProductOwned(String productId) {
		return sDelegate.getIsProductOwned(productId);
	}

	public static boolean getIsQuickLoad() {
		return sDelegate.getIsQuickLoad();
	}

	public static String getLanguageCode() {
		return sDelegate.getLanguageCode();
	}

	public static File getLogcat(Context context) {
		return sDelegate.getLogcat(context);
	}

	public static int getLoginPlatform() {
		return sDelegate.getLoginPlatform();
	}

	public static boolean getLoginSelectAccount() {
		return sDelegate.getLoginSelectAccount();
	}

	public static String getManufacturer() {
		return sDelegate.getManufacturer();
	}

	public static String getMcc() {
		return sDelegate.getMcc();
	}

	public static int getMessageCountWithRedDot() {
		return sDelegate.getMessageCountWithRedDot();
	}

	public static String getMnc() {
		return sDelegate.getMnc();
	}

	public static String getModel() {
		return sDelegate.getModel();
	}

	public static String getNetWork() {
		return sDelegate.getNetWork();
	}

	public static int getNetworkV2() {
		return sDelegate.getNetworkV2();
	}

	public static String getOSVersion() {
		return sDelegate.getOSVersion();
	}

	public static String getOpenFileList() {
		return sDelegate.getOpenFileList();
	}

	public static String getOrderId() {
		return sDelegate.getOrderId();
	}

	public static String getPhoneCfg() {
		return sDelegate.getPhoneCfg();
	}

	public static int getPhoneCfgVer(String cfg) {
		return sDelegate.getPhoneCfgVer(cfg);
	}

	public static String getPhoneModel() {
		return sDelegate.getPhoneModel();
	}

	public static int getPlatformType() {
		return sDelegate.getPlatformType();
	}

	public static int getPositionX() {
		return sDelegate.getPositionX();
	}

	public static int getPositionY() {
		return sDelegate.getPositionY();
	}

	public static String getProduct() {
		return sDelegate.getProduct();
	}

	public static int getPurchaseChannelType() {
		return sDelegate.getPurchaseChannelType();
	}

	public static String getResultCardData() {
		return sDelegate.getResultCardData();
	}

	public static String getRewardADLoadFailedMessage() {
		return sDelegate.getRewardADLoadFailedMessage();
	}

	public static int getScreenHeight() {
		return sDelegate.getScreenHeight();
	}

	public static int getScreenWidth() {
		return sDelegate.getScreenWidth();
	}

	public static int getSdkVer() {
		return sDelegate.getSdkVer();
	}

	public static int getSelectTencentAccountPlatform() {
		return sDelegate.getSelectTencentAccountPlatform();
	}

	public static String getSettingCardData() {
		return sDelegate.getSettingCardData();
	}

	public static int getShareABTestType() {
		return sDelegate.getShareABTestType();
	}

	public static int getSongUnlockFlag(int songId) {
		return sDelegate.getSongUnlockFlag(songId);
	}

	public static int getSoundOutputSampleReate() {
		return sDelegate.getSoundOutputSampleReate();
	}

	public static String getStringByTid(String tid) {
		return sDelegate.getStringByTid(tid);
	}

	public static String getStringValue(int type, String section, String key, String defaultValue) {
		return sDelegate.getStringValue(type, section, key, defaultValue);
	}

	public static boolean getTencentNotSlientTokenVaild(int platform) {
		return sDelegate.getTencentNotSlientTokenVaild(platform);
	}

	public static boolean getTencentSlientTokenVaild(int platform) {
		return sDelegate.getTencentSlientTokenVaild(platform);
	}

	public static int getTencentUrlLoginPlatform() {
		return sDelegate.getTencentUrlLoginPlatform();
	}

	public static String getTimeSinceAppStart() {
		return sDelegate.getTimeSinceAppStart();
	}

	public static String getUUID() {
		return sDelegate.getUUID();
	}

	public static int getUserEnableMix() {
		return sDelegate.getUserEnableMix();
	}

	public static String getUserPictureById(String userId) {
		return sDelegate.getUserPictureById(userId);
	}

	public static String getVersionName() {
		return sDelegate.getVersionName();
	}

	public static int getVirtualButton() {
		return sDelegate.getVirtualButton();
	}

	public static String getWIFILocalIpAdress() {
		return sDelegate.getWIFILocalIpAdress();
	}

	/**
	 * Compares the primary ABI by exact string equality. "x86" gives "1", while "x86_64",
	 * "armeabi-v7a" or "arm64-v8a" all give "2". The answer is a one-character string rather than
	 * a boolean.
	 */
	public static String getX86() {
		if ("x86".equals(Build.CPU_ABI)) {
			return "1";
		}
		return "2";
	}

	public static String getYYBInfo() {
		return sDelegate.getYYBInfo();
	}

	public static String getpkName() {
		return sDelegate.getpkName();
	}

	public static boolean hadGetWechatPublicReward() {
		return sDelegate.hadGetWechatPublicReward();
	}

	public static void halloweenShare(int shareType, String title, String content) {
		sDelegate.halloweenShare(shareType, title, content);
	}

	public static boolean hasAccelerometerSensor() {
		return sDelegate.hasAccelerometerSensor();
	}

	public static boolean hasInterstitial() {
		return sDelegate.hasInterstitial();
	}

	public static boolean hasRewardedVideo() {
		return sDelegate.hasRewardedVideo();
	}

	public static boolean hasUpgradeInfo() {
		return sDelegate.hasUpgradeInfo();
	}

	public static void initBillingClient() {
		sDelegate.initBillingClient();
	}

	public static boolean isAliBabaChannel() {
		return sDelegate.isAliBabaChannel();
	}

	public static boolean isBaidu() {
		return sDelegate.isBaidu();
	}

	public static boolean isCMBilling() {
		return sDelegate.isCMBilling();
	}

	public static boolean isCMBillingActivity() {
		return sDelegate.isCMBillingActivity();
	}

	public static boolean isFBUserHaveFriendsPermission() {
		return sDelegate.isFBUserHaveFriendsPermission();
	}

	public static boolean isFacebookInstalled() {
		return sDelegate.isFacebookInstalled();
	}

	public static boolean isFmodLibLoaded() {
		return sDelegate.isFmodLibLoaded();
	}

	public static boolean isHasSimCard() {
		return sDelegate.isHasSimCard();
	}

	public static boolean isHaveVirtualButton() {
		return sDelegate.isHaveVirtualButton();
	}

	/**
	 * 是否为异形屏（oppo/华为/vivo）
	 */
	public static boolean isHeteromorphism() {
		// The three checks are joined by short-circuit OR. The system-feature query runs first,
		// the notch probe runs only when that query is false, and the FtFeature probe runs only
		// when both are false, so each probe's log line appears only when it actually runs.
		// GameApp.mContext is dereferenced directly and must already be set, or this throws
		// NullPointerException.
		return GameApp.mContext.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism")
				|| isHeteromorphism_huawei() || isHeteromorphism_vivo();
	}

	/**
	 * Looks up android.util.FtFeature by name and calls its static isFeatureSupport(int) with a
	 * fixed argument; the null receiver works only because that method is static. A missing class
	 * or method, a null result failing to unbox into ret, or a non-Boolean result failing the cast
	 * all end in the catch with ret set to false.
	 */
	private static boolean isHeteromorphism_vivo() {
		boolean ret = false;
		try {
			ret = (Boolean) Class.forName("android.util.FtFeature")
					.getMethod("isFeatureSupport", int.class).invoke(null, 32);
		} catch (Throwable e) {
			// 非 vivo 设备或接口不可用时视为不支持
			ret = false;
		}
		// Sits after the try/catch, so every call logs exactly one info line carrying the final
		// value, including calls where the lookup failed.
		Log.i("NativeUtil", "isHeteromorphism_huawei-finally:ret=" + ret);
		return ret;
	}

	public static boolean isInnerPushAppInstalled(String packageName) {
		return sDelegate.isInnerPushAppInstalled(packageName);
	}

	public static boolean isInstalled(String packageName) {
		return sDelegate.isInstalled(packageName);
	}

	public static boolean isLeaveH5() {
		return sDelegate.isLeaveH5();
	}

	public static boolean isLogin(int platform) {
		return sDelegate.isLogin(platform);
	}

	public static boolean isMessengerInstalled() {
		return sDelegate.isMessengerInstalled();
	}

	public static boolean isMobileChannel() {
		return sDelegate.isMobileChannel();
	}

	public static boolean isNetworkAvailable() {
		return sDelegate.isNetworkAvailable();
	}

	public static boolean isNotShowLoadingInPurchasing() {
		return sDelegate.isNotShowLoadingInPurchasing();
	}

	public static boolean isNotVerifyStateInPurchasing() {
		return sDelegate.isNotVerifyStateInPurchasing();
	}

	public static boolean isPayOpen() {
		return sDelegate.isPayOpen();
	}

	public static boolean isPlayingAd() {
		return sDelegate.isPlayingAd();
	}

	public static boolean isServiceProcess() {
		return sDelegate.isServiceProcess();
	}

	public static boolean isSupportMobilePay() {
		return sDelegate.isSupportMobilePay();
	}

	public static boolean isSupportQQ() {
		return sDelegate.isSupportQQ();
	}

	public static boolean isSupportScreenShotShare() {
		// Forwards to isSupportShareScreenShot, whose word order differs from this method's name.
		// A text search for one name will not find the other.
		return sDelegate.isSupportShareScreenShot();
	}

	public static boolean isSupportShare() {
		return sDelegate.isSupportShare();
	}

	public static boolean isSupportThirdPartyPay() {
		return sDelegate.isSupportThirdPartyPay();
	}

	public static boolean isSupportWechatPay() {
		return sDelegate.isSupportWechatPay();
	}

	public static boolean isSupportWechatPublic() {
		return sDelegate.isSupportWechatPublic();
	}

	public static boolean isSupportWexinShare() {
		return sDelegate.isSupportWexinShare();
	}

	public static boolean isTwitterInstalled() {
		return sDelegate.isTwitterInstalled();
	}

	public static boolean isUIProcess() {
		return sDelegate.isUIProcess();
	}

	public static boolean isWeChatInstalled() {
		return sDelegate.isWeChatInstalled();
	}

	public static boolean isWeiboInstalled() {
		return sDelegate.isWeiboInstalled();
	}

	public static boolean isWiredHeadsetOn() {
		return sDelegate.isWiredHeadsetOn();
	}

	public static boolean isXiaoMi() {
		return sDelegate.isXiaoMi();
	}

	public static boolean isXiaomiActAvailable() {
		return sDelegate.isXiaomiActAvailable();
	}

	public static void killAppProcess() {
		sDelegate.killAppProcess();
	}

	public static void launchChristmasShareActivity() {
		sDelegate.launchChristmasShareActivity();
	}

	public static void launchShareActivity(int shareType) {
		sDelegate.launchShareActivity(shareType);
	}

	public static void launchSpringShareActivity(int shareType) {
		sDelegate.launchSpringShareActivity(shareType);
	}

	public static void loadCloudData() {
		sDelegate.loadCloudData();
	}

	public static void loginCallbackOnGLThread(int type, int result, String userInfo) {
		// Forwarder to the delegate with the same arguments as the native loginCallback declared
		// earlier. This method does not invoke that native function from within this class.
		sDelegate.loginCallbackOnGLThread(type, result, userInfo);
	}

	public static void loginIn(int platform) {
		sDelegate.loginIn(platform);
	}

	public static void loginInReqFriendPermission() {
		sDelegate.loginInReqFriendPermission();
	}

	public static void loginOut(int platform) {
		sDelegate.loginOut(platform);
	}

	public static void mobileLoginCallback(int result) {
		sDelegate.mobileLoginCallback(result);
	}

	public static void mobileLoginExit() {
		sDelegate.mobileLoginExit();
	}

	public static void notifyAttentionWechatPulicOnGLThread() {
		sDelegate.notifyAttentionWechatPulicOnGLThread();
	}

	public static void notifyCurrentMsgIconInvalid() {
		sDelegate.notifyCurrentMsgIconInvalid();
	}

	public static void notifyPurchaseVerifyResult(int result) {
		sDelegate.notifyPurchaseVerifyResult(result);
	}

	public static void notifyTokenChangedOnGLThread(int platform, String token) {
		sDelegate.notifyTokenChangedOnGLThread(platform, token);
	}

	public static void notifyUIChange(int uiType) {
		sDelegate.notifyUIChange(uiType);
	}

	public static void notifyUnLockSuccess(String str_from) {
		sDelegate.notifyUnLockSuccess(str_from);
	}

	public static void notifyWiredHeadStateToNative(boolean isOn) {
		sDelegate.notifyWiredHeadStateToNative(isOn);
	}

	public static void onAddOfferWallReward(int count) {
		sDelegate.onAddOfferWallReward(count);
	}

	public static void onBackKeyClicked() {
		sDelegate.onBackKeyClicked();
	}

	public static void onCLanguage() {
		sDelegate.onCLanguage();
	}

	public static void onClickUpdate() {
		sDelegate.onClickUpdate();
	}

	public static void onDiamondModify(boolean isAdd, int count) {
		// Takes only a flag and a count, unlike the native modifyDiamond, which also takes a
		// source string and a balance. The two are not linked in this class.
		sDelegate.onDiamondModify(isAdd, count);
	}

	public static void onGameExit() {
		sDelegate.onGameExit();
	}

	public static void onHelpButtonPressed() {
		sDelegate.onHelpButtonPressed();
	}

	public static void onPayCallback(int result) {
		// The on-prefixed forwarders here, and onSendConsumeInfo, onSendOrderInfo and
		// onSubscribePayCallback below, mirror natives named without the prefix. Each goes only to
		// the delegate and calls none of those natives from within this class.
		sDelegate.onPayCallback(result);
	}

	public static void onSendConsumeInfo(String orderId, String orderInfo) {
		sDelegate.onSendConsumeInfo(orderId, orderInfo);
	}

	public static void onSendOrderInfo(String orderId, String orderInfo) {
		// Takes two strings, while the native sendOrderInfo declared earlier also takes an int
		// result, so the two signatures do not line up one to one.
		sDelegate.onSendOrderInfo(orderId, orderInfo);
	}

	public static void onSendSubscribeState(int subscribe, String local) {
		sDelegate.onSendSubscribeState(subscribe, local);
	}

	public static void onSubscribePayCallback(String productId, String orderId, String payload) {
		sDelegate.onSubscribePayCallback(productId, orderId, payload);
	}

	public static void openApp(String packageName) {
		sDelegate.openApp(packageName);
	}

	public static void openBrowser(String url) {
		sDelegate.openBrowser(url);
	}

	public static void openMainPage(String url) {
		sDelegate.openMainPage(url);
	}

	public static void openRanking(int type, String data) {
		sDelegate.openRanking(type, data);
	}

	public static void openXiaoMiActivity() {
		sDelegate.openXiaoMiActivity();
	}

	public static void pictureShare(int shareType, String title, String imagePath) {
		sDelegate.pictureShare(shareType, title, imagePath);
	}

	public static void postFeedbackInfo(String info) {
		sDelegate.postFeedbackInfo(info);
	}

	public static void preSalesShare() {
		sDelegate.preSalesShare();
	}

	public static void rankingShare(int shareType, String data) {
		sDelegate.rankingShare(shareType, data);
	}

	public static String readPhoneCfgFromAsset() {
		return sDelegate.readPhoneCfgFromAsset();
	}

	public static void receiveFriendInviteUserIdOnGLThread(String userId) {
		// Another OnGLThread forwarder: its argument matches the native receiveFriendInviteUserId,
		// but this method only hands the value to the delegate.
		sDelegate.receiveFriendInviteUserIdOnGLThread(userId);
	}

	public static void recordInterstitialAd(int adType, int result) {
		sDelegate.recordInterstitialAd(adType, result);
	}

	public static void redpacketShare(String title, String content, String url, String imagePath, int shareType, int amount) {
		sDelegate.redpacketShare(title, content, url, imagePath, shareType, amount);
	}

	public static void refreshTencentNotSlientToken(int platform) {
		sDelegate.refreshTencentNotSlientToken(platform);
	}

	public static void refreshTencentSlientToken(int platform) {
		sDelegate.refreshTencentSlientToken(platform);
	}

	public static void reportLevelChange(int songPlayed) {
		sDelegate.reportLevelChange(songPlayed);
	}

	public static void reportVipUserState(int state) {
		sDelegate.reportVipUserState(state);
	}

	public static void reqInvitableFriendsCallbackOnGLThread(int requestId, String jsonData) {
		sDelegate.reqInvitableFriendsCallbackOnGLThread(requestId, jsonData);
	}

	public static void reqInviteAbleFriends(int requestId) {
		sDelegate.reqInviteAbleFriends(requestId);
	}

	public static void reqMeFriends(int requestId) {
		sDelegate.reqMeFriends(requestId);
	}

	public static void reqMeFriendsCallbackOnGLThread(int requestId, String jsonData) {
		sDelegate.reqMeFriendsCallbackOnGLThread(requestId, jsonData);
	}

	public static void reqMeInfo(int requestId) {
		sDelegate.reqMeInfo(requestId);
	}

	public static void reqMeInfoCallbackOnGLThread(int requestId, String jsonData, boolean logintype) {
		sDelegate.reqMeInfoCallbackOnGLThread(requestId, jsonData, logintype);
	}

	public static void reqPlayGamesUserInfo() {
		sDelegate.reqPlayGamesUserInfo();
	}

	public static void reqPlayGamesUserInfoCallBackOnGLThread(String jsonData) {
		sDelegate.reqPlayGamesUserInfoCallBackOnGLThread(jsonData);
	}

	public static void restoreAllProduct() {
		sDelegate.restoreAllProduct();
	}

	public static void resultPageClickShare(int shareType, int matchedIndex) {
		// The two-argument overload of resultPageClickShare; the no-argument one declared earlier
		// forwards to a different delegate method of the same name.
		sDelegate.resultPageClickShare(shareType, matchedIndex);
	}

	public static void savePlayerPhoneInfo(String info) {
		sDelegate.savePlayerPhoneInfo(info);
	}

	public static void scanPlayerPhoneInfo() {
		sDelegate.scanPlayerPhoneInfo();
	}

	public static void selectImage() {
		sDelegate.selectImage();
	}

	public static void sendCheckUpdate(boolean manual) {
		sDelegate.sendCheckUpdate(manual);
	}

	public static void sendEmail(String to, String subject, String content) {
		sDelegate.sendEmail(to, subject, content);
	}

	public static void sendEmailCallbackOnGLThread(int result) {
		// Same int argument as the native sendEmailCallback, but it is routed to the delegate, not
		// into that native function.
		sDelegate.sendEmailCallbackOnGLThread(result);
	}

	public static void sendFBGameRequest(int callIndex, String data) {
		sDelegate.sendFBGameRequest(callIndex, data);
	}

	public static void sendNotifyUpdate() {
		sDelegate.sendNotifyUpdate();
	}

	public static void sendUnLockSuccess(int songName, int isFrom) {
		sDelegate.sendUnLockSuccess(songName, isFrom);
	}

	public static void setCountryCode(String countryCode) {
		sDelegate.setCountryCode(countryCode);
	}

	public static int setDecodeSimpleTime(int time) {
		// Unlike most setters here, this returns an int produced by the delegate; its meaning is
		// decided there.
		return sDelegate.setDecodeSimpleTime(time);
	}

	public static void setFmodLibLoaded(boolean loaded) {
		sDelegate.setFmodLibLoaded(loaded);
	}

	public static void setGoogleDMA(boolean enable) {
		sDelegate.setGoogleDMA(enable);
	}

	public static void setLanguage(String language, String country) {
		sDelegate.setLanguage(language, country);
	}

	public static void setMultipleTouchEnabled(boolean enabled) {
		// Sets the flag through a static setter on the engine's Cocos2dxGLSurfaceView class,
		// bypassing the delegate, so it affects the engine view directly rather than any state
		// kept by the delegate.
		Cocos2dxGLSurfaceView.setMultipleTouchEnabled(enabled);
	}

	public static void setNetworkV2(int type) {
		// The delegate is updated before the native notification. Any getNetworkV2 call made while
		// the engine handles notifyNetworkChangeV2 therefore reaches a delegate that has already
		// been given the new type. Swapping the two lines would let such a read run before the
		// delegate receives it.
		sDelegate.setNetworkV2(type);
		notifyNetworkChangeV2(type);
	}

	public static void setNotifyUpdateFlag() {
		sDelegate.setNotifyUpdateFlag();
	}

	public static void setShareAddDiamond(boolean add) {
		sDelegate.setShareAddDiamond(add);
	}

	public static void setSharedPreferenceBoolean(String key, boolean value) {
		sDelegate.setSharedPreferenceBoolean(key, value);
	}

	public static void setSharedPreferenceInt(String key, int value) {
		sDelegate.setSharedPreferenceInt(key, value);
	}

	public static void setSharedPreferenceLong(String key, long value) {
		sDelegate.setSharedPreferenceLong(key, value);
	}

	public static int setUserEnableMix(int enable) {
		return sDelegate.setUserEnableMix(enable);
	}

	public static void shareCallbackOnGLThread(int shareType, int resultCode) {
		// Mirrors the native shareCallback's two ints but forwards them to the delegate only.
		sDelegate.shareCallbackOnGLThread(shareType, resultCode);
	}

	public static void shareMessage(String message) {
		sDelegate.shareMessage(message);
	}

	public static void showAttentionWeChatPublicDialog() {
		sDelegate.showAttentionWeChatPublicDialog();
	}

	public static boolean showCountdownWidget() {
		return sDelegate.showCountdownWidget();
	}

	public static void showEditTextBottom(int type, String text, int maxLength, boolean multiLine) {
		sDelegate.showEditTextBottom(type, text, maxLength, multiLine);
	}

	public static void showEditTextDialog(int type, String title, String text, int maxLength, boolean multiLine) {
		sDelegate.showEditTextDialog(type, title, text, maxLength, multiLine);
	}

	public static void showFeedback(boolean show) {
		sDelegate.showFeedback(show);
	}

	public static void showFirstLoginRewardTips(int count) {
		sDelegate.showFirstLoginRewardTips(count);
	}

	public static void showGiftConvertDialog() {
		sDelegate.showGiftConvertDialog();
	}

	public static void showInsertScreen() {
		sDelegate.showInsertScreen();
	}

	public static void showInterstitial(String placement, String from, String scene, String extra) {
		sDelegate.showInterstitial(placement, from, scene, extra);
	}

	public static void showMobileLoginDialog() {
		sDelegate.showMobileLoginDialog();
	}

	public static void showNotificationPermissionPopup() {
		sDelegate.showNotificationPermissionPopup();
	}

	public static void showOpenScreen() {
		sDelegate.showOpenScreen();
	}

	public static void showRecommendSuccessToast() {
		sDelegate.showRecommendSuccessToast();
	}

	public static void showRewardedVideo(String placement, int adType, int count, int from, String scene, String extra, String tag) {
		sDelegate.showRewardedVideo(placement, adType, count, from, scene, extra, tag);
	}

	public static void showWeekActivityGuide() {
		sDelegate.showWeekActivityGuide();
	}

	public static void stGotoBattleNotifyMsg(int from, int songId) {
		sDelegate.stGotoBattleNotifyMsg(from, songId);
	}

	public static void startLevel() {
		sDelegate.startLevel();
	}

	public static void startMessageBox(int msgType) {
		sDelegate.startMessageBox(msgType);
	}

	public static void startUnLockSongs(String songnames) {
		sDelegate.startUnLockSongs(songnames);
	}

	public static void subscribeProduct(String productId) {
		sDelegate.subscribeProduct(productId);
	}

	public static void subscriptionClickShare(int shareType) {
		sDelegate.subscriptionClickShare(shareType);
	}

	public static void subscriptionShare(int type, String title) {
		sDelegate.subscriptionShare(type, title);
	}

	public static boolean switchUser(boolean force) {
		return sDelegate.switchUser(force);
	}

	public static String[] test() {
		return new String[]{"111", "222"};
	}

	public static void throwDebugException(String message) {
		sDelegate.throwDebugException(message);
	}

	public static void toastTip(String text) {
		sDelegate.toastTip(text);
	}

	public static void toastTipAtCenter(String text, boolean longDuration) {
		sDelegate.toastTipAtCenter(text, longDuration);
	}

	public static void upgradeSubscriptionProduct(String productId) {
		sDelegate.upgradeSubscriptionProduct(productId);
	}

	public static void wechatPublicRewardCallback() {
		sDelegate.wechatPublicRewardCallback();
	}

	/**
	 * Loads the notch utility class through the application's class loader; where that class is
	 * absent, loadClass throws and the catch leaves ret false. getMethod finds only public
	 * methods. The Class object passed to invoke is ignored for a static method, whereas a
	 * non-static method would make invoke throw, which also ends in false.
	 */
	private static boolean isHeteromorphism_huawei() {
		boolean ret = false;
		try {
			Class<?> notchUtil = GameApp.mContext.getClassLoader()
					.loadClass("com.huawei.android.util.HwNotchSizeUtil");
			ret = (Boolean) notchUtil.getMethod("hasNotchInScreen").invoke(notchUtil);
		} catch (Throwable e) {
			// 非华为设备或接口不可用时保留默认值
		}
		// Logged after the catch, so a failed probe is recorded with ret still at its initial
		// false.
		Log.i("NativeUtil", "isHeteromorphism_huawei-finally:ret=" + ret);
		return ret;
	}

	/**
	 * Single-argument overload of adStatusCallback; it has its own exported native function,
	 * separate from the three-argument version.
	 */
	public static native void adStatusCallback(int status);

	public static native void appInstallNotify(String packageName);

	public static native void backKeyClicked();

	public static boolean checkIsGDPREnforcedCountry() {
		return false;
	}

	public static native void doNotificationAction(int action, String data);

	public static native boolean gameInit();

	public static int getAppLaunchTime() {
		return 0;
	}

	public static native int getDiamond(boolean isReponse);

	public static native boolean getHasSubscriptionGift();

	public static native String getIapSubOrderIds();

	/**
	 * These natives are distinct from onGetPriceCallback and onGetSubscribeInfoCallback above,
	 * which forward to the delegate and never call them from within this class.
	 */
	public static native void getPriceCallback(String info);

	public static native int getPurchaseCount();

	public static native float getRankPercent();

	public static native int getSongOrder();

	public static native int getSongUnlockedCount();

	public static native void getSubscribeInfoCallback(String info);

	public static native void halloweenCallback(int shareType, int result);

	public static native boolean isFirstPurchase();

	public static native boolean isHolidayEnable();

	public static native boolean isHolidayEntryShow();

	public static native boolean isUnlockMusicByMid(int mid);

	public static native boolean canShowMsgById(String msgId);

	public static native void pushTabNotify(int tab);

	public static native void pushDialogNotify(int dialog);

	public static native void notifyAttentionWechatPublicSuccess();

	public static native void notifyCheckRecommendInstalled();

	/**
	 * Differs from notifyNetworkChangeV2 in letter case and suffix. setNetworkV2 calls the V2
	 * variant, not this one.
	 */
	public static native void notifyNetWorkChange(int type);

	public static native void notifySelectImageResult(boolean success, String path);

	public static native void onEditTextDone(String text);

	public static native void onEditTextUpdate(String text);

	public static native void onEditTextUpdateDone();

	public static native void onExchangeFinish();

	public static native void onFamilyGamesPushUpdate();

	public static native void onRestoreAllFailed(int errorCode);

	public static native void onRestoreEmpty();

	public static native void onSettingsPushUpdate();

	public static native void onShareH5ViewClosed();

	public static native void onSubTransactionCompleted(String info);

	public static native void onSubTransactionFailed(String info);

	public static native void onSubTransactionRestored(String info);

	/**
	 * Takes an id and is distinct from the no-argument scheduleNotifications declared earlier;
	 * each has its own native binding.
	 */
	public static native void scheduleNotification(int id);

	public static native void setAdCooldown();

	public static void setGDPRAgreedAdStayInformed(boolean agreed) {
	}

	public static void showGDPRDialog() {
	}

	public static native void showTencentLoginNoticeDialog(int platform);
}
