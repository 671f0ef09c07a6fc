/*
 * Holds one pending notification action, a type code with an optional JSON payload, in a lazily
 * created singleton. setNotification stores the pair and, if the main page is showing, runs
 * checkNotification 300 ms later; otherwise the pair waits until something calls
 * checkNotification. Each check dispatches on the type and then clears the pair, and a new set
 * overwrites any pair not yet handled.
 */
package com.ixvotec.notification;

import android.os.Handler;
import android.text.TextUtils;

import com.ixvotec.game.GameSceneHolder;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.webview.ui.WebViewActivity;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager {
    private static NotificationManager instance;

    private NotificationManager() {

    }

    public synchronized static NotificationManager getInstance() {
        if (instance == null) {
            instance = new NotificationManager();
        }
        return instance;
    }

    private int notifyType;
    private String payload;

    public void checkNotification() {
        // Zero or a negative type means nothing is pending; return without clearing anything.
        if (notifyType <= 0) {
            return;
        }
        switch (notifyType) {
            // Type 2 opens the payload's web_url in WebViewActivity; a missing key or empty URL
            // does nothing, and malformed JSON is only printed.
            case 2:
                if (!TextUtils.isEmpty(payload)) {
                    try {
                        JSONObject jsonObject = new JSONObject(payload);
                        String webUrl = jsonObject.optString("web_url");
                        if (!TextUtils.isEmpty(webUrl)) {
                            WebViewActivity.StartWebViewActivity(Cocos2dxActivity.getContext(), webUrl, 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Types 3 to 6 map to tab values 1 to 4 for pushTabNotify; types 8, 9 and 10 map to
            // dialog values 2, 1 and 3.
            case 3:
                NativeUtil.pushTabNotify(1);
                break;
            case 4:
                NativeUtil.pushTabNotify(2);
                break;
            case 5:
                NativeUtil.pushTabNotify(3);
                break;
            case 6:
                NativeUtil.pushTabNotify(4);
                break;
            case 7:
                if (!TextUtils.isEmpty(payload)) {
                    try {
                        JSONObject jsonObject = new JSONObject(payload);
                        int musicMid = jsonObject.optInt("music_mid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 8:
                NativeUtil.pushDialogNotify(2);
                break;
            case 9:
                NativeUtil.pushDialogNotify(1);
                break;
            case 10:
                NativeUtil.pushDialogNotify(3);
                break;
            default:
                break;
        }
        // Cleared after every type, unknown ones included, so later checks return at once until
        // setNotification runs again.
        notifyType = -1;
        payload = null;
    }

    public void setNotification(int type, String payload) {
        notifyType = type;
        this.payload = payload;
        if (GameSceneHolder.getInstance().isMainPageShow()) {
            // new Handler() binds to the calling thread's Looper, so setNotification must be
            // called on a thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkNotification();
                }
            }, 300);
        }
    }
}
