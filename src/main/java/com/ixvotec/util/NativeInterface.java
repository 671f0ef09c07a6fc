/*
 * Declares a broad set of operations covering device and system information, advertising,
 * purchases and subscriptions, account login, sharing, local notifications, cloud-style
 * configuration lookups and in-app messaging, all of which an implementing class supplies. The
 * interface holds no state or logic, so callers reach everything through an instance. Methods
 * ending in OnGLThread return nothing and carry results back as int codes and strings. Several
 * members work as sets: get/set pairs, a query paired with a show call, and typed lookups that
 * share one key signature. Only signatures are defined, so call order and threading rules rest
 * with the implementation.
 */
package com.ixvotec.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;

/**
 * Every member is an abstract method with no default body, so each implementing class must define
 * all of them, and adding a method here breaks every existing implementation until it defines that
 * method too.
 */
public interface NativeInterface {

    /**
     * Marking a parameter final on an abstract interface method has no effect on implementations,
     * which may declare or omit it freely; the same holds for every final parameter in this
     * interface.
     */
    boolean checkTargetAdUnitIsReady(final int adUnitIdx);

    void checkUpdate(boolean updateOnly);

    void clearData();

    void debugConsumeAll();

    void doRateUs();

    void downloadAPP(String url);

    void endLevel();

    void GetCMPConsentInfo(boolean trickCMP);

    /**
     * Returns the identifier as a String, while getAndroidIdLast below returns an int, so the two
     * values need conversion before they can be compared.
     */
    String getAndroidId();

    int getAndroidIdLast();

    String getAppId();

    AssetManager getAssetManager();

    boolean getAudioDND();

    String getBoard();

    String getBrand();

    String getCodeName();

    String getCpuName();

    String getDevice();

    String getDisplay();

    String getFilesDir();

    String getGoogleAdId();

    String getHardware();

    String getID();

    String getLanguageCode();

    String getManufacturer();

    String getMcc();

    String getMnc();

    String getModel();

    String getOrderId();

    String getPhoneCfg();

    String getProduct();

    int getScreenHeight();

    int getScreenWidth();

    String getStringByTid(String tId);

    String getVersionName();

    int getVirtualButton();

    void InitializeApplovin();

    boolean isCMBilling();

    boolean isInstalled(String packagename);

    boolean isPayOpen();

    void killAppProcess();

    void notifyPurchaseVerifyResult(int result);

    void notifyUIChange(int uiType);

    void notifyUnLockSuccess(String id);

    void onBackKeyClicked();

    void onSendConsumeInfo(String gameId, String pay);

    void onSendOrderInfo(String gameId, String pay);

    void openApp(String packageName);

    void openBrowser(String url);

    void postFeedbackInfo(String feedbackInfo);

    void RequestAds();

    void RequestInterstitial();

    void RequestRewardedVideo();

    void scanPlayerPhoneInfo();

    void savePlayerPhoneInfo(String playerInfo);

    void sendEmail(String to, String subject, String message);

    String readPhoneCfgFromAsset();

    void setCountryCode(String countryCode);

    void setExitGameShow(boolean beShow);

    /**
     * The bottom input takes a type, hint, maximum length and submit flag, and is closed through
     * dismissEditTextBottom; the dialog variant below adds a title but has no matching dismiss
     * method declared here.
     */
    void showEditTextBottom(final int type, String hint, final int maxLength, boolean issbmit);

    void showEditTextDialog(int type, String title, String hint, int maxLength, boolean issbmit);

    void showFeedback(boolean beShow);

    void showGiftConvertDialog();

    void showInsertScreen();

    /**
     * All seven values go in one call: a log request string, an ad type code, a gold rate and base
     * as ints, title and description text, and a file path; the return type is void, so any
     * outcome has to reach the caller some other way.
     */
    void showRewardedVideo(final String logrequest, final int nAdType,
                           final int nGoldRate, final int nGoldBase,
                           final String title, final String desc,
                           final String filepath);

    void onDiamondModify(final boolean beGainDiamond, final int nDiamondCount);

    boolean switchUser(final boolean official);

    boolean canAdShow(int type , int year, int rate, boolean is24hRevive);

    String readFile(String filePath);

    void startLevel();

    /**
     * Takes the sound file path together with its sample rate and length in milliseconds, and
     * reports only a boolean.
     */
    boolean ShareMusicTrack(final String resOGGPath, final int sampleRate,
                            final int songTimeInMs);

