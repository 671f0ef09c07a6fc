/*
 * Hosts a promotion card in a window that spans the screen width and wraps its content height. The
 * card arrives as a JSON string in the TYPE_NAME extra. The activity finishes at once when that
 * string is empty or does not parse. Otherwise it builds an AppCard, reports the card as shown
 * through NativeUtil, and sets a GameProblemLayout as its content, which handles the buttons, Back
 * and Home and finishes this activity.
 */
package com.ixvotec.tile2.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.ixvotec.appRecom.AppCard;
import com.ixvotec.util.NativeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GameProblemActivity extends Activity{
    private int type;
    private String typeName;
    private AppCard card;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the extra is absent; the layout receives the value unchanged.
        type = getIntent().getIntExtra(GameProblemLayout.TYPE, 0);
        typeName =  getIntent().getStringExtra(GameProblemLayout.TYPE_NAME);
        if(TextUtils.isEmpty(typeName)){
            finish();
            return;
        }
        JSONObject cardJson = null;
        try {
            cardJson = new JSONObject(typeName);
        } catch (JSONException e) {
            finish();
            return;
        }
        card = new AppCard(cardJson);
        NativeUtil.setCardShow(card.card_id);
        GameProblemLayout layout = new GameProblemLayout(this,type,card);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(layout,lp);
        getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("finish2", "GameProblemActivity");
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode,event);
    }
}
