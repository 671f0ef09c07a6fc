package com.ixvotec.share;

import android.content.Intent;

/**
 * Receives the result of an activity started for a share.
 */
public interface IActivityResult {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
