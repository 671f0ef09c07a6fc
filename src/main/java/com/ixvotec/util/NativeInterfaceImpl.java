/*
 * Answers the game engine's calls into Android through the NativeInterface methods. These cover
 * device, locale, network and audio queries, preference reads and writes, store, ad, consent,
 * notification and share requests, and most are forwarded to a helper or manager class. Results
 * coming back from Android, such as purchase, login and share outcomes, go the other way: they are
 * wrapped in a Runnable and queued with Helper.runOnGLThread before reaching NativeUtil. Work that
 * touches views or activities is posted to the activity's UI thread and skipped when no activity
 * exists. Little state is shared between calls: two static flags, lazily cached version strings,
 * and the pending and unlocked song lists that startUnLockSongs and sendUnLockSuccess fill and
 * clear together.
 */
package com.ixvotec.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixvotec.game.GameSceneHolder;
import com.ixvotec.game.LanguageManager;
import com.ixvotec.liveEvent.LiveEventDownloadHandler;
import com.ixvotec.notification.LocalNotificationPlugin;
import com.ixvotec.notification.NewNotificationManager;
import com.ixvotec.share.ShareCommons;
import com.ixvotec.share.ShareHelper;
import com.ixvotec.system.ChannelInfoUtils;
import com.ixvotec.system.Env;
import com.ixvotec.system.RuntimeCheck;
import com.ixvotec.tile2.GameApp;
import com.ixvotec.tile2.ui.ChristmasShareActivity;
import com.ixvotec.tile2.ui.LoveShareActivity;
import com.ixvotec.tile2.ui.ShareActivity;
import com.ixvotec.tile2.ui.view.GiftConvertDialog;
import com.ixvotec.ui.EditTextBottom;
import com.ixvotec.ui.EditTextDialog;
import com.alvolor.shared.ads.ApplovinManager;
import com.alvolor.shared.consent.GoogleCMPManager;
import com.alvolor.shared.consent.KaConsentManager;
import com.alvolor.shared.core.KaAdvertisingId;
import com.alvolor.shared.core.KaSystemInfo;
import com.alvolor.shared.helpers.AudioDeviceInfoHelper;
import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.HelpchatterActivity;
import com.alvolor.helpers.DeviceSegmentation;
import com.alvolor.helpers.FlightHelper;
import com.alvolor.sharedlibs.android.lib.appinfo.AppInfo;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsManager;
import com.alvolor.sharedlibs.kaErrorLog.KaErrorLog;
import com.alvolor.store.BillingManager;
import com.alvolor.store.PlayPassManager;
import com.safedk.android.utils.Logger;
import com.tenjin.android.TenjinSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.CRC32;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dev.norvanex.app.AppActivity;

/**
 * Holds few fields of its own; most answers come from Build, platform services, GameApp's static
 * context and helper singletons. A second instance shares the static flags but gets its own cached
 * version strings and its own song lists.
 */
public class NativeInterfaceImpl implements NativeInterface {

    /**
     * Asset path of the bundled phone config, read by readPhoneCfgFromAsset; phoneCfgFileName is
     * the name of the downloaded copy inside getFilesDir(), read by getPhoneCfg.
     */
    private final String phoneCfgAssetPath;
    private final String phoneCfgFileName;
    /**
     * Static, so every instance sees the value last passed to setNetworkV2; it stays 0 until that
     * call is made.
     */
    private static int networkV2;

    /**
     * Static flag written only by setFmodLibLoaded; it is false on a fresh process until the
     * engine reports otherwise.
     */
    private static boolean fmodLibLoaded;

    /**
     * Filled on first use by getVersionName and getVersionCode. An empty or null value counts as
     * not cached, so an empty lookup result is queried again on the next call.
     */
    private String versionName;
    private String versionCode;

    private final String waveMixInfoName;
    /**
     * Name of the private preference file that holds both the user mix setting (userEnableMixKey)
     * and the decode time (decodeSimpleTimeKey).
     */
    private final String soundMixPrefsName;
    private final String userEnableMixKey;
    private final String decodeSimpleTimeKey;

    /**
     * Only assigns the fixed names and paths; nothing is read from storage or assets until one of
     * the getters runs.
     */
    public NativeInterfaceImpl() {
        this.waveMixInfoName = "wavemix-info";
        this.soundMixPrefsName = "com.ixvotec.tiles2.soundmix";
        this.userEnableMixKey = "user_enable_mix";
        this.decodeSimpleTimeKey = "decode_simple_time2";
        this.phoneCfgAssetPath = "res/phonecfg.json";
        this.phoneCfgFileName = "phonecfg.json";
    }

    // the content is always decoded as UTF-8
    public static String InputStreamTOString(InputStream in, String encoding) throws Exception {
        // Copies the stream in 1024-byte chunks until read returns -1 and decodes all collected
        // bytes once at the end, so a multibyte character split across two chunks still decodes
        // whole. The call blocks until the stream ends, and the stream is left open for the caller
        // to close.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int count;
        while ((count = in.read(data, 0, 1024)) != -1) {
            outStream.write(data, 0, count);
        }
        return new String(outStream.toByteArray(), "UTF-8");
    }
    
