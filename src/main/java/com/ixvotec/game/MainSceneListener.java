/*
 * Reacts to a game scene change only while the main page is showing: it calls showGiftSuccess,
 * then posts addCardAward through GameApp so it runs later rather than inside this callback.
 */
package com.ixvotec.game;

import com.ixvotec.appRecom.AppCardHelper;
import com.ixvotec.tile2.GameApp;

public class MainSceneListener implements GameSceneHolder.GameSceneListener {

    @Override
    public void onGameSceneChanged(GameSceneHolder.GameScene gameScene) {
        if (!GameSceneHolder.getInstance().isMainPageShow())
            return;
        showGiftSuccess();
        GameApp.getInstance().post(new Runnable() {
            @Override
            public void run() {
                AppCardHelper.getInstance().addCardAward();
            }
        });
    }

    public void showGiftSuccess(){

    }
}
