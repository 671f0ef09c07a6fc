/*
 * Checks the storage-permission flow for saving a photo. The first request opens an explanation
 * screen, and that screen's continue button asks the system for write access. A second request
 * after that shows the library's alert dialog instead of the explanation.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.alvolor.helpchatter.permission.PermissionDescriptionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest extends HelpChatTestBase {

    @Test
    public void storagePermissionIsExplainedAndAskedOnceThenLeftToTheSettings() {
        PermissionHelper.checkAndRequest(host, HcEnum.PermissionType.SAVE_PHOTO, 30);
        // The explanation is started for a result on host, so it is read from the host's shadow
        // and not the application's.
        Intent explain = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(PermissionDescriptionActivity.class.getName(), explain.getComponent().getClassName());

        // The screen is built from the captured intent, so it gets the same extras the helper put
        // in.
        PermissionDescriptionActivity screen = Robolectric.buildActivity(PermissionDescriptionActivity.class, explain).setup().get();
        screen.findViewById(R.id.button_continue).performClick();
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // Robolectric still reports the permission as not granted, and this second call is
        // expected to end in the dialog.
        PermissionHelper.checkAndRequest(host, HcEnum.PermissionType.SAVE_PHOTO, 30);
        assertTrue(ShadowDialog.getLatestDialog() instanceof HelpAlertDialog);
    }
}