    void CMBillingGameExit();

    /**
     * The five typed getters share the same table index, data path and key arguments and differ
     * only in value type; each takes a default of that type, so a call site picks the getter that
     * matches the stored type.
     */
    boolean getBooleanValue(final int tableIdx, final String dataPath,
                            final String key, final boolean defaultValue);

    double getDoubleValue(final int tableIdx, final String dataPath,
                          final String key, final double defaultValue);

    long getLongValue(final int tableIdx, final String dataPath,
                      final String key, final long defaultValue);

    String getStringValue(final int tableIdx, final String dataPath,
                          final String key, final String defaultValue);

    int getIntValue(final int tableIdx, final String dataPath,
                    final String key, final int defaultValue);

    /**
     * The start and end time getters here and getAppStartTime return long values, while
     * getTimeSinceAppStart returns a String, so elapsed-time arithmetic on it needs a conversion
     * first.
     */
    long getAppInitEndTime();

    long getActiveResumeEndTime();

    String getTimeSinceAppStart();

    boolean isLogin(int type);

    boolean IsLowEndDevice();

    int getPhoneCfgVer(String path);

    boolean IsConsentInfoUpdated();

    long getAppStartTime();

    String getRewardADLoadFailedMessage();

    String getIntADLoadFailedMessage();

    /**
     * The required-check and ShowCMPPopup are separate calls, so deciding whether to show the
     * popup is left to the caller.
     */
    boolean IsCMPPopupRequiredToShow();

    void ShowCMPPopup(boolean isRetry);

    boolean isMessageSDKEnable();

    int getMessageCountWithRedDot();

    void notifyCurrentMsgIconInvalid();

    String getCurrentMessageIcon();

    void startMessageBox(int messageBoxStyle);

    /**
     * getNetworkV2 and setNetworkV2 form a get/set pair over one int value; getNetWork further
     * down returns a String and is a separate member.
     */
    int getNetworkV2();

    void setNetworkV2(int networkV2);

    String getCountryCode();

    /**
     * Notifications are scheduled either repeating at an hour and minute or once at a millisecond
     * time, both keyed by a String request code; a single cancel takes a type string instead, and
     * CancelAllLocalNotification takes no key at all.
     */
    void CancelLocalNotification(final String localNotificationType);

    void CancelAllLocalNotification();

    void DownloadLEAsset(final String downloadUrl, final String assetPath);

    void SetUpRepeatingLocalNotification(final String requestCode, final String type, final String content, final int hour, final int min);

    void SetUpNotificationAtTime(final String requestCode, final String type, final String content, final long milSeconds);

    void onSendSubscribeState(int subscribeState, String errorPayload);

    void showRecommendSuccessToast();

    boolean isUIProcess();

    boolean isServiceProcess();

    String getToken(int platform);

    void onCLanguage();

    void onHelpButtonPressed();

    void onWeekRaceEnd(String gameId);

    /**
     * canShowOpenScreen is a query taking the foreground state and a page number; showOpenScreen
     * and closeOpenScreen take no arguments, so the decision and the page context stay with the
     * caller.
     */
    boolean canShowOpenScreen(boolean onForeground, int page);

    void showOpenScreen();

    void closeOpenScreen();

    void subscribeProduct(String sku);

    void upgradeSubscriptionProduct(String sku);

    void reportLevelChange(int currentLevel);

    void reportVipUserState(int subscribeState);

    void getAllIapDetails();

    boolean hasAccelerometerSensor();

    String getChannel();

    void sendUnLockSuccess(int songId, int isFree);

    void startUnLockSongs(String song_ids);

    boolean getIsProductOwned(String pID);

    String getPhoneModel();

    int getPlatformType();

    String getChildChannel();

    boolean hasRewardedVideo();

    boolean hasInterstitial();

    boolean canShowResultCard();

    boolean canShowSettingCard();

    boolean canShowSettingCardRedDot();

    boolean canShowFamilyGamesCard();

    boolean canShowFamilyGamesRedDot();

    String getYYBInfo();

    String getOpenFileList();

    void LogFirebaseEvent(String ev);

    /**
     * Each card data getter returns a String, and each matching click method takes a gameId
     * String, pairing up the result, setting and family-games cards.
     */
    String getSettingCardData();

    String getResultCardData();

    String getFamilyGamesData();

    void clickResultCard(String gameId);

    void clickSettingCard(String gameId);

