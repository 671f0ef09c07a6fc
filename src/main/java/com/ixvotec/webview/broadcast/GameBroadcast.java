/*
 * Carries requests from the web side to the game. Each static sender builds an intent with the
 * shared ACTION, limits delivery to the sending app's package, and marks its request with one or
 * more extras. onReceive inspects those extras in a fixed order and hands the first match to
 * NativeUtil, WebIpcProvider, GamePageJumpHelper or a queued prize task. Payloads travel as
 * extras, except feedback, whose JSON is read from WebConfigManager rather than the intent.
 */
package com.ixvotec.webview.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.ixvotec.tile2.GameApp;
import dev.norvanex.app.AppActivity;
import com.ixvotec.util.CMLog;
import com.ixvotec.util.CNodeHandler;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.webview.ipc.WebIpcProvider;
import com.ixvotec.webview.ipc.data.WebConfigManager;
import com.ixvotec.webview.util.GamePageJumpHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GameBroadcast extends BroadcastReceiver {

    /**
     * Every sender here uses this one action, so a receiver registered for it gets all requests
     * and tells them apart only by their extras.
     */
    public static final String ACTION = "com.ixvotec.webview.broadcast.gamebroadcast";
    public static final String LOGIN = "login";
    public static final String MUSIC_MID = "music_mid";
    public static final String MUSIC_PRICE = "music_price";
    public static final String MUSIC_PAYTYPE = "music_paytype";
    public static final String PEPORT_LOGIN_BTN_PV = "peport_login_btn_pv";
    public static final String FEEDBACK_JSON_BOOLEAN = "feedback_json_boolean";
    public static final String KILL_PROCESS_BOOLEAN = "kill_process_boolean";
    public static final String KILL_PROCESS_ID = "kill_process_id";
    public static final String SEND_PRIZE_BOOLEAN = "send_prize_boolean";
    public static final String SEND_PRIZE_NUMBER = "send_prize_number";
    public static final String GAME_LOGIN_CALLBACK = "game_login_callback";
    public static final String GAME_LOGIN_TYPE = "game_login_type";
    public static final String GAME_LOGIN_ERROR_INFO = "game_login_error_info";
    public static final String SEND_COST = "cost";
    public static final String COST_RESOURCE = "cost_resource";
    public static final String MUSIC_IDS = "music_ids";
    public static final String MUSIC_JUMP_MID = "music_jump_mid";
    public static final String SHARE = "share";
    public static final String SHARE_CONTENT = "share_content";
    public static final String GOTO_PAGE = "action_goto_page";
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_CANCEL = 2;
    public static final int TYPE_ERROR = 3;
    public static final String MUSIC_DATAS = "music_datas";
    /**
     * Sets only the LOGIN flag; onReceive checks it first, so it wins over any other extra on the
     * same intent.
     */
    public static void startLogin(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION);
        // Setting the package limits delivery to receivers inside this app's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtra(LOGIN, true);
        context.sendBroadcast(intent);
    }

    public static void reportLoginBtnPV(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PEPORT_LOGIN_BTN_PV, true);
        context.sendBroadcast(intent);
    }

    /**
     * Carries no payload; the receiver fetches the feedback JSON itself from WebConfigManager
     * under feed_back_json, so that value must be stored before this is called.
     */
    public static void sendFeedbackJson(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(FEEDBACK_JSON_BOOLEAN, true);
        context.sendBroadcast(intent);
    }

    /**
     * The ids string is dispatched only when non-empty, and only if no MUSIC_MID or MUSIC_DATAS
     * request matched first.
     */
    public static void sendIsSongUnlock(Context context , String  ids){
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(MUSIC_IDS , ids);
        context.sendBroadcast(intent);
    }

    /**
     * Uses MUSIC_JUMP_MID, not MUSIC_MID like the four-argument overload, so the receiver routes
     * it to pushGotoBattleNotify; a mid of -1 equals the receiver's default and is treated as
     * absent.
     */
    public static void sendJumpSongPage(Context context , int mid){
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(MUSIC_JUMP_MID , mid);
        context.sendBroadcast(intent);
    }

    /**
     * A pid of -1 matches the receiver's missing-value default, so it releases the IPC provider
     * without killing any process.
     */
    public static void sendKillWebProcess(Context context, int pid) {
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(KILL_PROCESS_BOOLEAN, true);
        intent.putExtra(KILL_PROCESS_ID, pid);
        context.sendBroadcast(intent);
    }
    /**
     * The receiver hands the whole intent to notifyGame, which reads the type and error text back
     * from it.
     */
    public static void loginCallbackGame(Context context , int loginType , String  errorInfo){
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(GAME_LOGIN_CALLBACK, true);
        intent.putExtra(GAME_LOGIN_TYPE, loginType);
        intent.putExtra(GAME_LOGIN_ERROR_INFO, errorInfo);
        context.sendBroadcast(intent);
    }

    public static void costResource(Context context , String  costInfo) {
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.setPackage(context.getPackageName());
        intent.setPackage(context.getPackageName());
        intent.putExtra(SEND_COST, true);
        intent.putExtra(COST_RESOURCE, costInfo);
        context.sendBroadcast(intent);
    }
    /**
     * The receiver reads these under MUSIC_MID, MUSIC_PRICE and MUSIC_PAYTYPE; a mid of 0 cannot
     * be told apart from an absent one and skips the branch.
     */
    public static void sendJumpSongPage(Context context , int mid ,int price, int paytype){
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(MUSIC_MID, mid);
        intent.putExtra(MUSIC_PRICE, price);
        intent.putExtra(MUSIC_PAYTYPE, paytype);
        context.sendBroadcast(intent);
    }

    /**
     * prizeInfo must be a JSON object with integer fields type and num, such as
     * {"type":2,"num":5}; sendGamePrize parses it on receipt.
     */
    public static void sendPrize(Context context , String prizeInfo) {
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(SEND_PRIZE_BOOLEAN, true);
        intent.putExtra(SEND_PRIZE_NUMBER, prizeInfo);
        context.sendBroadcast(intent);
    }

    public static void startShare(Context context , String content) {
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(SHARE, true);
        intent.putExtra(SHARE_CONTENT, content);
        context.sendBroadcast(intent);
    }

    /**
     * Page id and data travel under colon-prefixed keys that the receiver reads back literally.
     */
    public static void gotoPage(Context context , int pageId, String data) {
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(GOTO_PAGE, true);
        intent.putExtra(":page_id", pageId);
        intent.putExtra(":data", data);
        context.sendBroadcast(intent);
    }


    /**
     * songs is forwarded only when non-empty, and it is checked before MUSIC_IDS, so an intent
     * carrying both only starts the unlock.
     */
    public static void sendUnLockSong(Context context , String songs){
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(MUSIC_DATAS, songs);
        context.sendBroadcast(intent);
    }

    /**
     * Acts on at most one request: the else-if chain stops at the first matching extra, so LOGIN
     * outranks SHARE, which outranks the login callback, and so on down to GOTO_PAGE; an intent
     * matching none is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Web" , "GameBroadCast onReceive");
        Activity activity =  AppActivity.getActivityRef();
        // Requests arriving while the game activity is missing or finishing are dropped, not
        // queued.
        if(activity == null || activity.isFinishing()){
            Log.d("Web" , "GameBroadCast activit is finish, return");
            return;
        }
        boolean isLogin = intent.getBooleanExtra(LOGIN, false);
        if (isLogin) {
            NativeUtil.H5Login();
        } else if (intent.getBooleanExtra(SHARE, false)) {
        } else if (intent.getBooleanExtra(GAME_LOGIN_CALLBACK, false)){
            notifyGame(intent);
        } else if (intent.getBooleanExtra(SEND_PRIZE_BOOLEAN, false)) {
            sendGamePrize(intent);
        } else if (intent.getBooleanExtra(PEPORT_LOGIN_BTN_PV, false)) {

        } else if (intent.getBooleanExtra(FEEDBACK_JSON_BOOLEAN, false)) {
            // Falls back to an empty string when nothing was stored under feed_back_json.
            NativeUtil.postFeedbackInfo(WebConfigManager.getInstanse(GameApp.mContext).getStringValue("feed_back_json", ""));

        } else if (intent.getBooleanExtra(KILL_PROCESS_BOOLEAN, false)) {

            CMLog.info("ly" ,"onDestroy killProcess = " + WebIpcProvider.s_cpClientFixer);
            // The release comes before and regardless of the kill, so every kill request drops the
            // IPC provider even when no valid pid follows.
            WebIpcProvider.release();
            if(intent.getIntExtra(KILL_PROCESS_ID, -1)!= -1) {
                android.os.Process.killProcess(intent.getIntExtra(KILL_PROCESS_ID, -1));
            }
        } else if (intent.getIntExtra(MUSIC_MID, 0) != 0) {
            int price = intent.getIntExtra(MUSIC_PRICE, -1);
            int mid = intent.getIntExtra(MUSIC_MID, 0);
            int paytype = intent.getIntExtra(MUSIC_PAYTYPE, -1);
            // All three must be present and mid positive: mid 12, price 0, paytype 1 reaches
            // pushUnlockMusicNotify, while mid 12 with no price extra reads price -1 and is
            // silently dropped.
            if (mid > 0 && paytype != -1 && price != -1) {
                Log.d("Web" , "NativeUtil.pushUnlockMusicNotify");
                NativeUtil.pushUnlockMusicNotify(mid, price, paytype, true);
            }
        } else if (!TextUtils.isEmpty(intent.getStringExtra(MUSIC_DATAS))) {
            NativeUtil.startUnLockSongs(intent.getStringExtra(MUSIC_DATAS));
        } else if(!TextUtils.isEmpty(intent.getStringExtra(MUSIC_IDS))) {
            NativeUtil.startGetUnLockState(intent.getStringExtra(MUSIC_IDS));
        } else if(intent.getIntExtra(MUSIC_JUMP_MID ,-1) !=-1){
            int mid = intent.getIntExtra(MUSIC_JUMP_MID ,-1);
            Log.d("Web" , "NativeUtil.pushGotoBattleNotify");
            NativeUtil.pushGotoBattleNotify(mid);
        } else if(intent.getBooleanExtra(GOTO_PAGE, false)) {
            // A missing page id falls back to 0, and data may be null.
            GamePageJumpHelper.gotoPage(intent.getIntExtra(":page_id" ,0), intent.getStringExtra(":data"));
        }
    }

    public  void notifyGame(Intent intent) {
        if(intent == null) {
            return;
        }
        intent.getIntExtra(GAME_LOGIN_TYPE, 0);
        intent.getStringExtra(GAME_LOGIN_ERROR_INFO);
    }

    /**
     * Parses the prize JSON and queues a CNodeHandler task that passes type and num to
     * NativeUtil.halloweenCallback; an empty string or malformed JSON ends here without any
     * callback.
     */
    public void sendGamePrize(Intent intent) {
        if (intent == null) {
            return;
        }
        String content = intent.getStringExtra(SEND_PRIZE_NUMBER);
        if (TextUtils.isEmpty(content)) {
            return;
        }
        try {
            JSONObject object =  new JSONObject(content);
            // optInt yields 0 for a missing field, so {"num":3} calls back with type 0 and num 3.
            final int type = object.optInt("type");
            final int num = object.optInt("num");
            // type and num are final so the anonymous task can capture them; the native call is
            // made from the task handed to CNodeHandler, not directly inside onReceive.
            CNodeHandler.addTask(new CNodeHandler.HandleTask() {
                @Override
                public void execute() {
                    CMLog.info("ly","sendGamePrize type = " + type + " num = " + num);
                    NativeUtil.halloweenCallback(type, num);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
