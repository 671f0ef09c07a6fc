/*
 * Maps a page id to an in-game action and runs it through GameApp's post queue; only id 1 does
 * anything, calling NativeUtil.touchGhost, and the url is passed along without being read.
 */
package com.ixvotec.webview.util;

import com.ixvotec.tile2.GameApp;
import com.ixvotec.util.NativeUtil;

public class GamePageJumpHelper {
    public static final int PAGE_CHASE_GHOST_ACTIVITY = 1; //追女鬼游戏界面

    static void dispatchPage(int pageId, String url) {
        jumpToPage(pageId, url);
    }

    private static void jumpToPage(int pageId, String url) {
        switch (pageId) {
            case PAGE_CHASE_GHOST_ACTIVITY:
                NativeUtil.touchGhost();
                break;
            // Unknown page ids fall through and do nothing.
            default:
                break;
        }
    }

    public static void gotoPage(final int pageId, final String url) {
        GameApp.getInstance().post(new Runnable() {
            @Override
            public void run() {
                dispatchPage(pageId, url);
            }
        });
    }
}