    void clickFamilyGameCard(String gameId);

    void ShowDebugger();

    boolean isWeChatInstalled();

    boolean isPlayingAd();

    void LogPhoenixCustomEvent(String evName, String value);

    void LogTenjinEvent(String ev);

    void LogPlayPassErrorLogs(String code, String msg);

    void KaLogError(String evName, String value);

    void onPayCallback(int payType);

    int getDecodeSimpleTime();

    /**
     * Unlike an ordinary setter this returns an int; setUserEnableMix likewise returns an int,
     * while getUserEnableMix reads that value back.
     */
    int setDecodeSimpleTime(int time);

    void setNotifyUpdateFlag();

    void sendCheckUpdate(boolean forcedUpdate);

    void checkRedeemCredits();

    void showFirstLoginRewardTips(int coins);
    void toastTip(String msg);

    boolean isSupportWechatPay();

    void selectImage();

    void sendNotifyUpdate();

    // Launch game supported share activity.
    void launchShareActivity(int shareType);

    int getLoginPlatform();

    /**
     * getLoginSelectAccount and setLoginSelectAccount form a boolean get/set pair.
     */
    boolean getLoginSelectAccount();

    void setLoginSelectAccount(boolean isChange);

    void sendFBGameRequest(int requestType, String title);

    void enterLuckyWheel(String from);

    int getPurchaseChannelType();

    /**
     * Members ending in OnGLThread return void and deliver results as int codes, platform ints and
     * strings; more of them follow near the login, friend and player-info calls further down.
     */
    void notifyAttentionWechatPulicOnGLThread();

    void setFmodLibLoaded(boolean isLoaded);

    void sendEmailCallbackOnGLThread(int response);

    void shareCallbackOnGLThread(int result, int platform);

    void gameRequestCallbackOnGLThread(int type, int result);

    boolean isFBUserHaveFriendsPermission();

    int getSdkVer();

    boolean isSupportQQ();

    int getTencentUrlLoginPlatform();

    /**
     * Token validity checks and refreshes come as four methods, two silent and two non-silent,
     * each keyed by the same platform int that the URL login platform getter and setter use.
     */
    boolean getTencentNotSlientTokenVaild(int platform);

    boolean getTencentSlientTokenVaild(int platform);

    void refreshTencentSlientToken(int platform);

    void refreshTencentNotSlientToken(int platform);

    void setTencentUrlLoginPlatform(int tencent_platform);

    void loginInReqFriendPermission();

    boolean isMobileChannel();
    int getSelectTencentAccountPlatform();

    void showMobileLoginDialog();
    void mobileLoginExit();
    void mobileLoginCallback(int result);

    boolean isSupportWexinShare();

    String getUUID();

    void onActiveDataReported(boolean success);

    void onAddOfferWallReward(int amount);

    void halloweenShare(int shareType, String title, String content);

    void reqInviteAbleFriends(int platform);

    void reqMeFriends(int platform);

    /**
     * The public modifier changes nothing, since every interface method is implicitly public.
     */
    public void reqMeInfo(int platform);

    void onGetWeekRaceDiamond(String role);

    void resultPageClickShare();

    void showAttentionWeChatPublicDialog();

    boolean isSupportWechatPublic();

    void wechatPublicRewardCallback();

    boolean hadGetWechatPublicReward();

    void loginCallbackOnGLThread(int platform, int result, String status);

    void notifyTokenChangedOnGLThread(int platform, String token);

    void pictureShare(int shareType, String title, String content);

    void rankingShare(int shareType, String title);

    void redpacketShare(String percent, String point, String splash, String gid, int shareType, int connected);

    boolean isSupportShare();

    void reqMeFriendsCallbackOnGLThread(int platform, String friendData);

    boolean hasUpgradeInfo();

    void onClickUpdate();

    boolean isAliBabaChannel();

    String getGoogleIds();

    int setUserEnableMix(int enableMix);

    void loginIn(int platform);

    void loginOut(int platform);

    void showInterstitial(String gameId, String img, String title, String content);

    void setShareAddDiamond(boolean add);

    boolean getIsBillingManagerInit();

    int getTotalPssUsed();

    void SetLocalNotification(int logo, String content, String title, String talk);

    String GetDeviceTypeString();

    boolean canShowInsertScreen();

    void onGetPriceCallback(String msg);

    void onGetSubscribeInfoCallback(String msg);

