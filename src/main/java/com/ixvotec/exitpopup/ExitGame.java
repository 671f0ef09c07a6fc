/*
 * A process-wide singleton, created lazily through a holder class, that exposes a scene value and
 * an exit-popup entry point.
 */
package com.ixvotec.exitpopup;

import android.app.Activity;

public class ExitGame {
    private int mScence;

    public static ExitGame getInst(){
        return ExitGame.Holder.mInst;
    }

    private static class Holder{
        private static ExitGame mInst = new ExitGame();
    }

    public int getScence() {
        return mScence;
    }

    public void showExitGamePopup(Activity activity, int songsNum, String[] texts){

    }
}
