/*
 * Carries notifications from the game back to the open web view. Senders set one boolean flag
 * under the shared ACTION, restricted to the app's package, while the payload itself lives in
 * WebConfigManager. onReceive reads the matching stored value and passes it to the layout of the
 * current WebViewActivity, so the store must be written before the broadcast goes out.
 */
package com.ixvotec.webview.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvotec.tile2.GameApp;
import com.ixvotec.webview.ipc.data.WebConfigManager;
import com.ixvotec.webview.ui.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBroadcast extends BroadcastReceiver {

    public static final String ACTION = "com.ixvotec.webview.broadcast.webbroadcast";
    public  static  final  String LOGIN_CALLBACK = "login_callback";
    public  static  final  String SHARE_CALLBACK = "share_callback";
    public  static  final  String SONG_LOCK_CALLBACK = "songlock_callback";

    /**
     * The login status must already be stored in WebConfigManager, since the receiver reads it
     * from there through getLoginStatus.
     */
    public static void updateLoginState(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(LOGIN_CALLBACK, true);
        context.sendBroadcast(intent);
    }


    /**
     * Wraps state as a JSON object, so 1 becomes {"state":1}, and stores it before broadcasting so
     * the receiver reads the new value.
     */
    public static void updateShareState(Context context , int state){
        JSONObject jsonObject =  new JSONObject();
        try{
            jsonObject.put("state" , state);
        } catch (JSONException e){
            e.printStackTrace();
        }
        WebConfigManager.getInstanse(GameApp.mContext).setShareStatus(jsonObject.toString());
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(SHARE_CALLBACK, true);
        context.sendBroadcast(intent);
    }

    public static void updateSongLockCallback(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(SONG_LOCK_CALLBACK, true);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("zzb" , "onReceive------------");
        // Drops the broadcast when no WebViewActivity is held, its reference has been cleared, or
        // its layout is null; these checks let the branches below dereference without further null
        // tests.
        if (WebViewActivity.sWebViewActivity != null && WebViewActivity.sWebViewActivity.get() != null) {
            if( WebViewActivity.sWebViewActivity.get().getLayout() == null){
                return;
            }
        } else {
            return;
        }
        // Flags are checked in order, so only the first one set is delivered.
        if (intent.getBooleanExtra(LOGIN_CALLBACK, false)) {
            WebViewActivity.sWebViewActivity.get().getLayout().callbackLoginMethon(WebConfigManager.getInstanse(GameApp.mContext).getLoginStatus());
        } else if( intent.getBooleanExtra(SHARE_CALLBACK, false)) {
            WebViewActivity.sWebViewActivity.get().getLayout().callbackShareMethon(WebConfigManager.getInstanse(GameApp.mContext).getShareStatus());
        } else if (intent.getBooleanExtra(SONG_LOCK_CALLBACK, false)) {
            WebViewActivity.sWebViewActivity.get().getLayout().callbackGetUnLockStateMethon(WebConfigManager.getInstanse(GameApp.mContext).getSongLockCallback());
        }
    }
}