    void shareMessage(String msg);

    void loadCloudData();

    /**
     * getData returns one String and getDatas an array for the same index and key arguments.
     */
    String getData(int index, String key);

    String[] getDatas(int index, String key);

    void launchSpringShareActivity(int count);

    /**
     * Overloads the no-argument resultPageClickShare declared earlier, so callers choose by
     * argument list, passing a score and a source code here.
     */
    void resultPageClickShare(int resultScore, int source);

    void purchaseProduct(String orderType);

    void onSubscribePayCallback(String sku, String orderToken, String payload);

    void launchChristmasShareActivity();

    void notifyWiredHeadStateToNative(final boolean isPlugged);

    boolean isWiredHeadsetOn();

    boolean getAudioMute();

    /**
     * Only int, long and boolean setters are declared for shared preferences; no matching getters
     * are part of this interface.
     */
    void setSharedPreferenceInt(String key, int value);

    void setSharedPreferenceLong(String key, long value);

    void setSharedPreferenceBoolean(String key, boolean value);

    int getSoundOutputSampleReate();

    String getAudioDeviceType();

    boolean isLeaveH5();

    String getUserPictureById(String id);

    int getAudioVolumn(int type);

    String getpkName();

    int getSongUnlockFlag(int songId);

    boolean showCountdownWidget();

    void gotoSpotify(String songUrl);

    void showNotificationPermissionPopup();

    boolean CanShowNotificationPermissionPopup();

    boolean checkNotificationPermission();

    boolean isCMBillingActivity();

    String getNetWork();

    boolean isInnerPushAppInstalled(final String packageName);

    boolean isNotVerifyStateInPurchasing();

    void collectionWallClickShareBtn(int position, String awardName, String formatext, String iconUrl);

    void collectionWallShare();

    void initAdsAndSoOn();

    void initBillingClient();

    void recordInterstitialAd(int placement, int adType);

    void showWeekActivityGuide();

    boolean isWeiboInstalled();

    boolean isSupportThirdPartyPay();

    void stGotoBattleNotifyMsg(final int battleID, final int msgType);

    void openXiaoMiActivity();

    boolean getIsQuickLoad();

    boolean isFacebookInstalled();

    boolean isHasSimCard();

    boolean isTwitterInstalled();

    boolean isXiaoMi();

    boolean isXiaomiActAvailable();

    void toastTipAtCenter(final String msg, boolean bShowLong);

    void preSalesShare();

    void energyShare(final int energy);

    int getUserEnableMix();

    boolean isSupportMobilePay();

    boolean isBaidu();

    void exitBaidu();

    boolean isNotShowLoadingInPurchasing();

    int getABTestType();

    void throwDebugException(String msg);

    boolean isSongUnlocked(int id);

    boolean HasCheckedPlayPassStatus();

    boolean ShouldShowUMPPrivacyInSetting();

    String UrlDecode(String text);

    String UrlEncode(String text);

    void clickHalloweenShare(int shareType, int source);

    void dismissEditTextBottom();

    int getABCTestCode();

    String getCDbgPath();

    String getCloudConfigVersion();

    String getCloudPhoneConfigVersion();

    /**
     * The only member that takes a Context argument; it returns a java.io.File, which is why both
     * types are imported.
     */
    File getLogcat(Context context);

    String getOSVersion();

    int getPositionX();

    int getPositionY();

    int getShareABTestType();

    int getTadId();

    String getVersionCode();

    String getWIFILocalIpAdress();

    boolean isFmodLibLoaded();

    boolean isHaveVirtualButton();

    boolean isMessengerInstalled();

    boolean isNetworkAvailable();

    boolean isSupportShareScreenShot();

    void onGameExit();

    void openMainPage(String page);

    void openRanking(int type, String data);

    void receiveFriendInviteUserIdOnGLThread(String userId);

    void reqInvitableFriendsCallbackOnGLThread(int platform, String friendData);

    void reqMeInfoCallbackOnGLThread(int platform, String userInfo, boolean success);

    void reqPlayGamesUserInfo();

    void reqPlayGamesUserInfoCallBackOnGLThread(String userInfo);

    void restoreAllProduct();

    void setGoogleDMA(boolean enabled);

    void setLanguage(String language, String country);

    void subscriptionClickShare(int shareType);

    /**
     * Takes a share type int and a title, the same shape as rankingShare.
     */
    void subscriptionShare(int shareType, String title);

}
