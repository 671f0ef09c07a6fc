/*
 * Carries the arguments of GifIconUtil.show onto the UI thread. There, run builds the icon with
 * showAt and then attaches an OpenWebClickListener that reads activity and clickUrl from this
 * task.
 */
package com.ixvotec.base.util;

import android.app.Activity;

final class ShowTask implements Runnable {
    final Activity activity;
    private final int x, y, width, height;
    private final String iconUrl;
    final String clickUrl;
    ShowTask(Activity activity, int x, int y, int width, int height, String iconUrl, String clickUrl) {
        this.activity = activity;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.iconUrl = iconUrl;
        this.clickUrl = clickUrl;
    }

    @Override
    public void run() {
        GifIconUtil.showAt(activity, x, y, width, height, iconUrl);
        // Must follow showAt, which replaces gifView with a new view.
        GifIconUtil.gifView.setOnClickListener(new OpenWebClickListener(this));
    }

}
