/*
 * Receives the alarm broadcast armed by EnergyNotifyUtil and, only when its action matches, passes
 * the title and message extras to showEnergyNotification; a null extra becomes the app name or
 * empty text there.
 */
package com.ixvotec.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class EnergyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("cheng", "EnergyReceiver...onReceive");
        if (intent != null && TextUtils.equals(EnergyNotifyUtil.ENERGY_NOTIFY_ACTION, intent.getAction())) {

            Log.d("cheng", "EnergyReceiver...showEnergyNotification");
            EnergyNotifyUtil.showEnergyNotification(context,intent.getStringExtra(EnergyNotifyUtil.ENERGY_NOTIFY_TITLE),intent.getStringExtra(EnergyNotifyUtil.ENERGY_NOTIFY_DES));

        }
    }
}
