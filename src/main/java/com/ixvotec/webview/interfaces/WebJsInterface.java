/*
 * Exposes device, game and app functions to JavaScript running in a WebView through
 * @JavascriptInterface methods. The hosting Activity is held weakly and looked up on each call,
 * and a call returns early or yields "" when that Activity is gone. WebView runs these methods on
 * a background thread, so anything that touches views or the host callback is posted with
 * runOnUiThread. The register and unlock methods only forward a JavaScript callback id to the
 * JsActivityCallBack. Most other requests are forwarded to GameBroadcast or read from
 * WebConfigManager, using the shared GameApp.mContext instead of the Activity.
 */
package com.ixvotec.webview.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorEvent;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.ixvotec.tile2.GameApp;
import com.ixvotec.tiles2.R;
import com.ixvotec.util.Commons;
import com.ixvotec.util.MarketUtil;
import com.ixvotec.util.MusicUnlockHelper;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.util.NetUtil;
import com.ixvotec.util.PackageUtil;
import com.ixvotec.util.concurrent.BackgroundThread;
import com.ixvotec.util.preferences.CocosSharedPreferenceHelper;
import com.ixvotec.util.preferences.LevelRecordBean;
import com.ixvotec.webview.broadcast.GameBroadcast;
import com.ixvotec.webview.callback.JsActivityCallBack;
import com.ixvotec.webview.encode.UrlEncoder;
import com.ixvotec.webview.ipc.data.WebConfigManager;
import com.ixvotec.webview.sound.SoundManager;
import com.ixvotec.webview.ui.WebViewActivity;
import com.ixvotec.webview.ui.WebViewLayout;
import com.ixvotec.webview.util.WebUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebJsInterface {
    private static final int TYPE_COIN  = 1;
    private static final int TYPE_LIFE  = 2;
    private static final int TYPE_DIAMOND  = 3;
    /**
     * Weak so the bridge does not keep a destroyed Activity alive; get() may return null at any
     * call, and each method checks for that before use.
     */
    private WeakReference<Activity> refActivity;
    /**
     * Fetched once in the constructor and shared by vibrate and hasVibrator, which both return
     * early when it is null.
     */
    Vibrator vibrator;
    
    /**
     * JSON keys written by get_device_info.
     */
    public static final String APP_VERSION = "app_version";
    public static final String API_VERSION = "api_version";
    public static final String DEVICE_ID = "did";
    public static final String DEVICE_TYPE = "device_type";
    public static final String IMEI = "imei";

    /**
     * Null when the single-argument constructor is used; every use checks for null, so
     * callback-based calls then do nothing.
     */
    private JsActivityCallBack mCallBack;
    public WebJsInterface(Activity activity){
    	this(activity, null);
    }

    public WebJsInterface(Activity activity,JsActivityCallBack callback) {
    	super();
        if(refActivity == null){
            refActivity = new WeakReference<Activity>(activity);
        }
        mCallBack = callback;
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * The Toast is posted to the UI thread because bridge calls arrive on a WebView thread; it is
     * dropped if the Activity has been collected.
     */
    @JavascriptInterface
    public void showToast(final String string) {
        final Activity activity = refActivity.get();
        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, string, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @JavascriptInterface
    public void closeLoading(){
        // Assumes the host is a WebViewActivity so that its layout can be reached; the loading
        // overlay is hidden on the UI thread.
        final WebViewActivity webActivity = (WebViewActivity) refActivity.get();
        if (webActivity == null) {
            return;
        }
        webActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(webActivity != null) {
                    WebViewLayout webLayout = webActivity.getLayout();
                    if (webLayout != null)
                        webLayout.hideLoadingView();
                }
            }
        });
    }

    /**
     * Finishes the host Activity, skipping the call when it is already finishing so finish() is
     * not repeated.
     */
    @JavascriptInterface
    public void closeWebView(){
        if(refActivity ==null) {
            return;
        }
        final Activity activity = refActivity.get();
        if(activity != null) {
            if(activity.isFinishing()) return;
            activity.finish();
        }
    }

    /**
     * Signs key with UrlEncoder using the live Activity; returns "" when no Activity is available.
     */
    @JavascriptInterface
    public String createSecret(String key){
        if(refActivity==null){
            return "";
        }
        Activity activity = refActivity.get();
        String secret = "";
        if(activity!=null){
            secret = UrlEncoder.getSign(activity,key);
        }
        return secret;

    }

    /**
     * Builds a fixed-shape JSON such as
     * {"app_version":"57","api_version":1,"did":"","device_type":2,"imei":""}, where only the
     * version code comes from the installed package.
     */
    @JavascriptInterface
    public String get_device_info() {
        Context context = GameApp.mContext;
        JSONObject json = new JSONObject();
        String appVersion = String.valueOf( PackageUtil.getVersionCode(context,context.getPackageName()));
        if(appVersion==null){
            appVersion = "";
        }
        try {
            json.put(APP_VERSION, appVersion);
            json.put(API_VERSION, 1);
            json.put(DEVICE_ID, "");
            json.put(DEVICE_TYPE, 2);
            json.put(IMEI, "");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    @JavascriptInterface
    public void saveGameLicenseFile(String content) {
        WebUtils.createGameLicenseFile(content);
    }

    /**
     * Passes callbackid to the host's pressBackCallback on the UI thread; what is done with it
     * later is up to that host.
     */
    @JavascriptInterface
    public void registerReturnKeyCallback(final String callbackid){
        if(refActivity ==null){
            return;
        }
        final Activity activity = refActivity.get();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCallBack != null) {
                        mCallBack.pressBackCallback(callbackid);
                    }
                }
            });
        }
    }

    /**
     * Vibrates with a pattern given as a bracketed, comma-separated list, e.g. "[0,100,50]".
     */
    @JavascriptInterface
    public void vibrate(String str){
        if(vibrator == null) return;
        // Drops the first and last characters whatever they are, so "[0,100,50]" becomes
        // "0,100,50" and then the pattern {0,100,50}, read by Android as alternating off and on
        // milliseconds.
        String string = str.substring(1,str.length()-1);
        String[] numbers = string.split(",");
        long[] pattern = new long[numbers.length];
        try {
            for(int i=0;i<pattern.length;i++){
                // trim() allows spaces after commas. Any non-numeric entry aborts the whole call
                // without vibrating; "[]" also ends here because it splits to a single empty
                // string.
                pattern[i] = Long.valueOf(numbers[i].trim());
            }
        } catch (NumberFormatException e) {
            return;
        }
        // A repeat index of -1 plays the pattern once.
        vibrator.vibrate(pattern, -1);
    }

    @JavascriptInterface
    public boolean hasVibrator(){
        if(vibrator!=null){
            return vibrator.hasVibrator();
        }
        return false;
    }

    @JavascriptInterface
    public boolean isInstallApp(String packageName){
        // Checks through Commons, while isPkInstall checks the same kind of thing through
        // PackageUtil.
        return Commons.isHasPackage(packageName);
    }

    @JavascriptInterface
    public void openApp(final String packageName){
        // Work runs on BackgroundThread, and the Activity is read when the task runs, not when it
        // is posted. After launching the package, the host is told to close the web view with code
        // 0 on the UI thread. Empty names or a collected Activity make it do nothing.
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                final Activity activity = refActivity.get();
                if(activity!=null && !TextUtils.isEmpty(packageName)){
                    PackageUtil.openApp(GameApp.mContext, packageName);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mCallBack != null) {
                                mCallBack.closeWebView(0);
                            }
                        }
                    });
                }
            }
        });

    }

    @JavascriptInterface
    public void doH5Report(int categoryId){
    }

    @JavascriptInterface
    public void go2Google(String str){
        // The name is trimmed before use, and the Play Store is opened with the application
        // context only while the Activity is still alive.
        Activity activity = refActivity.get();
        str = str.trim();
        if(activity!=null){
            MarketUtil.smartGo2GooglePlay(GameApp.mContext,str);
        }
    }

    @JavascriptInterface
    public boolean hasAccelerometerSensor(){

        PackageManager packageManager = GameApp.mContext.getPackageManager();
        if (packageManager != null) {
            return packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        }

        return false;
    }

    /**
     * Returns the latest accelerometer reading kept by WebViewActivity, for example
     * {"x":0.1,"y":9.8,"z":0.3}. It returns "" when the Activity is missing, finishing, not a
     * WebViewActivity, or has no reading yet.
     */
    @JavascriptInterface
    public String getAccelerometerSensorValues(){
        if(refActivity ==null) {
            return "";
        }
        final Activity activity = refActivity.get();
        if(activity != null) {
            if(activity.isFinishing()){
                return "";
            }
            if ( !(activity instanceof WebViewActivity))  {
                return "";
            }
            WebViewActivity webViewActivity = (WebViewActivity)activity;
            SensorEvent sensorEvent = webViewActivity.getAccelerometorSensorEvent();
            if (sensorEvent == null) {
                return "";
            }
            JSONObject values = new JSONObject();
            try {
                values.put("x", sensorEvent.values[0]);
                values.put("y", sensorEvent.values[1]);
                values.put("z", sensorEvent.values[2]);

                return values.toString();
            } catch (JSONException e) {
                // JSONObject rejects NaN or infinite floats, so such a reading also yields "".
                return "";
            }
        }
        return "";
    }

    /**
     * Forwards the token by broadcast only while the Activity is alive and not finishing.
     */
    @JavascriptInterface
    public void sendPrize(String thirdPartyToken){
        Activity activity = refActivity.get();
        if(activity!=null && !activity.isFinishing()){
            GameBroadcast.sendPrize(activity, thirdPartyToken);
        }
    }

    @JavascriptInterface
    public String getDeviceinfo(){
        return WebUtils.getDeviceInfo();
    }

    /**
     * Reports the stored counters with a default of 0, e.g. {"m":120,"l":5,"d":3}; instanceof is
     * false for null, so a collected Activity also gets "".
     */
    @JavascriptInterface
    public String queryMoney(){
        if(refActivity ==null){
            return "";
        }

        final Activity activity = refActivity.get();
        if(activity instanceof WebViewActivity && !activity.isFinishing()) {
            JSONObject json = new JSONObject();
            try {
                json.put("m", WebConfigManager.getInstanse(GameApp.mContext).getIntValue("coin_count",0));
                json.put("l",WebConfigManager.getInstanse(GameApp.mContext).getIntValue("life_count",0));
                json.put("d",WebConfigManager.getInstanse(GameApp.mContext).getIntValue("diamond_count",0));
            } catch (JSONException e) {
            }
            return json.toString();
        }else{
            return "";
        }
    }

    /**
     * mid must be a decimal integer string; a parse failure is logged and the request is dropped,
     * and empty input is ignored.
     */
    @JavascriptInterface
    public void jumpToSongPage(String mid){
        if(!TextUtils.isEmpty(mid)){
            try {
                GameBroadcast.sendJumpSongPage(GameApp.mContext, Integer.parseInt(mid));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public boolean isClickLike(int id){
        return false;
    }

    /**
     * Hands callbackid to the host's shareCallBack on the UI thread.
     */
    @JavascriptInterface
    public void registerShareCallback(final String callbackid){
        if(refActivity ==null){
            return;
        }
        final Activity activity = refActivity.get();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mCallBack != null){
                        mCallBack.shareCallBack(callbackid);
                    }
                }
            });
        }
    }

    /**
     * Hands callbackid to the host's loginCallBack on the UI thread.
     */
    @JavascriptInterface
    public void registerLoginCallback(final String callbackid){
        if(refActivity ==null){
            return;
        }
        final Activity activity = refActivity.get();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mCallBack != null){
                        mCallBack.loginCallBack(callbackid);
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void login(){
    }

    @JavascriptInterface
    public void reportLoginBtnPV(){
        if(refActivity ==null){
            return;
        }
        final Activity activity = refActivity.get();
        if(activity!=null && !activity.isFinishing()){
            GameBroadcast.reportLoginBtnPV(activity);
        }
    }

    /**
     * Despite the report-style name, this starts the login flow through GameBroadcast.startLogin.
     */
    @JavascriptInterface
    public void reportLoginBtnClick(){
        if(refActivity ==null){
            return;
        }
        final Activity activity = refActivity.get();
        if(activity!=null && !activity.isFinishing()){
            GameBroadcast.startLogin(activity);
        }
    }

    /**
     * callbackid is not read; the result is the stored game-service login flag.
     */
    @JavascriptInterface
    public boolean isLoginGameCenter(String callbackid){
        if(refActivity==null){
            return false;
        }
        return WebConfigManager.getInstanse(GameApp.mContext).getLoginGameService();
    }

    /**
     * The JSON is stored before the broadcast is sent, and the broadcast call itself is given only
     * the context.
     */
    @JavascriptInterface
    public void postFeedbackData(String json){
        WebConfigManager.getInstanse(GameApp.mContext).setStringValue("feed_back_json", json);
        GameBroadcast.sendFeedbackJson(GameApp.mContext);
    }

    @JavascriptInterface
    public String getFeedbackDeviceinfo(){
        // Returns "" when no device JSON has been stored.
        String json = WebConfigManager.getInstanse(GameApp.mContext).getStringValue("feed_back_device_json","");
        return json;
    }

    @JavascriptInterface
    public String getEmailKey(){
        return "";
    }

    @JavascriptInterface
    public void saveEmailKey(String json){
    }

    /**
     * Sends the query by broadcast, then hands callbackid to getUnlockStateCallback. The return
     * value is "", so the unlock state is not returned here.
     */
    @JavascriptInterface
    public String isSongUnlock(String id,final String callbackid){
        GameBroadcast.sendIsSongUnlock(GameApp.mContext, id);
        if(refActivity !=null){
            final Activity activity = refActivity.get();
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mCallBack != null){
                            mCallBack.getUnlockStateCallback(callbackid);
                        }
                    }
                });
            }
        }
        return "";
    }

    /**
     * The broadcast goes out even when the Activity is gone; only the callback hand-off depends on
     * it.
     */
    @JavascriptInterface
    public void unlockSong(String id,final String callbackid){
        GameBroadcast.sendUnLockSong(GameApp.mContext, id);
        if(refActivity ==null){
            return;
        }
        final Activity activity = refActivity.get();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mCallBack != null){
                        mCallBack.unlockCallback(callbackid);
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public int isNewUser(){
        return 2;
    }

    /**
     * Plays only sounds already loaded through initGameSound; an unloaded key/name pair returns
     * false without loading anything.
     */
    @JavascriptInterface
    public boolean playSound(String soundKey, String soundName, float volume, int loop) {
        Log.d("mys", "play sound " + soundKey + " " + soundName + ", volume = " + volume);
        SoundManager sm = SoundManager.getInstance();
        if (sm.isSoundLoaded(soundKey, soundName)) {
            boolean playRet = sm.playSound(soundKey, soundName, volume, loop);
            return playRet;
        } else {
            return false;
        }
    }

    /**
     * Expects JSON mapping a key to an array of names. For example, {"bg":["a","b"]} yields
     * buildFullSoundName("bg","a") and buildFullSoundName("bg","b"). Non-array values and empty
     * names are skipped.
     */
    @JavascriptInterface
    public void initGameSound(String soundsJson, final String callbackid) {
        String[] sounds = null;
        if (!TextUtils.isEmpty(soundsJson)) {
            try {
                List<String> arr = new ArrayList<String>();
                JSONObject json = new JSONObject(soundsJson);
                Iterator<String> iter = json.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    JSONArray values = json.optJSONArray(key);
                    if (values == null) {
                        continue;
                    }
                    int len = values.length();
                    for (int i = 0; i < len; i++) {
                        String v = values.optString(i, "");
                        if (!TextUtils.isEmpty(v)) {
                            arr.add(SoundManager.buildFullSoundName(key, v));
                        }
                    }
                }
                // When parsing fails or no names are found, sounds stays null and is passed to
                // initSounds as null.
                if (arr.size() > 0) {
                    sounds = arr.toArray(new String[arr.size()]);
                }
            } catch (JSONException e) {
                sounds = null;
            }
        }
        SoundManager.getInstance().initSounds(GameApp.mContext, sounds, new SoundManager.SoundLoadCompleteListener(){
            @Override
            public void onSoundLoadCompleted(int success) {
                if (!TextUtils.isEmpty(callbackid) && mCallBack != null) {
                    mCallBack.callback(callbackid, null);
                }
            }
        });
    }

    @JavascriptInterface
    public void webJumpSongPage(int mid, int source, int chapter) {
        // GameBroadcast takes chapter before source, the reverse of this method's parameter order.
        GameBroadcast.sendJumpSongPage(GameApp.mContext, mid, chapter, source);
    }

    @JavascriptInterface
    public boolean songHasBeenPlayed(int mid) {
        boolean hasBeenPlayed = MusicUnlockHelper.hasSongBeenPlayed(mid);
        Log.d("JsInterface", "songHasBeenPlayed = " + hasBeenPlayed);
        return hasBeenPlayed;
    }

    /**
     * Same signing as createSecret; returns "" once the Activity has been collected.
     */
    @JavascriptInterface
    public String getActSign(String content) {
        Activity activity = refActivity.get();
        if (activity == null) {
            return "";
        }
        return UrlEncoder.getSign(activity, content);
    }

    @JavascriptInterface
    public String getPublicData() {
        return "";
    }

    @JavascriptInterface
    public String getActDeviceInfo() {
        return WebUtils.createActDeviceInfo();
    }

    /**
     * Null or empty content is ignored; the clipboard is set directly on the calling thread
     * through the application context.
     */
    @JavascriptInterface
    public void copyToClipboard(String content) {
        if (!TextUtils.isEmpty(content)) {
            ClipboardManager cm = (ClipboardManager)GameApp.mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(content);
        }
    }

    /**
     * Copies like copyToClipboard, then shows a long confirmation Toast on the UI thread if the
     * Activity is still alive.
     */
    @JavascriptInterface
    public void copyExchangeCode(final String content) {
        if (!TextUtils.isEmpty(content)) {
            ClipboardManager cm = (ClipboardManager)GameApp.mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(content);
            final Activity activity = refActivity.get();
            if ( activity !=null){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.message_tag_card_exchange_code_copy, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @JavascriptInterface
    public boolean isWifiAvailable() {
        Context context = GameApp.mContext;
        boolean wifiAvailable = NetUtil.isWifiNetworkUp(context);
        return wifiAvailable;
    }

    @JavascriptInterface
    public String getUserInfo() {
        Context context = GameApp.mContext;
        return WebConfigManager.getInstanse(context).getUseInfo();
    }

    /**
     * Ids of zero or below return "0". Otherwise the level records are scanned and the first
     * record whose mMid matches gives the score, so a record with mMid 7 and score 950 makes
     * getBestScore(7) return "950". No match returns "0".
     */
    @JavascriptInterface
    public String getBestScore(int id) {
        if (id <= 0) {
            return "0";
        }

        List<LevelRecordBean> data = CocosSharedPreferenceHelper.getLevel();
        for (LevelRecordBean item : data) {
            if (item.mMid == id) {
                return String.valueOf(item.score);
            }
        }

        return "0";
    }

    @JavascriptInterface
    public boolean isPkInstall(String pk) {
        return PackageUtil.isHasPackage(GameApp.mContext, pk);
    }

    @JavascriptInterface
    public void gotoPage(int page, String data) {
        GameBroadcast.gotoPage(GameApp.mContext, page, data);
    }

    @JavascriptInterface
    public void isGetExchangeCode(boolean isGet) {
        Activity activity = refActivity.get();
        if(activity == null){
            return;
        }
    }

    /**
     * Hiding the waiting view is done by asking the host to showWebView on the UI thread.
     */
    @JavascriptInterface
    public void hideWaitingView() {
        Activity activity = refActivity.get();
        if(activity == null){
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mCallBack != null){
                    mCallBack.showWebView();
                }
            }
        });
    }

    @JavascriptInterface
    public int getTodayPlayTimes(int mid) {
        int times = NativeUtil.getTodayPlayTimes(mid);
        Log.d("JsInterface", "getTodayPlayTimes " + mid + " = " + times);
        return times;
    }

    /**
     * Reads the same stored diamond counter as queryMoney's "d", without requiring a live
     * WebViewActivity.
     */
    @JavascriptInterface
    public int getDiamonds() {
        return WebConfigManager.getInstanse(GameApp.mContext).getIntValue("diamond_count",0);
    }
}
