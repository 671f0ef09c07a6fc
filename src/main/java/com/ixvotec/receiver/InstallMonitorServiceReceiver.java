/*
 * Shows a reward toast when a package that has a pending recommendation card is installed. The
 * stored JSON array is read from preferences under "card_install:" and searched for an entry whose
 * pkg equals the installed package. That entry's scene_type and reward_counts decide whether a
 * toast appears. The install is checked again through PackageUtil before anything is shown.
 */
package com.ixvotec.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ixvotec.tile2.GameApp;
import com.ixvotec.util.PackageUtil;
import com.ixvotec.util.SharePreferenceHelper;
import com.ixvotec.util.ToastUtil;
import com.ixvotec.util.preferences.AppRecommendPreferencesUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallMonitorServiceReceiver extends BroadcastReceiver {
    public InstallMonitorServiceReceiver() {
        super();
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        final String packageName = data.getSchemeSpecificPart();
        if(TextUtils.isEmpty(packageName)){
            return;
        }

        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) { //安装应用成功
            // If the flag is true, the install is ignored before any JSON is read; a flag that was
            // never stored counts as false.
            if (SharePreferenceHelper.getBoolean("key_gameproblem_isresume", false)) {
                return;
            }

            String jsonStr = AppRecommendPreferencesUtils.getString("card_install:");
            if(TextUtils.isEmpty(jsonStr)){
                return;
            }

            try {
                // AppCardHelper keeps the cards awaiting install as a JSON array: take this package's.
                JSONArray cards = new JSONArray(jsonStr);
                // Starts empty, so with no matching card pkg reads as an empty string,
                // isSamePackage is false and nothing is shown.
                JSONObject json = new JSONObject();
                // The loop does not break, so when two entries share the package, the last one is
                // the one used.
                for (int i = 0; i < cards.length(); i++) {
                    if (packageName.equals(cards.getJSONObject(i).optString("pkg"))) json = cards.getJSONObject(i);
                }
                // optInt gives 0 for a missing field, and 0 fails both the scene type check and
                // the count check below.
                int sceneType = json.optInt("scene_type"); //下发的奖励类型
                int rewardCounts = json.optInt("reward_counts");
                String pkg = json.optString("pkg");  //应用包名。
                boolean isSamePackage = packageName.equals(pkg);
                if(isSamePackage){
                    boolean isInstalled = PackageUtil.isHasPackage(GameApp.mContext, packageName);
                    //再检测应用是否安装。可能用户在安装之后又马上将应用卸载。导致客户端发放奖励，造成问题
                    if(!isInstalled){
                        return;
                    }

                    //安装成功，提示领取奖励
                    if(sceneType == 1 || sceneType == 2){
                        if(rewardCounts >= 1){//如果奖励数量小于1，不提示
                            ToastUtil.toastSucced(context, sceneType, rewardCounts);
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }
    }
}
