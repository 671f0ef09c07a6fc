/*
 * Shows a short custom toast near the bottom of the screen that announces a reward of coins or
 * diamonds, built from an inflated layout whose two text lines are drawn bold.
 */
package com.ixvotec.util;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvotec.tiles2.R;

public class ToastUtil {

    /**
     * 显示
     * @param type 1--显示diamond 其他--显示gold
     */
    public static void toastSucced(Context context,int type,int num){
        View layout = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.toast_getgoldsucced, null);
        TextView toast_top_txt = (TextView)layout.findViewById(R.id.toast_toptextview);
        TextView toast_bottom_txt = (TextView)layout.findViewById(R.id.toast_bottomtextview);
        toast_top_txt.setText(context.getResources().getString(R.string.installsuccess));
        toast_top_txt.getPaint().setFakeBoldText(true);
        toast_bottom_txt.getPaint().setFakeBoldText(true);

        String typeStr = context.getResources().getString(R.string.coins);
        // Only type 1 selects diamonds; any other value, including 0 or a negative number, falls
        // back to coins.
        if(type==1) typeStr = context.getResources().getString(R.string.diamonds);
        // The format is filled with num and the unit name, for example 50 and the coins string,
        // then parsed as HTML so any markup in the resource is rendered.
        String bStr = context.getResources().getString(R.string.toast_get, num, typeStr);
        toast_bottom_txt.setText(Html.fromHtml(bStr));

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM, 0, Commons.dp2px(60));
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

}