    /**
     * Hands the hardware back key to the engine by queuing NativeUtil.backKeyClicked through
     * Helper.runOnGLThread, the same route the engine callbacks further down use.
     */
    @Override
    public void onBackKeyClicked() {
        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.backKeyClicked();
            }
        });
    }

    /**
     * The Build getters below return android.os.Build constants, which cannot change while the
     * process runs, so callers may cache them.
     */
    @Override
    public String getDevice() {
        return Build.DEVICE;
    }

    @Override
    public String getDisplay(){
        return Build.DISPLAY;
    }

    /**
     * Absolute path of the app-private files directory; getPhoneCfg looks for the downloaded
     * phonecfg.json in this same directory.
     */
    @Override
    public String getFilesDir() {
        return GameApp.mContext.getFilesDir().getAbsolutePath();
    }

    @Override
    public String getHardware() {
        return Build.HARDWARE;
    }

    @Override
    public String getBoard(){
        return Build.BOARD;
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getCodeName() {
        return Build.VERSION.CODENAME;
    }


    @Override
    public String getID() {
        return Build.ID;
    }

    @Override
    public String getProduct() {
        return Build.PRODUCT;
    }

    @Override
    public int getSdkVer() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * RuntimeCheck.init runs on every call before the query, so the caller does not have to
     * initialise RuntimeCheck first.
     */
    @Override
    public boolean isUIProcess(){
        RuntimeCheck.init(GameApp.mContext);
        if(RuntimeCheck.IsUIProcess())return true;
        return false;
    }

    /**
     * Same pattern as isUIProcess: initialise with the application context, then ask RuntimeCheck
     * about the current process.
     */
    @Override
    public boolean isServiceProcess(){
        RuntimeCheck.init(GameApp.mContext);
        if(RuntimeCheck.IsServiceProcess())return true;
        return false;
    }

    /**
     * Set by the engine once it knows whether the library loaded. The field is static, so the
     * answer holds for every instance.
     */
    @Override
    public void setFmodLibLoaded(boolean bLoaded) {
        fmodLibLoaded = bLoaded;
    }

    @Override
    public boolean isFmodLibLoaded() {
        return fmodLibLoaded;
    }

    /**
     * Puts the device in one of ten buckets, 0 to 9, derived from a checksum of its Android ID.
     */
    @Override
    public int getAndroidIdLast(){
        // When no Android ID is available, the screen width in pixels is used as a decimal string,
        // so two such devices with equal widths land in the same bucket.
        String androidIdInfo = Commons.getAndroidID(GameApp.mContext);
        if(TextUtils.isEmpty(androidIdInfo)){
            androidIdInfo = String.valueOf(Commons.getScreenSize()[0]);
        }
        // CRC32 over the UTF-8 bytes gives an unsigned 32-bit value held in a long. UTF-8 is a
        // charset every Java platform must support, so the catch below is not expected to run.
        CRC32 c=new CRC32();
        try {
            c.update(androidIdInfo.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The checksum is never negative, so the remainder lies in 0..9 and the int cast loses
        // nothing; a checksum of 3000000007, for example, gives bucket 7.
        return (int)(c.getValue()%10);
    }

    @Override
    public String getAndroidId() {
        return Commons.getAndroidID(GameApp.mContext);
    }

    @Override
    public String getTimeSinceAppStart() {
        long startTime = GameApp.getAppStartTime();
        long timeSinceStart =  System.currentTimeMillis() -startTime;

        // Adds the milliseconds since this launch to GameApp.fCummulativeStarTimeMillis and
        // divides by 1000.0, so the text keeps a fractional part. For example, 1500 ms since start
        // plus 500 cumulative gives "2.0", and 1234 ms alone gives "1.234".
        String timeSinceStartStr = String.valueOf((timeSinceStart+GameApp.fCummulativeStarTimeMillis)/1000.0);
        return timeSinceStartStr;
    }

    /**
     * Returns what the engine side reports through NativeUtil.getAndroidId, not the platform ID
     * that getAndroidId above reads through Commons.
     */
    @Override
    public String getGoogleIds() {
        return NativeUtil.getAndroidId();
    }

    /**
     * Sends the order to the engine, tagged with a store code taken from the build flavor.
     */
    @Override
    public void onSendOrderInfo(final String orderNumber, final String orderInfo) {
        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Flavors are tested in this order: GP gives 0, Amazon 1, Naranya 2, TapTap 9.
                // When none matches, the Runnable does nothing and the order never reaches the
                // engine.
                if(FlavorUtil.isGpFlavor()){
                    NativeUtil.sendOrderInfo(orderNumber,orderInfo, 0);
                }else if(FlavorUtil.isAmazonFlavor()){
                    NativeUtil.sendOrderInfo(orderNumber,orderInfo, 1);
                }else if(FlavorUtil.isNaranyaFlavor()){
                    NativeUtil.sendOrderInfo(orderNumber,orderInfo, 2);
                } else if (FlavorUtil.isTapTapFlavor()) {
                    NativeUtil.sendOrderInfo(orderNumber,orderInfo, 9);
                }
            }
        });
    }



    @Override
    public void onSendSubscribeState(int i, String s) {
        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Passes the mail result code to NativeUtil.sendEmailCallback unchanged, through the GL-thread
     * queue.
     */
    @Override
    public void sendEmailCallbackOnGLThread(final int result) {
        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.sendEmailCallback(result);
            }
        });
    }

    @Override
    public void receiveFriendInviteUserIdOnGLThread(final String userId) {

    }

    @Override
    public final String getAppId() {
        return "xxx";
    }

    /**
     * Uses the application's DisplayMetrics when getResources returns non-null. Otherwise it asks
     * the WindowManager's default display, and returns 0 if that service is missing too.
     */
    @Override
    public int getScreenHeight(){
        Resources resource = GameApp.getInstance().getResources();
        if(resource != null){
            return resource.getDisplayMetrics().heightPixels;
        }
        WindowManager wm = (WindowManager)GameApp.mContext.getSystemService(Context.WINDOW_SERVICE);
        if(wm == null)return 0;
        return wm.getDefaultDisplay().getHeight();
    }

    /**
     * Same fallback order as getScreenHeight, reading the width instead.
     */
    @Override
    public int getScreenWidth(){
        Resources resource = GameApp.getInstance().getResources();
        if(resource != null){
            return resource.getDisplayMetrics().widthPixels;
        }
        WindowManager wm = (WindowManager)GameApp.mContext.getSystemService(Context.WINDOW_SERVICE);
        if(wm == null)return 0;
        return wm.getDefaultDisplay().getWidth();
    }

    /**
     * Truncates the float origin stored in Cocos2dxGLSurfaceView toward zero, so 12.9 becomes 12;
     * getPositionY does the same for the other axis.
     */
    @Override
    public int getPositionX() {
        return (int)Cocos2dxGLSurfaceView.mPositionX;
    }

    @Override
    public int getPositionY() {
        return (int)Cocos2dxGLSurfaceView.mPositionY;
    }

    @Override
    public String getVersionName() {
        if(TextUtils.isEmpty(versionName)){
            versionName = Commons.getVersionName(GameApp.mContext);
        }
        return versionName;
    }

    /**
     * Same lazy caching as getVersionName; the code is kept as the string Commons returns, not
     * parsed to a number.
     */
    @Override
    public String getVersionCode() {
        if(TextUtils.isEmpty(versionCode)){
            versionCode = Commons.getVersionCode(GameApp.mContext);
        }
        return versionCode;
    }

    /**
     * Defaults to true when key_msg_box_enable has never been written.
     */
    @Override
    public boolean isMessageSDKEnable(){
        return SharePreferenceHelper.getBoolean("key_msg_box_enable",true);
    }

    @Override
    public String getCurrentMessageIcon(){
        return "";
    }

    /**
     * Asks NetUtil with the application context. getNetWork below returns NetUtil's numeric
     * network state as a decimal string instead of a boolean.
     */
    @Override
    public boolean isNetworkAvailable(){

        return NetUtil.isNetworkAvailable(GameApp.mContext);
    }

    @Override
    public void clickSettingCard(String packageName) {

    }

    @Override
    public void clickResultCard(String packageName) {
    }

    @Override
    public boolean canShowFamilyGamesCard() {
        return false;
    }

    @Override
    public boolean canShowResultCard() {
        return false;
    }

    @Override
    public boolean canShowSettingCard() {
        return false;
    }

    @Override
    public boolean canShowFamilyGamesRedDot() {
        return false;
    }

    @Override
    public boolean canShowSettingCardRedDot() {
        return false;
    }

    @Override
    public String getFamilyGamesData() {
        return "";
    }

    @Override
    public String getSettingCardData() {
        return "";
    }

    @Override
    public String getResultCardData() {
        return "";
    }

    /**
     * Passes the URI and the application context on to AppJumpHelper; nothing is checked here.
     */
    @Override
    public void gotoSpotify(String uri) {


        AppJumpHelper.gotoSpotify(GameApp.mContext, uri);
    }

    /**
     * Reads key_h5_login, false when the key has never been written.
     */
    @Override
    public boolean isLeaveH5() {
        return SharePreferenceHelper.getBoolean("key_h5_login",false);
    }

    @Override
    public void savePlayerPhoneInfo(String phoneInfo){

    }

    @Override
    public void scanPlayerPhoneInfo(){

    }

    @Override
    public void startMessageBox(int boxId){

    }

    @Override
    public void clickFamilyGameCard(String packageName) {
    }


    @Override
    public void sendNotifyUpdate(){

    }

    @Override
    public void loadCloudData(){

    }

    @Override
    public void sendCheckUpdate(boolean isActively){


    }

    @Override
    public void downloadAPP(String packageName) {


    }

    public void adPrepare(int adUnitId) {
        Activity activity = AppActivity.getActivityRef();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * The three-argument form always passes load=false. showBusinessAd below differs only in
     * passing load=true to the same four-argument method.
     */
    public void showAd(int adUnitId, int position, int type) {
        showAd(adUnitId, position, type, false);
    }

    public void showAd(int adUnitId, int position, int type, boolean load) {}

    public void showBusinessAd(int adUnitId, int position, int type) {
        showAd(adUnitId, position, type, true);
    }

    @Override
    public boolean canAdShow(int adUnitId, int position, int type, boolean load) {
        return false;
    }

    public boolean canBusinessAdShow(int adUnitId, int position, int type, boolean load) {
        return false;
    }

    @Override
    public boolean checkTargetAdUnitIsReady(int adUnitId) {
        return false;
    }

    @Override
    public boolean canShowOpenScreen(boolean forceShow, int placement) { return false; }

    @Override
    public void showOpenScreen() {}

    @Override
    public void closeOpenScreen() {}

    public void onSorryDialogShow() {}

    @Override
    public boolean canShowInsertScreen() {
        return false;
    }


    @Override
    public void showInsertScreen() {

        Helper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
            }
        },10);
    }

    /**
     * Stores the flag under key_gameproblem_adshowed in the shared preferences; no method in this
     * class reads it back.
     */
    @Override
    public void setExitGameShow(boolean b) {

        SharePreferenceHelper.setBoolean("key_gameproblem_adshowed", b);
    }

    @Override
    public boolean hadGetWechatPublicReward(){
        return false;
    }

    /**
     * Copies the argument into a final local so the anonymous Runnable can capture it. The price,
     * pay and subscription callbacks below use the same pattern before queuing their NativeUtil
     * call.
     */
    @Override
    public void onGetSubscribeInfoCallback(String productsInfo) {
        final String productsInfoFinal = productsInfo;
        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.getSubscribeInfoCallback(productsInfoFinal);
            }
        });
    }

    @Override
    public void onGetPriceCallback(String productsPrice) {
        final String productsPriceFinal = productsPrice;
        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.getPriceCallback(productsPriceFinal);
            }
        });
    }

    /**
     * The pay result code goes to NativeUtil.payCallback unchanged once the queued Runnable runs.
     */
    @Override
    public void onPayCallback(int payResult) {
        final int payResultFinal = payResult;
        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.payCallback(payResultFinal);
            }
        });
    }

    /**
     * All three purchase values are captured as finals and passed to
     * NativeUtil.subscribePayCallback in the same order.
     */
    @Override
    public void onSubscribePayCallback(String productId, String orderId, String purchaseToken) {
        final String productIdFinal = productId;
        final String orderIdFinal = orderId;
        final String purchaseTokenFinal = purchaseToken;
        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.subscribePayCallback(productIdFinal, orderIdFinal, purchaseTokenFinal);
            }
        });
    }

    @Override
    public void loginInReqFriendPermission() {
        AppActivity selcontext= (AppActivity)Cocos2dxActivity.getContext();
    }


    public final int AD_SHOW = 1;
    public final int AD_COMPLETED = 2;
    public final int AD_CANCEL = 3;
    public final int AD_CLOSE = 4;
    public final int AD_CANNOT_SHOW = 5;

    /**
     * Each of these installed-app checks asks Commons.isHasPackage about one fixed package name;
     * isInstalled below takes the package name from the caller.
     */
    @Override
    public boolean isFacebookInstalled() {
        return Commons.isHasPackage("com.facebook.katana");
    }

    @Override
    public boolean isMessengerInstalled() {
        return Commons.isHasPackage("com.facebook.orca");
    }

    @Override
    public boolean isTwitterInstalled(){
        return Commons.isHasPackage("com.twitter.android");
    }

    @Override
    public boolean isWeiboInstalled(){
        //微博的packagename
        return Commons.isHasPackage("com.sina.weibo");
    }

    @Override
    public boolean isInstalled(String packageName) {
        return Commons.isHasPackage(packageName);
    }

    @Override
    public boolean isInnerPushAppInstalled(String sPkgName) {
        return false;
    }

    /**
     * Both conditions are computed before they are combined, so ShareHelper is asked even when the
     * package is absent. The result is true only when ShareHelper supports it and the package is
     * present.
     */
    @Override
    public boolean isWeChatInstalled() {
        final boolean bSupportWeChat = ShareHelper.getInstance().isSupportWechat();
        final boolean bInstalled = Commons.isHasPackage("com.tencent.mm");
        return (bSupportWeChat && bInstalled);
    }

    @Override
    public int getNetworkV2() {
        return networkV2;
    }

    /**
     * True if a wired headset or wired headphones appear among the output devices
     * AudioDeviceInfoHelper reports. A Bluetooth or USB device on its own gives false.
     */
    @Override
    public boolean isWiredHeadsetOn(){
        return AudioDeviceInfoHelper.hasOutputDeviceType(AudioDeviceInfo.TYPE_WIRED_HEADSET)
                || AudioDeviceInfoHelper.hasOutputDeviceType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
    }

    /**
     * Uri.encode percent-encodes reserved characters as UTF-8, so a space becomes "%20" rather
     * than "+"; UrlDecode reverses it with Uri.decode.
     */
    @Override
    public String UrlEncode(String value) {
        return Uri.encode(value);
    }

    @Override
    public String UrlDecode(String value) {
        return Uri.decode(value);
    }

    /**
     * NetUtil's integer network state comes back as decimal text, for example 1 becomes "1".
     */
    @Override
    public String getNetWork(){
        int meno = NetUtil.getNetworkState(GameApp.mContext);
        return String.valueOf(meno);
    }

    /**
     * toneType is an AudioManager stream type such as STREAM_MUSIC, and the result is that
     * stream's current volume index, not a percentage. A live activity is required, because the
     * service is taken from AppActivity.getActivityRef; getAudioMute and getAudioDND depend on it
     * the same way.
     */
    @Override
    public int getAudioVolumn(int toneType){//STREAM_MUSIC，STREAM_RING
        AudioManager am = (AudioManager)AppActivity.getActivityRef().getSystemService(Context.AUDIO_SERVICE);
        int volume = am.getStreamVolume(toneType);
        return volume;
    }

    /**
     * Only RINGER_MODE_SILENT counts as muted; vibrate mode returns false.
     */
    @Override
    public boolean getAudioMute(){
        AudioManager am = (AudioManager)AppActivity.getActivityRef().getSystemService(Context.AUDIO_SERVICE);
        return AudioManager.RINGER_MODE_SILENT == am.getRingerMode();
    }

    @Override
    public String getAudioDeviceType(){
        return AudioDeviceInfoHelper.getAudioDeviceType();
    }

    /**
     * The interruption filter can only be read from API 23, so older systems always answer false.
     */
    @Override
    public boolean getAudioDND(){
        NotificationManager n = (NotificationManager)AppActivity.getActivityRef().getSystemService(Context.NOTIFICATION_SERVICE);
        boolean dnd = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int filter = n.getCurrentInterruptionFilter();
            // Any filter other than ALL or UNKNOWN, such as PRIORITY, ALARMS or NONE, counts as
            // do-not-disturb being on.
            if(filter != NotificationManager.INTERRUPTION_FILTER_ALL
                    && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN)dnd =true;
        }
        return dnd;
    }

    @Override
    public AssetManager getAssetManager() {
        return GameApp.mContext.getAssets();
    }

    /**
     * Reads the bundled config into memory in 1024-byte chunks. A missing asset or read error is
     * printed and gives an empty string, which getPhoneCfgVer later scores as version 0.
     */
    @Override
    public String readPhoneCfgFromAsset(){

        InputStream is = null;
        try {
            is = GameApp.mContext.getAssets().open(phoneCfgAssetPath);
            byte[] b = new byte[1024];
            ByteArrayOutputStream bo = new ByteArrayOutputStream();    //outputstream
            int num = 0;
            while((num = is.read(b)) != -1){//当读取的长度为-1的时候 表示数据已经读完
                bo.write(b, 0, num);
            }
            // The bytes are decoded in one step after reading, so a UTF-8 character split across
            // chunks stays intact.
            String sphoneCfg = bo.toString("UTF-8");
            return sphoneCfg;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an IOException. By then the finally block has closed any stream that
        // was opened.
        return "";
    }

    /**
     * Picks whichever phone config has the higher phone_cfg_version: the bundled asset or the
     * cloud copy saved as phonecfg.json in the files directory. A tie keeps the bundled asset. A
     * missing, empty or unparsable config counts as version 0, so an empty cloud string wins only
     * if the asset version is negative.
     */
    @Override
    public String getPhoneCfg() {
        String phoneCfg = readPhoneCfgFromAsset();
        int assetVer = getPhoneCfgVer(phoneCfg);
        String cloudPhoneCfg = readFile(GameApp.mContext.getFilesDir() + File.separator + phoneCfgFileName);
        int cloudVer = getPhoneCfgVer(cloudPhoneCfg);
        // For example, asset version 3 against a cloud version of 5 returns the cloud text, while
        // 3 against 3 keeps the asset.
        if(cloudVer > assetVer){
            phoneCfg = cloudPhoneCfg;
        }
        return  phoneCfg;
    }



    /**
     * Parses the text as JSON and reads phone_cfg_version. Text that is not a JSON object,
     * including the empty string that the readers return on failure, throws JSONException and
     * scores 0.
     */
    @Override
    public int getPhoneCfgVer(String phoneCfg){
        JSONObject json_obj = null;
        try {
            json_obj = new JSONObject(phoneCfg);
            int ver = 0;
            // An object without the key scores 0. A value that cannot be read as an int also ends
            // in 0 through the catch, while org.json accepts a numeric string, so "4" scores 4.
            if(json_obj.has("phone_cfg_version")){
                ver = json_obj.getInt("phone_cfg_version");
            }
            return ver;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Opens the help chat screen only when an activity exists and Helpchatter reports that it is
     * initialised; otherwise the press is dropped after the first log line.
     */
    @Override
    public void onHelpButtonPressed() {
        Activity activity = AppActivity.getActivityRef();
        Log.d("Helpechatter","onclickstart");
        if (activity == null) return;
        Context context = GameApp.mContext;
        if(Helpchatter.getInstance().isInit()){
            Intent helpCenterIntent = new Intent(context, HelpchatterActivity.class);
            // The intent carries FLAG_ACTIVITY_NEW_TASK and is started through
            // safedkActivityStartActivity, which logs the call and then starts it from the
            // activity.
            helpCenterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedkActivityStartActivity(activity, helpCenterIntent);
            Log.d("Helpechatter","onclicksend");
        }
    }

    @Override
    public void redpacketShare(String text, String url, String forntImgPath, String backImgPath,final int openPktOnlyFB,final int redPktScene){
    }

    /**
     * The three share launchers below do nothing when no activity is available; otherwise they
     * pass the song id or share scene through unchanged.
     */
    @Override
    public void launchSpringShareActivity(final int songId) {
        Activity activity = AppActivity.getActivityRef();
        if (activity != null) LoveShareActivity.invokeActivity(activity, songId);
    }

    @Override
    public void launchChristmasShareActivity() {
        Activity activity = AppActivity.getActivityRef();
        if (activity != null) ChristmasShareActivity.invokeActivity(activity);
    }

    @Override
    public void launchShareActivity(final int nShareSence) {
        Activity activity = AppActivity.getActivityRef();
        if (activity != null) ShareActivity.invokeActivity(activity, nShareSence);
    }

    @Override
    public void checkRedeemCredits() {
        HttpUtil.Check();
    }

    @Override
    public String getBrand() {
        return Commons.getDeviceBrand();
    }

    @Override
    public String getModel() {
        return Commons.getDeviceModel();
    }
    /**
     * Returns the API level as text, such as "33", rather than the release name.
     */
    @Override
    public String getOSVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Language and country are read from the default Locale at call time; getCountry gives an
     * empty string when the locale has no country.
     */
    @Override
    public String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * The SIM operator string starts with the three-digit mobile country code, so "12345" gives
     * "123". A null context or an operator string shorter than three characters gives "".
     */
    @Override
    public String getMcc() {
        Context cxt = GameApp.mContext;
        if (cxt == null){
            return "";
        }
        TelephonyManager manager = (TelephonyManager)cxt.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager.getSimOperator();		// 获取网络运营商的相关信息
        if(operator != null && operator.length() >= 3) {
            return operator.substring(0, 3);
        }

        return "";
    }

    @Override
    public String getMnc() {
        Context cxt = GameApp.mContext;
        if (cxt == null){
            return "";
        }

        TelephonyManager manager = (TelephonyManager)cxt.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager.getSimOperator();		// 获取网络运营商的相关信息
        // The network code is the two characters after the country code. Both "12345" and "123456"
        // give "45", and strings under five characters give "".
        if(operator != null && operator.length() >= 5) {
            return operator.substring(3, 5);
        }
        return "";
    }

    /**
     * Amazon and Naranya builds return a fixed name before the lookup, so those flavors never ask
     * ChannelInfoUtils.
     */
    @Override
    public String getChannel() {
        if (FlavorUtil.isAmazonFlavor()) {
            return "amazon";
        }
        if(FlavorUtil.isNaranyaFlavor()){
            return "naranya";
        }

        final Context context = GameApp.mContext;
        return ChannelInfoUtils.getChannelId(context);
    }

    /**
     * Fixed codes win by flavor, tested in order: Amazon "1", then Naranya market "2", Tigo "3",
     * Alcatel "4" and Claro "5".
     */
    @Override
    public String getChildChannel() {
        if (FlavorUtil.isAmazonFlavor()) {
            return "1";
        }
        if(FlavorUtil.isNaranyaNMarket()){
            return "2";
        }
        if(FlavorUtil.isNaranyaTigo()){
            return "3";
        }
        if(FlavorUtil.isNaranyaAlcatel()){
            return "4";
        }
        if(FlavorUtil.isNaranyaClaro()){
            return "5";
        }
        // Only builds that matched none of the flavors above read key_app_child_channel_id; a
        // missing or empty stored value falls back to "0".
        String requestChannelId = SharePreferenceHelper.getString("key_app_child_channel_id", "");
        if (!TextUtils.isEmpty(requestChannelId)) {
            return requestChannelId;
        }

        return "0";
    }

    @Override
    public String getPhoneModel() {
        return GameApp.getPhoneModel();
    }

    @Override
    public String getCpuName() {
        return GameApp.getCpuName();
    }

    @Override
    public String getWIFILocalIpAdress() {
        Context context = GameApp.mContext;
        if (context == null) {
            return "";
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            return intToIpAddress(0);
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();

        String ip = intToIpAddress(ipAddress);
        return ip;
    }


    private String intToIpAddress(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }
    /**
     * 跳转到鼓励好评
     */
    @Override
    public void doRateUs() {
        Commons.doRateUs(GameApp.mContext);
    }
    /**
     * Kills this process at once. No further lifecycle callbacks run, so anything not yet saved is
     * lost.
     */
    @Override
    public void killAppProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    @Override
    public boolean getIsQuickLoad() {
        return GameApp.isQuickLoad;
    }

    @Override
    public void sendEmail(String address, String sbj, String content){
        Helper.sendEmail(address, sbj, content ,2001);
    }
    @Override
    public String getpkName(){
        return String.valueOf(GameApp.mContext.getPackageName());
    }

    /**
     * Commons.getUUID is called once for the debug log line and again for the return value;
     * HttpUtil's user agent is logged under the same tag.
     */
    @Override
    public String getUUID() {
        Log.d("ymym","uuid "+Commons.getUUID(GameApp.mContext));
        Log.d("ymym","user agent " + com.ixvotec.util.HttpUtil.getUserAgent());
        return Commons.getUUID(GameApp.mContext);
    }

    @Override
    public void shareMessage(final String imgPath) {
        ShareHelper.getInstance().shareMessage(imgPath);
    }

    @Override
    public void preSalesShare() {
        ShareHelper.getInstance().preSalesShare();
    }

    @Override
    public int getTotalPssUsed(){
        return MemUtil.getTotalPssUsed(GameApp.mContext);
    }
    @Override
    public void startLevel() {

    }

    @Override
    public void endLevel() {

    }

    /**
     * Analytics events go straight to KaAnalyticsManager's shared instance.
     */
    @Override
    public void LogTenjinEvent(final String eventName) {
        KaAnalyticsManager.sharedInstance().LogTenjinEvent(eventName);
    }

    /**
     * Every event is sent with an empty parameter string, so the engine can only pass an event
     * name here.
     */
    @Override
    public void LogFirebaseEvent(final String analyticsEventName) {
        KaAnalyticsManager.sharedInstance().LogFirebaseEvent(analyticsEventName ,"");
    }

    @Override
    public void LogPhoenixCustomEvent(final String id, final String params) {
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent(id, params);
    }

    @Override
    public String getGoogleAdId() {
        return KaAdvertisingId.getId();
    }

    @Override
    public boolean hasUpgradeInfo(){
        return false;
    }

    @Override
    public void notifyTokenChangedOnGLThread(int platformType, String serverToken){
        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public String getOrderId() {
        return null;
    }

    @Override
    public String getYYBInfo() {
        return null;
    }

    @Override
    public int getTencentUrlLoginPlatform() {
        return 0;
    }

    @Override
    public void checkUpdate(boolean bShowToast){
    }

    @Override
    public void onClickUpdate() {}

    @Override
    public void notifyWiredHeadStateToNative(boolean bOn) {

        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Copies the request id and result into finals and queues NativeUtil.gameRequestCallback with
     * them unchanged.
     */
    @Override
    public void gameRequestCallbackOnGLThread(int requestId, int nRequestResult){
        final int request=requestId;
        final int nResult=nRequestResult;
        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.gameRequestCallback(request,nResult);
            }
        });
    }

    @Override
    public void refreshTencentSlientToken(int i){

    }

    @Override
    public boolean getTencentSlientTokenVaild(int i){
        return false;
    }

    @Override
    public boolean getTencentNotSlientTokenVaild(int i){
        return false;
    }

    @Override
    public void refreshTencentNotSlientToken(int i){

    }

    @Override
    public void wechatPublicRewardCallback(){

    }

    @Override
    public void notifyAttentionWechatPulicOnGLThread() {

    }

    @Override
    public void reqPlayGamesUserInfo() {
        Helper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppActivity activity = (AppActivity) AppActivity.getActivityRef();
                } catch (Throwable e) {
                    // ignore
                }
            }
        }, 100);
    }

    @Override
    public void reqPlayGamesUserInfoCallBackOnGLThread(final String json) {
        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.reqPlayGamesUserInfoCallBack(json);
            }
        });
    }

    /**
     * The platform type and friend data reach NativeUtil.reqMeFriendsCallback unchanged through
     * the GL-thread queue.
     */
    @Override
    public void reqMeFriendsCallbackOnGLThread(final int platformType,final String friendsInfo){
        final int thePlatformType=platformType;
        final String thefriendsInfoFinal=friendsInfo;
        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.reqMeFriendsCallback(thePlatformType,thefriendsInfoFinal);
            }
        });
    }

    @Override
    public void reqInvitableFriendsCallbackOnGLThread(final int platformType,final String inviteFriendsInfo){
        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public boolean switchUser(boolean isNotifyServer){
        return true;
    }

    @Override
    public int getPlatformType(){
        return 0;
    }

    //FB的auth
    @Override
    public boolean isFBUserHaveFriendsPermission(){
        return false;
    }

    /**
     * Passes the friends-permission flag through. The two-argument overload below always sends
     * false in its place.
     */
    @Override
    public void reqMeInfoCallbackOnGLThread(final int platformType, final String info, final boolean hasFriendsPermission){
        final int thePlatformType=platformType;
        final String theInfo=info;
        final boolean theHasFriendsPermission=hasFriendsPermission;
        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.reqMeInfoCallback(thePlatformType,theInfo,theHasFriendsPermission);
            }
        });
    }

    /**
     * Overload without the permission flag; the engine receives false for it.
     */
    public void reqMeInfoCallbackOnGLThread(final int platformType, final String info){
        final int thePlatformType=platformType;
        final String theInfo=info;
        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.reqMeInfoCallback(thePlatformType,theInfo,false);
            }
        });
    }

    /**
     * The platform type and error code go to NativeUtil.shareCallback unchanged, inside the queued
     * Runnable.
     */
    @Override
    public void shareCallbackOnGLThread(final int platformType,final int errorCode){
        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.shareCallback(platformType,errorCode);
            }
        });
    }

    @Override
    public void notifyCurrentMsgIconInvalid(){

    }

    /**
     * Converts the engine's integer screen id to a GameScene with that enum's own valueOf(int) and
     * reports the change to GameSceneHolder.
     */
    @Override
    public void notifyUIChange(int screenId) {
        GameSceneHolder.getInstance().onUiChanged(GameSceneHolder.GameScene.valueOf(screenId));
    }

    /**
     * Only writes a debug log line; nothing is fetched here.
     */
    @Override
    public void onCLanguage() {
        Log.d("cfg", "UI process onCLanguage, pull cloud config");
    }

    /**
     * Records a week-race diamond id once in preferences, as a comma-joined string. Membership is
     * tested per id (Helper.isHaveGotWeekRaceDiamond). The first append leaves a leading comma, so
     * "" followed by "7" stores ",7". The work runs on the main thread after 10 ms.
     */
    @Override
    public void onGetWeekRaceDiamond(final String ids) {
        final String geDiamondIds = ids;
        Helper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String getDiamondIds = SharePreferenceHelper.getString("key_get_week_race_diamond_ids", "");
                boolean isContain = Helper.isHaveGotWeekRaceDiamond(geDiamondIds);
                if (!isContain) {
                    // Appending keeps the earlier ids, so a stored ",7" followed by id "9" becomes
                    // ",7,9".
                    String newGetDiamondIds = getDiamondIds + "," + geDiamondIds;
                    SharePreferenceHelper.setString("key_get_week_race_diamond_ids", newGetDiamondIds);
                }
            }
        }, 10);
    }

    @Override
    public void onWeekRaceEnd(String qqWeek) {

    }
    @Override
    public void onActiveDataReported(boolean isSuccess) {

    }

    @Override
    public String getData(final int meType,final String userID){
        return "";
    }

    @Override
    public String[] getDatas(final int meType,final String theIDs){
        return new String[]{};
    }

    @Override
    public String  getUserPictureById(final String userID){
        return "";
    }

    @Override
    public String getToken(final int platformType){
        return "";
    }

    /**
     * The diamond count reaches NativeUtil.addOfferWallReward unchanged through the GL-thread
     * queue.
     */
    @Override
    public void onAddOfferWallReward(final int nDiamonds) {
        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.addOfferWallReward(nDiamonds);
            }
        });
    }

    /**
     * Logs the platform type and op code under the "ly" tag inside the queued Runnable, then hands
     * all three values to NativeUtil.loginCallback.
     */
    @Override
    public void loginCallbackOnGLThread(final int thePlatformType,final int theOpCode,final String theErrorMsg) {

        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.i("ly","platformType = " +thePlatformType +"result = "+theOpCode);
                NativeUtil.loginCallback(thePlatformType, theOpCode, theErrorMsg);
            }
        });
    }

    @Override
    public void notifyPurchaseVerifyResult(int purchaseId){

    }

    @Override
    public int getPurchaseChannelType(){
        return 0;
    }

    @Override
    public int getTadId() {
        return 0;
    }

    @Override
    public String getCloudConfigVersion() {
        return "";
    }

    @Override
    public String getCloudPhoneConfigVersion() { return ""; }

    @Override
    public void reportVipUserState(int viplevel) {
        final Activity activity = AppActivity.getActivityRef();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle props = new Bundle();
            }
        });
    }

    @Override
    public void reportLevelChange(int level){
        final Activity activity = AppActivity.getActivityRef();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle props = new Bundle();
            }
        });
    }

    @Override
    public long getAppStartTime() {
        return GameApp.getAppStartTime();
    }
    @Override
    public long getAppInitEndTime(){
        return GameApp.getAppInitEndTime();
    }

    @Override
    public long getActiveResumeEndTime() {
        return GameApp.getActiveResumeEndTime();
    }

    @Override
    public boolean isPlayingAd(){
        return ApplovinManager.getInstance().isPlayingAd();
    }

    /**
     * Reads the device's native output sample rate from the audio service; a null context gives 0.
     */
    @Override
    public int getSoundOutputSampleReate() {
        final Context context = GameApp.mContext;
        if (context != null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            String sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            // The property is text such as "48000". A null value gives 0, and text that is not a
            // number throws NumberFormatException to the caller.
            return sampleRate != null ? Integer.parseInt(sampleRate) : 0;
        }
        return 0;
    }

    @Override
    public void showFirstLoginRewardTips(int scene) {

    }

    /**
     * Stores the value under userEnableMixKey in the sound-mix preference file and returns 0.
     */
    @Override
    public int setUserEnableMix(int enable) {
        Context cxt = GameApp.mContext;
        SharedPreferences prefs = cxt.getSharedPreferences(soundMixPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(userEnableMixKey, enable);
        editor.apply();
        editor.commit();
        return 0;
    }

    /**
     * Returns 0 when the mix setting has never been written.
     */
    @Override
    public int getUserEnableMix() {
        Context cxt = GameApp.mContext;

        SharedPreferences prefs = cxt.getSharedPreferences(soundMixPrefsName,
                Context.MODE_PRIVATE);
        return prefs.getInt(userEnableMixKey, 0);
    }

    /**
     * Stores the decode time under decodeSimpleTimeKey in the same sound-mix file and returns 0.
     */
    @Override
    public int setDecodeSimpleTime(int time) {
        Context cxt = GameApp.mContext;
        SharedPreferences prefs = cxt.getSharedPreferences(soundMixPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(decodeSimpleTimeKey, time);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getDecodeSimpleTime sees the new value right away.
        editor.apply();
        return 0;
    }

    @Override
    public int getDecodeSimpleTime() {
        Context cxt = GameApp.mContext;
        SharedPreferences prefs = cxt.getSharedPreferences(soundMixPrefsName,
                Context.MODE_PRIVATE);
        return prefs.getInt(decodeSimpleTimeKey, 0);
    }

    /**
     * The three setters pass the key and value straight to SharePreferenceHelper. The typed
     * getValue methods after them return fixed values whatever arguments they receive.
     */
    @Override
    public void setSharedPreferenceBoolean(String key, boolean value){
        SharePreferenceHelper.setBoolean(key, value);
    }

    @Override
    public void setSharedPreferenceLong(String key, long value){
        SharePreferenceHelper.setLong(key, value);
    }

    @Override
    public void setSharedPreferenceInt(String key, int value){
        SharePreferenceHelper.setInt(key, value);
    }

    @Override
    public boolean getBooleanValue(int type,String key,String sceneId,boolean defaultValue){
        return false;
    }

    @Override
    public String getStringValue(int type,String key,String sceneId,String defaultValue){
        return "";
    }

    @Override
    public long getLongValue(int type,String key,String sceneId,long defaultValue){
        return 0;
    }

    @Override
    public int getIntValue(int type,String key,String sceneId,int defaultValue){
        return 0;
    }

    @Override
    public double getDoubleValue(int type,String key,String sceneId,double defaultValue){
        return 0;
    }
    /**
     * Does nothing when there is no activity. Otherwise the ads start on the UI thread.
     */
    @Override
    public void initAdsAndSoOn() {

        final Activity activity = AppActivity.getActivityRef();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InitializeApplovin();
            }
        });
    }

    @Override
    public void reqMeInfo(int platformType){
        final AppActivity selcontext= (AppActivity)Cocos2dxActivity.getContext();
        selcontext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void reqMeFriends(int platformType){

        final AppActivity selcontext= (AppActivity)Cocos2dxActivity.getContext();
        selcontext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void reqInviteAbleFriends(int platformType){
        final AppActivity selcontext= (AppActivity)Cocos2dxActivity.getContext();
        selcontext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }


    @Override
    public boolean getLoginSelectAccount(){
        return false;
    }

    @Override
    public void setNotifyUpdateFlag(){
    }

    @Override
    public int getSelectTencentAccountPlatform(){
        return 0;
    }

    @Override
    public void setLoginSelectAccount(boolean isSelected){

    }

    @Override
    public void setTencentUrlLoginPlatform(int i){

    }

    @Override
    public boolean isXiaoMi(){
        return false;
    }

    @Override
    public boolean isBaidu(){
        return false;
    }

    @Override
    public boolean showCountdownWidget(){
        return false;
    }

    @Override
    public boolean isXiaomiActAvailable(){
        return false;
    }

    @Override
    public void throwDebugException(String debugMsg){

    }

    @Override
    public void loginIn(int platformType) {

    }

    @Override
    public void mobileLoginCallback(int opCode){

    }

    @Override
    public void mobileLoginExit(){

    }

    /**
     * The dialog is created on the UI thread and skipped entirely when there is no activity.
     */
    @Override
    public void showGiftConvertDialog(){
        Activity activity = AppActivity.getActivityRef();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GiftConvertDialog.showDialog();
            }
        });
    }

    @Override
    public void loginOut(int platformType){

    }

    @Override
    public int getLoginPlatform() {
        return 0;
    }

    @Override
    public boolean isLogin(int platformType){
        return false;
    }

    @Override
    public boolean isCMBilling(){
        return false;
    }

    @Override
    public void CMBillingGameExit(){

    }

    @Override
    public boolean isCMBillingActivity(){
        return false;
    }


    @Override
    public boolean isAliBabaChannel(){
        return false;
    }

    @Override
    public boolean isMobileChannel() {
        return false;
    }

    @Override
    public boolean isHasSimCard() {
        return false;
    }

    @Override
    public boolean isPayOpen() {
        return false;
    }

    @Override
    public void showMobileLoginDialog(){

    }

    @Override
    public void exitBaidu(){

    }

    @Override
    public boolean isSupportMobilePay(){
        return false;
    }

    @Override
    public boolean isSupportQQ(){
        return false;
    }

    @Override
    public void showAttentionWeChatPublicDialog(){

    }

    @Override
    public void showWeekActivityGuide(){

    }

    @Override
    public void notifyUnLockSuccess(String unlockSongs){

    }

    @Override
    public void openXiaoMiActivity(){

    }

    @Override
    public void stGotoBattleNotifyMsg(int theMsgId, int theIdx) {

    }

    @Override
    public boolean isSupportWechatPay(){
        return false;
    }

    @Override
    public void selectImage(){

    }

    @Override
    public void enterLuckyWheel(String from) {

    }

    @Override
    public void recordInterstitialAd(int adType, int result) {

    }

    /**
     * Starts another installed app by its launcher intent. Any failure is printed and swallowed,
     * so the caller learns nothing from it.
     */
    @Override
    public void openApp(String packageName) {

        try {
            final Context mContext = GameApp.mContext;
            PackageManager packageManager = mContext.getPackageManager();
            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // entry. addFlags then throws, and the catch below turns that into a no-op.
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedkContextStartActivity(mContext, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uri.parse accepts any string without validating it. NEW_TASK lets the view intent start from
     * the application context, and the boolean that Commons.startActivity returns is not used
     * here.
     */
    @Override
    public void openBrowser(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safedkCommonsStartActivity(GameApp.mContext, intent);
    }

    @Override
    public void openMainPage(String url) {
        Helper.openMainPage(url);
    }

    /**
     * Every call starts a new share id first, even for types that trigger no request.
     */
    @Override
    public void openRanking(int rankType, String rankData) {
        ShareCommons.generateNewShareUUID();
        // Types 6 and 8 request the top-charts share picture and types 7 and 9 the singles-ranking
        // one; any other type only refreshes the id.
        if (6 == rankType || 8 == rankType) {
            HttpUtil.getTopChartsSharePic(rankData);
        } else if (7 == rankType || 9 == rankType) {
            HttpUtil.getSinglesRankingSharePic(rankData);
        }
    }

    /**
     * Unlike the other engine callbacks here, this one is queued with Cocos2dxHelper.runOnGLThread
     * directly rather than through Helper.
     */
    @Override
    public void postFeedbackInfo(final String feedbackInfo) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.doPostFeedbackInfo(feedbackInfo);
            }
        });
    }

    /**
     * true sends the report by mail through Helper.onSendGmail; false opens the in-app feedback
     * dialog instead.
     */
    @Override
    public void showFeedback(boolean sendEmail) {
        final boolean force_email = sendEmail;
        if(force_email) {
            Helper.onSendGmail();
        } else {
            Helper.showFeedBackDialog();
        }
    }

    @Override
    public void debugConsumeAll(){
        BillingManager.getInstance().debugConsumeAll();
    }

    @Override
    public void showRecommendSuccessToast() {

    }

    @Override
    public boolean isSupportShare() {
        return true;
    }

    @Override
    public boolean isSupportThirdPartyPay(){
        return false;
    }

    @Override
    public boolean isSupportWexinShare(){
        return false;
    }

    @Override
    public boolean isSupportWechatPublic(){
        return true;
    }

    /**
     * Takes a JSON array of songs, each with songId, moneyType and moneyNum, as one unlock batch.
     */
    @Override
    public void startUnLockSongs(String songs) {
        // A new batch is ignored while an earlier one is still pending; sendUnLockSuccess empties
        // the list once enough distinct unlocks have been reported.
        if(pendingUnlockSongs.size() > 0) return;
        try {
            // A malformed array adds nothing. An element that is not an object stops the loop
            // there, and the entries before it stay pending with their tasks already queued.
            JSONArray array = new JSONArray(songs);

            for(int i = 0; i < array.length(); i++) {
                JSONObject jo = array.getJSONObject(i);
                pendingUnlockSongs.add(jo);
                // optInt returns 0 for a missing or non-numeric field, so {"songId":5} queues song
                // 5 with money type 0 and amount 0.
                final int songId = jo.optInt("songId");
				int moneyType = jo.optInt("moneyType");
				int moneyNum = jo.optInt("moneyNum");

				final int fMoneyType = moneyType;
				final int fMoneyNum = moneyNum;
                // Each notification goes through CNodeHandler's task queue, one task per song,
                // with the amount passed before the money type.
                CNodeHandler.addTask(new CNodeHandler.HandleTask() {
                    @Override
                    public void execute() {
                        NativeUtil.pushUnlockMusicNotify(songId, fMoneyNum, fMoneyType, false);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the share id and fills the process-wide ShareCommons fields before asking HttpUtil
     * for the share URL and the composed picture.
     */
    @Override
    public void collectionWallClickShareBtn(int nMid, String scoreStr, String contentType, String msg) {
        ShareCommons.generateNewShareUUID();
		
        ShareCommons.sHaveUpdateImg = false;
        // Content type 3, the song text, id, message and the engine's current score are stored in
        // static fields, so any later share call overwrites them.
        ShareCommons.sShareContentType = 3;
        ShareCommons.sSongName = scoreStr;
        ShareCommons.sMid = nMid;
        ShareCommons.sSongDesc = msg;
        ShareCommons.sScore = NativeUtil.getScore();

        HttpUtil.getH5ShareUrl("collection_system", null);
        HttpUtil.uploadGameInfoForCollectionSysComposePicture("collection_system", contentType);
    }

    @Override
    public void collectionWallShare() {
        ShareHelper.getInstance().collectionWallShare();
    }

    /**
     * Only sets the share content type to 1; the scene and score arguments are not stored.
     */
    @Override
    public void rankingShare(int nShareSence, String score) {

		ShareCommons.sShareContentType = 1;
    }

    @Override
    public void onGameExit() {
    }

    @Override
    public void onDiamondModify(final boolean isAdd , final int count) {

        GameApp.getInstance().post(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Hands BillingManager the application instance and the four product lists from AppInfo.
     * getIsBillingManagerInit below reports whether that manager considers itself initialised.
     */
    @Override
    public void initBillingClient() {
        BillingManager.getInstance().initialize(GameApp.getInstance(),
                AppInfo.consumableStr, AppInfo.nonConsumableStr,
                AppInfo.subscriptionStr, AppInfo.playPassStr);
    }

    @Override
    public void getAllIapDetails(){
        BillingManager.getInstance().getAllIapDetails();
    }

    /**
     * Answers BillingManager's own initialised flag, so the engine can check it before it calls
     * purchase or restore.
     */
    @Override
    public boolean getIsBillingManagerInit(){
        return BillingManager.getInstance().getIsInitialized();
    }

    @Override
    public boolean getIsProductOwned(String prodId) {
        if(BillingManager.getInstance().isProductOwned(prodId)){
            return true;
        }else {
            return false;
        }
    }

    @Override
    public boolean HasCheckedPlayPassStatus() {
        return PlayPassManager.getInstance().hasCheckedPlayPassStatus();
    }

    /**
     * True for Naranya or Amazon builds. isNotVerifyStateInPurchasing below is true for Naranya
     * builds only.
     */
    @Override
    public boolean isNotShowLoadingInPurchasing() {
        return (FlavorUtil.isNaranyaFlavor() || FlavorUtil.isAmazonFlavor());
    }

    @Override
    public boolean isNotVerifyStateInPurchasing() {
        return FlavorUtil.isNaranyaFlavor();
    }

    /**
     * The purchase, subscribe and upgrade calls each pass Cocos2dxHelper.getActivity() along with
     * the product id.
     */
    @Override
    public void purchaseProduct(String purchaseId) {
        BillingManager.getInstance().purchaseProduct(Cocos2dxHelper.getActivity(), purchaseId);
    }

    @Override
    public void restoreAllProduct() {
        BillingManager.getInstance().restoreAllPurchase();
    }

    @Override
    public void subscribeProduct(String productId) {
        BillingManager.getInstance().subscribeProduct(Cocos2dxHelper.getActivity(), productId);
    }

    @Override
    public void upgradeSubscriptionProduct(String purchaseId) {
        BillingManager.getInstance().upgradeSubscriptionProduct(Cocos2dxHelper.getActivity(), purchaseId);
    }

    @Override
    public String getStringByTid(String tid) {
        return LanguageManager.getInstance().getStringByTid(tid);
    }
    @Override
    public void showNotificationPermissionPopup() {
        NewNotificationManager.getInstance().showNotificationPermissionPopup();
    }
    /**
     * The argument order changes on the way through: the plugin receives title, content, tag, then
     * the time in milliseconds.
     */
    @Override
    public void SetUpNotificationAtTime(String tag,String title,String content,long timeInMillis) {
        LocalNotificationPlugin.addNotificationAtTime(title, content, tag, timeInMillis);
    }
    @Override
    public void CancelAllLocalNotification() {
        LocalNotificationPlugin.cancelAll();
    }
    /**
     * The id arrives as text and is parsed to an int; a non-numeric id throws
     * NumberFormatException to the caller.
     */
    @Override
    public void CancelLocalNotification(String id) {
        LocalNotificationPlugin.cancel(Integer.parseInt(id));
    }
    /**
     * timeString is parsed to an int and passed first, and the numeric id is passed last as text.
     * Id 3 with time "600" therefore calls addLocalNotification(600, title, content, "3").
     */
    @Override
    public void SetLocalNotification(int nNotificationID, String titleString, String contentString, String timeString) {
        LocalNotificationPlugin.addLocalNotification(Integer.parseInt(timeString), titleString, contentString, String.valueOf(nNotificationID));
    }
    @Override
    public void SetUpRepeatingLocalNotification(String tag, String title, String content, int second, int idx){
        LocalNotificationPlugin.addRepeatingNotification(title, content, tag, second, idx);
    }
    @Override
    public boolean CanShowNotificationPermissionPopup() {
        return NewNotificationManager.getInstance().CanShowNotificationPermissionPopup();
    }
    @Override
    public boolean checkNotificationPermission() {
        return NewNotificationManager.getInstance().checkNotificationPermission();
    }
    @Override
    public int getMessageCountWithRedDot() {
        return 0;
    }
    /**
     * Needs a live activity for the service lookup. clearApplicationUserData removes all of the
     * app's data and the platform then kills the app, so nothing after this call can be relied on.
     */
    @Override
    public void clearData() {
        ActivityManager am = (ActivityManager) AppActivity.getActivityRef().getSystemService(Context.ACTIVITY_SERVICE);
        am.clearApplicationUserData();
    }
    /**
     * Compares the display height from getHeight with the real height from getRealMetrics; any
     * difference counts as a virtual button bar.
     */
    @Override
    public boolean isHaveVirtualButton() {
        Context cxt = GameApp.mContext;
        //1. display height without virtual button
        int h0 = ((WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        //2. real height with virtual button
        int h1 = -1;
        Display display = ((WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        Class c;
        try {
            // getRealMetrics is looked up and invoked by reflection; if either step fails, h1
            // stays -1.
            c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            h1 = dm.heightPixels;
        } catch (Exception e) {
            // shouldn't be here
        }

        // A failed lookup answers false. A real height of 2340 against a reported 2214, for
        // example, answers true.
        if(h1 == -1) return false;
        if(h1 != h0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes the same measurement as isHaveVirtualButton but returns the height difference in
     * pixels.
     */
    @Override
    public int getVirtualButton() {
        Context cxt = GameApp.mContext;
        //1. display height without virtual button
        int h0 = ((WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        //2. real height with virtual button
        int h1 = -1;
        Display display = ((WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        Class c;
        try {
            c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            h1 = dm.heightPixels;
        } catch (Exception e) {
            // shouldn't be here
        }
        // A failed lookup and equal heights both return -1. A real height of 2340 against a
        // reported 2214 returns 126.
        if(h1 == -1) return -1;
        int vh = 0;
        if(h1 != h0) {
            vh = h1 -h0;
        } else {
            // without virtual button
            vh = -1;
        }
        return vh;
    }

    /**
     * Checks the accelerometer system feature by its string name; a null PackageManager answers
     * false.
     */
    @Override
    public boolean hasAccelerometerSensor() {
        PackageManager packageManager = GameApp.mContext.getPackageManager();
        if (packageManager != null) {
            return packageManager.hasSystemFeature("android.hardware.sensor.accelerometer");
        }
        return false;
    }

    @Override
    public boolean isSongUnlocked(int nMid) {
        return MusicUnlockHelper.isSongUnlocked(nMid);
    }

    /**
     * The consent manager of the program (KaConsentManager's), made on first use with the engine's
     * flight values as the older consent manager read them, so that it pushes the answer to
     * AppLovin, which serves this bridge's ads.
     */
    private static GoogleCMPManager consentManager() {
        if (KaConsentManager.getmGoogleCMP() == null) {
            KaConsentManager.initialize();
            // Runs only while KaConsentManager holds no manager. The first seven settings are read
            // through FlightHelper, each with the shown fallback as its last argument, and the
            // last four are fixed arguments.
            KaConsentManager.setFlightConfig(
                    FlightHelper.getFlightValue(FlightHelper.FlightTable.EnableFeatures, "EnableCMPConsent", FlightHelper.FlightColumn.value, false),
                    FlightHelper.getFlightValue("GoogleCMPConfig", "DefaultConsent", FlightHelper.FlightColumn.value, true),
                    FlightHelper.getFlightValue("GoogleCMPConfig", "DefaultDoNotSell", FlightHelper.FlightColumn.value, false),
                    FlightHelper.getFlightValue("GoogleCMPConfig", "CmpConsentSuccessString", FlightHelper.FlightColumn.value, 1301),
                    FlightHelper.getFlightValue("GoogleCMPConfig", "CmpConsentYesReshowHrs", FlightHelper.FlightColumn.value, 8760),
                    FlightHelper.getFlightValue("GoogleCMPConfig", "CmpConsentNoReshowHrs", FlightHelper.FlightColumn.value, 720),
                    FlightHelper.getFlightValue("GoogleCMPConfig", "CmpGeoList", FlightHelper.FlightColumn.value, "at,be,bg,hr,cy,cz,dk,ee,fi,fr,de,gr,hu,is,ie,it,lv,li,lt,lu,mt,nl,no,pl,pt,ro,sk,si,es,se,gb,gr"),
                    false, 5000, true, true);
        }
        return KaConsentManager.getmGoogleCMP();
    }

    /**
     * Every consent method in this class goes through consentManager, so whichever one the engine
     * calls first creates and configures the manager.
     */
    @Override
    public boolean IsCMPPopupRequiredToShow() {
        return consentManager().getIsCMPPopupRequiredToShow();
    }

    @Override
    public void onSendConsumeInfo(final String orderNumber, final String orderInfo) {
        Helper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.sendConsumeInfo(orderNumber, orderInfo);
            }
        });
    }
    @Override
    public void RequestInterstitial() {
        ApplovinManager.getInstance().RequestInterstitial();
    }
    /**
     * Requests an interstitial first, then a rewarded video, on the ApplovinManager singleton.
     */
    @Override
    public void RequestAds() {
        ApplovinManager.getInstance().RequestInterstitial();
        ApplovinManager.getInstance().RequestRewardedVideo();
    }
    @Override
    public void ShowCMPPopup(boolean ignoreIsCMPPopupRequiredToShow) {
        consentManager().showUMPPopup(true);
    }
    @Override
    public void RequestRewardedVideo() {
        ApplovinManager.getInstance().RequestRewardedVideo();
    }
    /**
     * The activity is wrapped in a WeakReference, so the ad manager's hold does not stop it from
     * being garbage-collected. A null activity gives a reference that is empty from the start.
     */
    @Override
    public void InitializeApplovin() {
        ApplovinManager.getInstance().InitializeApplovin(new WeakReference<Activity>(AppActivity.getActivityRef()));
    }
    @Override
    public void ShowDebugger() {
        ApplovinManager.getInstance().ShowDebugger();
    }
    @Override
    public void LogPlayPassErrorLogs(final String jsonResponse, final String purchaseId) {
        PlayPassManager.logErrorLogs(jsonResponse, purchaseId);
    }
    @Override
    public boolean IsConsentInfoUpdated() {
        return consentManager().getIsConsentInfoUpdated();
    }
    @Override
    public void KaLogError(final String logMessage, final String stackTrace) {
        KaErrorLog.getSharedInstance().logError(logMessage, stackTrace);
    }

    @Override
    public void DownloadLEAsset(String fileUrl, String fileName) {
        LiveEventDownloadHandler.getSharedInstance().downloadLiveEventFile(fileUrl, fileName);
    }

    @Override
    public String GetDeviceTypeString() {
        return DeviceSegmentation.getDeviceTypeString();
    }

    @Override
    public boolean IsLowEndDevice() {
        return DeviceSegmentation.isLowEndDevice();
    }

    @Override
    public boolean ShouldShowUMPPrivacyInSetting(){
        return consentManager().ShouldShowUMPPrivacyInSetting();
    }

    /**
     * Passes the caller's flag through to getUMPConsent unchanged.
     */
    @Override
    public void GetCMPConsentInfo(boolean ignoreIsCMPPopupRequiredToShow) {
        consentManager().getUMPConsent(ignoreIsCMPPopupRequiredToShow);
    }


    /**
     * Refreshes the share id and records the status and the time, stored as sHalloweenLevel, with
     * content type 1. It then uploads both values for the composed picture.
     */
    @Override
    public void clickHalloweenShare(int nHalloweenStatus, int nTime) {

        ShareCommons.generateNewShareUUID();

        ShareCommons.sHalloweenStatus = nHalloweenStatus;
        ShareCommons.sHalloweenLevel = nTime;
        ShareCommons.sShareContentType = 1;

        HttpUtil.uploadHalloweenInfoForComposePicture(nHalloweenStatus, nTime);
    }

    /**
     * This overload only refreshes the share id and clears sHaveUpdateImg; nothing is uploaded.
     */
    @Override
    public void resultPageClickShare() {
        ShareCommons.generateNewShareUUID();
        ShareCommons.sHaveUpdateImg = false;
    }

    /**
     * Fills the static share state from the engine's current song and score and requests the share
     * URL. It then uploads whatever data the chosen scene's picture needs.
     */
    @Override
    public void resultPageClickShare(int nShareSence, int shareType) {
        ShareCommons.generateNewShareUUID();

        ShareCommons.sHaveUpdateImg = false;
        ShareCommons.sResultShareScene=nShareSence;
        ShareCommons.sShareContentType = shareType;
        ShareCommons.sSongName = NativeUtil.getSongName();
        ShareCommons.sScore = NativeUtil.getScore();

        // The URL request is made for every content type, before the scene is looked at.
        HttpUtil.getH5ShareUrl("", null);

        // Content type 1 picks an upload by scene; scenes outside 1 to 6 upload nothing.
        if (1 == ShareCommons.sShareContentType) {
            String scoreStr = NativeUtil.getScore();

            switch (ShareCommons.sResultShareScene) {
                case 1:
                    HttpUtil.uploadGameInfoForComposePicture("", "", "");
                    break;
                case 2:
                    int level = Helper.getHallLevel();
                    // Hall levels above 10 put the song name on the picture and lower levels the
                    // localised sharepic_screenshot text, so level 11 gets the song name and level
                    // 10 does not.
                    String songName = level > 10 ? NativeUtil.getSongName() : NativeUtil.getLanguageTextByKey("sharepic_screenshot");
                    HttpUtil.uploadGameInfoForComposePicture(1, songName, scoreStr, level);
                    break;
                case 3:
                    String ranking = String.valueOf(NativeUtil.getRanking());
                    String highestAchievement = String.valueOf(NativeUtil.getHighestAchievement());
                    HttpUtil.uploadMastersInfoForComposePicture(scoreStr, ranking, highestAchievement);
                    break;
                case 4:
                    int success = NativeUtil.getChallengeStatus();
                    String songName1 = NativeUtil.getSongName();
                    int level1 = Helper.getScoreLevel();
                    int time = NativeUtil.getChallengeLevel();
                    HttpUtil.uploadChristmasCopyInfoForComposePicture(success, songName1, level1, time);
                    break;
                case 5:
                case 6:
                    int success1 = NativeUtil.getChallengeStatus();
                    String songName2 = NativeUtil.getSongName();
                    int level2 = Helper.getScoreLevel();
                    int time1 = NativeUtil.getChallengeLevel();
                    int currentScore = NativeUtil.getChallengeCurrentScore();
                    int targetScore = NativeUtil.getChallengePassScore();
                    // A pass score of 0 marks challenge type 1 and any other score type 2; target
                    // 0 gives 1, target 800 gives 2.
                    int challengeType = targetScore == 0 ? 1 : 2;
                    HttpUtil.uploadNewYearInfoForComposePicture(success1, songName2, level2, time1, currentScore, targetScore, challengeType);
                    break;
                default:
                    break;
            }
        } else if (3 == ShareCommons.sShareContentType) {
            if (7 == ShareCommons.sResultShareScene || 8 == ShareCommons.sResultShareScene) {
                //不需要请求和上传任何数据
            } else {
                HttpUtil.uploadGameInfoForComposePicture("", "", "");
            }
        }
    }

    /**
     * Records the track JSON and song id in ShareCommons, marks the audio as updated, and always
     * answers true.
     */
    @Override
    public boolean ShareMusicTrack(String config, int songId, int nPS) {

        ShareCommons.sTrackJson = config;
        ShareCommons.sMid = songId;
        ShareCommons.sHaveUpdateAudio = true;

        return true;
    }

    @Override
    public int getABTestType() {
        return Helper.getABTestType();
    }

    @Override
    public int getSongUnlockFlag(int nMusicId){
        return MusicUnlockHelper.getSongLockFlag(nMusicId);
    }

    /**
     * Gets the TenjinSDK instance for the engine's context and passes the choice on as a Google
     * DMA opt-in or opt-out.
     */
    @Override
    public void setGoogleDMA(boolean optIn){
        TenjinSDK tenjin = TenjinSDK.getInstance(Cocos2dxActivity.getContext(), "YOUR_TENJIN_API_KEY");
        if(optIn) tenjin.optInGoogleDMA();
        else {
            tenjin.optOutGoogleDMA();
        }
    }

    @Override
    public String getCDbgPath() {
        return Helper.getCDbgImagePath();
    }

    /**
     * Returns at once when the activity is missing or finishing; otherwise the dialog is built on
     * the UI thread.
     */
    @Override
    public void showEditTextDialog(final int theInputType, final String theHintString, final String theDefaultString, final int theMaxLen, final boolean isMultiLine) {
        final Activity activity = AppActivity.getActivityRef();
        if (activity == null ||  activity.isFinishing()){
            return;
        }
        final String hint = theHintString;
        final String defaultText = theDefaultString;
        final int maxLen = theMaxLen;
        final boolean multiline = isMultiLine;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The integer input type is converted with EditTextDialog.InputType.valueOf inside
                // the UI-thread Runnable, so the conversion runs there too; showEditTextBottom
                // below does the same with its own enum.
                EditTextDialog.InputType inputType = EditTextDialog.InputType.valueOf(theInputType);
                EditTextDialog.show(activity, hint, defaultText, inputType, maxLen, multiline);
            }
        });
    }

    @Override
    public void showEditTextBottom(final int theInputType, final String theHintString, final int theMaxLen, final boolean isMultiLine) {
        final Activity activity = AppActivity.getActivityRef();
        if (activity == null ||  activity.isFinishing()){
            return;
        }
        final String hint = theHintString;
        final int maxLen = theMaxLen;
        final boolean multiline = isMultiLine;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EditTextBottom.InputType inputType = EditTextBottom.InputType.valueOf(theInputType);
                EditTextBottom.show(activity, hint, inputType, maxLen, multiline);
            }
        });
    }

    /**
     * Runs on the caller's thread; it is not posted to the UI thread like the show methods.
     */
    @Override
    public void dismissEditTextBottom() {
        EditTextBottom.dismissInstance();
    }

    /**
     * Posted to the UI thread and dropped when no activity exists, the same as showRewardedVideo.
     */
    @Override
    public void showInterstitial(final String placement, final String customData1, final String customData2, final String customData3) {
        final Activity activity = AppActivity.getActivityRef();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApplovinManager.getInstance().showInterstitial(placement, customData1, customData2, customData3);
            }
        });
    }

    /**
     * Runs lsof for this process id and returns its text output, or "" if the command cannot be
     * started.
     */
    @Override
    public String getOpenFileList() {
        String fileInfo = "";
        Process process = null;
        int nCount = 0;
        try {
            int pid = android.os.Process.myPid();
            // Reading the output blocks until the command closes its stdout.
            process = Runtime.getRuntime().exec("lsof " + String.valueOf(pid));
            fileInfo = InputStreamTOString(process.getInputStream(), "");
            // Each line is logged under "game", and lines containing kinfoc are counted for the
            // summary line.
            String[] fileList = fileInfo.split("\n");
            if(fileList != null) {
                for (String s : fileList) {
                    Log.d("game", s);
                    if (-1 != s.indexOf("kinfoc"))
                        nCount++;
                }
                Log.d("game", "open file list total "+fileList.length+" files, has "+nCount+" infoc files");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The child process is destroyed on every path, whether the output was read or an
            // error was caught.
            if(process != null) {
                process.destroy();
            }
        }

        return fileInfo;
    }

    /**
     * Writes a one-shot logcat dump to logcat.txt under Env's external storage path and returns
     * that file, or null if none was written.
     */
    @Override
    public File getLogcat(Context context) {
        if (context == null) {
            context = GameApp.mContext;
        }
        if (context == null) {
            Log.d("feedback", "context is null");
            return null;
        }
        String logPath = Env.getExternalStorageDirectoryx(context) + "/logcat.txt";
        File file = new File(logPath);
        // Any old dump is deleted first, so the exists check further down reflects only this run.
        if (file.exists()) {
            file.delete();
        }
        Log.d("feedback", "getting logcat to " + logPath);
        try {
            // -d makes logcat dump its buffer and exit, -f writes to the file, and waitFor blocks
            // until it finishes; any failure is ignored.
            Process process = Runtime.getRuntime().exec("logcat -v threadtime -d -f " + logPath);
            try {
                Log.d("feedback", "get adb log finished at " + process.waitFor());
            } finally {
                process.destroy();
            }
        } catch (Exception e) {
            // ignore, the file check below decides the result
        }
        if (file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * Reads the whole file with a single read call and decodes it as UTF-8.
     */
    @Override
    public String readFile(String path) {
        File file = new File(path);
        FileInputStream fis = null;
        try {
            long length = file.length();
            // A missing file reports length 0, so it returns "" just as an empty file does.
            if (length <= 0) {
                return "";
            }
            byte[] buffer = new byte[(int) length];
            fis = new FileInputStream(path);
            // The text is returned only when one read fills the buffer: a 120-byte file must
            // return 120 from read, otherwise the method falls through to "".
            if (length == fis.read(buffer)) {
                return new String(buffer, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return "";
    }

    /**
     * The seven ad arguments are passed through unchanged on the UI thread; with no activity the
     * request is dropped.
     */
    @Override
    public void showRewardedVideo(final String placement, final int nOfferWallType, final int adTime, final int isVip,
                                  final String customData1, final String customData2,final String customData3) {
        final Activity activity = AppActivity.getActivityRef();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApplovinManager.getInstance().showRewardedVideo(placement, nOfferWallType, adTime, isVip, customData1, customData2, customData3);
            }
        });

    }

    @Override
    public boolean hasInterstitial() { return ApplovinManager.getInstance().hasInterstitial(); }
    @Override
    public boolean hasRewardedVideo() { return ApplovinManager.getInstance().hasRewardedVideo(); }
    @Override
    public String getIntADLoadFailedMessage() { return ApplovinManager.getInstance().getIntADLoadFailedMessage(); }
    @Override
    public String getRewardADLoadFailedMessage() { return ApplovinManager.getInstance().getRewardADLoadFailedMessage(); }

    @Override
    public int getShareABTestType() {
        return 1;
    }

    @Override
    public boolean isSupportShareScreenShot() {
        return true;
    }

    @Override
    public void setShareAddDiamond(boolean isOpen){
    }

    @Override
    public int getABCTestCode(){
        return 0;
    }

    /**
     * Logs the new code under the CMP tag and passes it to KaSystemInfo.setFlightCountryCode.
     */
    @Override
    public void setCountryCode(String countryCode) {
        Log.d("CMP", "new country code: " + countryCode);
        KaSystemInfo.setFlightCountryCode(countryCode);
    }
    /**
     * Applies the language to the context first, then persists both values under
     * key_language_selected and key_country_selected and reloads the localised texts.
     */
    @Override
    public void setLanguage(String theSelectLan, String countryCode){

        // The locale is applied to the application context before the values are saved and the
        // texts are reloaded.
        Commons.setLanguage(GameApp.mContext,theSelectLan,countryCode);

        SharePreferenceHelper.setString("key_language_selected", theSelectLan);
        SharePreferenceHelper.setString("key_country_selected", countryCode);
        LanguageManager.getInstance().init(GameApp.mContext, theSelectLan, countryCode);

        theSelectLan.toLowerCase();
        if(!TextUtils.isEmpty(countryCode)){
            countryCode.toLowerCase();
        }
    }

    @Override
    public void pictureShare(int shareType, String shareImagePath,String trackJson) {
        ShareHelper.getInstance().pictureShare(shareType, shareImagePath, trackJson);
    }
    @Override
    public void halloweenShare(int shareMethod, String shareImagePath,String trackJson){
        ShareHelper.getInstance().halloweenShare(shareMethod, shareImagePath, trackJson);
    }
    @Override
    public void sendFBGameRequest(int requestType,String shareImagePath){
        ShareHelper.getInstance().sendFBGameRequest(requestType, shareImagePath);
    }

    @Override
    public void subscriptionClickShare(int shareTimes) {
        ShareCommons.generateNewShareUUID();
        HttpUtil.uploadVipInfoForComposePicture(shareTimes);
    }

    @Override
    public void subscriptionShare(int shareType, String shareImagePath) {
        ShareHelper.getInstance().subscriptionShare(shareType, shareImagePath);
    }

    @Override
    public void energyShare(int theShareContentType) {
        ShareHelper.getInstance().energyShare(theShareContentType);
    }

    /**
     * Toasts are built and shown on the UI thread. The engine context is cast to Activity, so it
     * must be one.
     */
    @Override
    public void toastTip(final String msg) {
        final Activity activity = (Activity) Cocos2dxActivity.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Centres the toast with zero offsets; isLong picks LENGTH_LONG, otherwise LENGTH_SHORT.
     */
    @Override
    public void toastTipAtCenter(final String msg, final boolean isLong) {
        final Activity activity = (Activity) Cocos2dxActivity.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Bookkeeping for one unlock batch: startUnLockSongs fills the pending list, sendUnLockSuccess
     * adds distinct "musicId:moneytype" keys, and both lists are cleared together once the keys
     * catch up.
     */
    private ArrayList<JSONObject> pendingUnlockSongs = new ArrayList<JSONObject>();
    private ArrayList<String> unlockedSongKeys = new ArrayList<String>();

    @Override
    public void sendUnLockSuccess(int musicId, int moneytype) {

        // The money type is part of the key, so one song unlocked with two money types counts
        // twice; song 101 with type 2 gives "101:2".
        String songKey = musicId+":"+moneytype;
        if(!unlockedSongKeys.contains(songKey)) {
            unlockedSongKeys.add(songKey);
        }

        // Duplicate keys are counted once. With three songs pending, the reports 1:0, 1:0, 2:0 and
        // 3:0 clear both lists on the fourth call, and with nothing pending the first report
        // clears them at once.
        if(unlockedSongKeys.size() >= pendingUnlockSongs.size()) {
            pendingUnlockSongs.clear();
            unlockedSongKeys.clear();
        }
    }

    /**
     * Static, so the value is seen by every instance through getNetworkV2.
     */
    @Override
    public void setNetworkV2(int netV2){
        networkV2 = netV2;
    }

    /**
     * Each start helper logs a fixed line through Logger and returns without starting anything
     * when the intent is null. This one starts the intent from an activity.
     */
    public static void safedkActivityStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Returns false for a null intent; otherwise it returns whatever Commons.startActivity
     * reports.
     */
    public static boolean safedkCommonsStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/ixvotec/util/Commons;->startActivity(Landroid/content/Context;Landroid/content/Intent;)Z");
        if (intent == null) {
            return false;
        }
        return Commons.startActivity(context, intent);
    }

    /**
     * Starts from a plain context, so callers such as openApp add FLAG_ACTIVITY_NEW_TASK first.
     */
    public static void safedkContextStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
