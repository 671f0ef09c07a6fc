/*
 * Reacts to package broadcasts in two ways. For every action that carries a non-empty package
 * name, it queues a call to NativeUtil.appInstallNotify through CNodeHandler. For
 * ACTION_PACKAGE_ADDED only, it also posts a message to a main-thread handler. That handler grants
 * a card award only when no game is running, the activity exists and is resumed, and the main page
 * or the result scene is showing.
 */
package com.ixvotec.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;

import com.ixvotec.appRecom.AppCardHelper;
import com.ixvotec.game.GameSceneHolder;
import dev.norvanex.app.AppActivity;
import com.ixvotec.util.CNodeHandler;
import com.ixvotec.util.NativeUtil;

public class InstallMonitorReceiver extends BroadcastReceiver {
    /**
     * Never assigned here, so it keeps its default of 0; it only has to match between
     * obtainMessage in onReceive and the check in handleMessage.
     */
    private static int  packageAddedWhat;
    /**
     * Bound to the main looper, so the lifecycle and scene checks and the award run on the UI
     * thread, whichever thread delivered the broadcast.
     */
    private Handler handler = new Handler( Looper.getMainLooper() ){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == packageAddedWhat) {
                if(GameSceneHolder.getInstance().isGaming()){
                    return;
                }
                AppActivity activity = (AppActivity) AppActivity.getActivityRef();
                if(activity == null){ //为null，说明APP还没起来
                    return;
                }
                if( !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) ){ //未启动，暂停状态
                    return;
                }
                // Any other visible scene drops the message silently; nothing is retried later.
                if (GameSceneHolder.getInstance().isMainPageShow() || GameSceneHolder.getInstance().isResultScene()) {
                    AppCardHelper.getInstance().addCardAward(); //发放奖励
                }
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        if( intent == null ){
            return;
        }
        Uri data = intent.getData();
        if( data == null ){
            return;
        }
        // For a URI such as package:com.example.game, the scheme-specific part is
        // com.example.game.
        final String packageName = data.getSchemeSpecificPart();
        if(TextUtils.isEmpty(packageName)){
            return;
        }

        // Native code is told about every action here, including removals and replacements, not
        // only successful installs.
        CNodeHandler.addTask(new CNodeHandler.HandleTask() {
            @Override
            public void execute() {
                NativeUtil.appInstallNotify(packageName);
            }
        });

        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) { //安装应用成功
            Message msg = handler.obtainMessage( packageAddedWhat );
            msg.obj = packageName;
            handler.sendMessage( msg );
        }
    }
}
