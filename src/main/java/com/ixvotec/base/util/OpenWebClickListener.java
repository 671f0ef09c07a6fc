/*
 * Opens a WebViewActivity from the task's activity, showing the task's clickUrl, when the icon it
 * is attached to is tapped.
 */
package com.ixvotec.base.util;

import android.view.View;

import com.ixvotec.base.util.webview.ui.WebViewActivity;

class OpenWebClickListener implements View.OnClickListener {
    private final ShowTask task;
    OpenWebClickListener(ShowTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        WebViewActivity.StartWebViewActivity(task.activity, task.clickUrl, 0);
    }
}
