/*
 * Checks that InstallMonitorServiceReceiver shows a reward toast only for a newly added package
 * that matches a stored card awaiting install, quoting that card's reward count. The install
 * helper registers the package, sends an explicit package-added broadcast and idles the main
 * looper, so the receiver's posted work has run before the assertions.
 */
package com.ixvotec.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.ixvotec.tiles2.R;
import com.ixvotec.util.preferences.AppRecommendPreferencesUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallMonitorServiceReceiverTest {
    private void install(Application app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName))
                .setClass(app, InstallMonitorServiceReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installingARecommendedAppShowsItsReward() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The cards awaiting install, as AppCardHelper stores them.
        AppRecommendPreferencesUtils.putString("card_install:", new JSONArray()
                .put(new JSONObject().put("pkg", "com.example.other").put("scene_type", 2).put("reward_counts", 9))
                .put(new JSONObject().put("pkg", "com.example.game").put("scene_type", 1).put("reward_counts", 5))
                .toString());

        install(app, "com.example.unrelated");
        // A package that matches no card must produce no toast at all.
        assertNull(ShadowToast.getLatestToast());

        install(app, "com.example.game");
        TextView bottom = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_bottomtextview);
        // The expected text is the formatted string with anything between angle brackets stripped,
        // because the TextView is compared as plain text.
        assertEquals(app.getString(R.string.toast_get, 5, app.getString(R.string.diamonds)).replaceAll("<[^>]*>", ""),
                bottom.getText().toString());
    }
}
