/*
 * Robolectric test of the web page bridge. A local WebServer serves the bridge page, and the game
 * activity starts WebViewActivity for it. The recorded intent is built into the activity by hand.
 * The test then calls the JavaScript interface registered as "android" directly, as the page's
 * script would. The NativeUtil shadow supplies fixed money values and records the engine calls
 * those commands reach. Broadcasts are checked for an explicit package, and the back key and close
 * command are checked on the activity.
 */
package com.ixvotec.webview.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.ixvotec.util.NativeUtil;
import com.ixvotec.webview.interfaces.WebJsInterface;

import dev.norvanex.app.AppActivity;
import localserver.WebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.Engine.class)
public class WebViewActivityTest {

    /** The old engine: money counts, and the calls the web process's commands reach. */
    @Implements(NativeUtil.class)
    public static class Engine {
        /**
         * Copy-on-write, so commands delivered from other threads can add entries while the test
         * reads the list safely.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        /**
         * Fixed coin, HP and diamond counts, so the queryMoney JSON can be compared exactly.
         */
        @Implementation protected static int getCurCoin(boolean response) { return 120; }
        @Implementation protected static int getCurHP(boolean response) { return 5; }
        @Implementation protected static int getDiamond(boolean response) { return 30; }
        @Implementation protected static String getLanguageTextByKey(String key) { return "text:" + key; }
        @Implementation protected static boolean touchGhost() { calls.add("touchGhost"); return true; }
        @Implementation protected static void startGetUnLockState(String ids) { calls.add("unlockState " + ids); }
    }

    @Test
    public void pageCallsTheBridgeAndGetsAnswers() throws Exception {
        WebServer server = new WebServer();
        String url = server.start() + "h5/bridge.html";
        try {
            AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
            WebViewActivity.StartWebViewActivity(game, url, 0);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
            WebView webView = web.getLayout().getWebView();
            ShadowWebView page = shadowOf(webView);
            // The activity must load exactly the URL passed to StartWebViewActivity.
            assertEquals(url, page.getLastLoadedUrl());

            // The page's script, as WebServer.BRIDGE_PAGE makes its calls.
            WebJsInterface android = (WebJsInterface) page.getJavascriptInterface("android");
            // The counts come back as keys m, l and d for coin, HP and diamonds: 120, 5 and 30.
            assertEquals("{\"m\":120,\"l\":5,\"d\":30}", android.queryMoney());
            // Registers the page function name that the back key will call later.
            android.registerReturnKeyCallback("onBack");
            android.gotoPage(1, "");
            android.isSongUnlock("[12]", "onLockState");
            // Some commands are posted to the main looper and only reach the engine once it is
            // idled.
            shadowOf(Looper.getMainLooper()).idle();
            // The unlock query is expected before touchGhost, so the page jump's engine call runs
            // later than the query, even though it was made first.
            assertEquals(List.of("unlockState [12]", "touchGhost"), Engine.calls);
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                assertEquals(game.getPackageName(), sent.getPackage()); // else Android 8+ drops it
            }

            web.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            // Back press runs the registered callback by evaluating its name followed by "()".
            assertEquals("onBack()", page.getLastEvaluatedJavascript());
            android.closeWebView();
            // closeWebView must finish the activity itself.
            assertTrue(web.isFinishing());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
