/*
 * A contract for fetching user info, driven by the activity's start, stop and result callbacks. It
 * has a nested listener that receives sign-in success or failure as strings.
 */
package com.ixvotec.playGames;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public interface GetGpUserInfoInterface {

    interface GameHelperListener
    {
        public void onSignInFailed(String errorCode);
        public void onSignInSucceeded(String result);
    }
    void getUserInfo();

    void onActivityResult(int requestCode, int responseCode, Intent data);

    void onStart(FragmentActivity activity);

    void onStop();
}
