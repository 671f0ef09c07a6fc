/*
 * Shows an explanation screen for one permission kind, held in the static permissionType, and asks
 * the system for that permission when the user continues. onCreate registers the activity with
 * HelpchatterService, inflates the layout and fills in icons, title, description and buttons; only
 * SAVE_PHOTO has content. The continue button hands off to PermissionHelper, and the system's
 * answer comes back through onRequestPermissionsResult. On a grant, that method returns RESULT_OK
 * with the type as an extra and finishes the activity.
 */
package com.alvolor.helpchatter.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alvolor.helpchatter.HcEnum;
import com.alvolor.helpchatter.HelpchatterService;
import com.alvolor.helpchatter.PermissionHelper;
import com.alvolor.helpchatter.R;

import java.util.Objects;

// Activity for permission description
public class PermissionDescriptionActivity extends AppCompatActivity {



    /**
     * Static and read by every setup method during onCreate, so it must be assigned before the
     * activity starts. When it is null, requireNonNull in setupIcons throws a NullPointerException
     * first.
     */
    public static HcEnum.PermissionType permissionType;
    /**
     * 当前请求拒绝次数
     */
    public int denialCount = 0;

    private void onCancelClicked(View v) {
        // Behaves like the back key, and setResult is never called on this path, so the caller
        // gets the default cancelled result.
        onBackPressed();
    }

    private void onContinueClicked(View v) {
        // The system's answer arrives later in onRequestPermissionsResult below, not as a return
        // value here.
        PermissionHelper.requestStoragePermission(this, permissionType);
    }


    // Here we only support save photo now.
    public final void setupIcons() {
        ImageView iconSource = findViewById(R.id.icon_source);
        ImageView iconTarget = findViewById(R.id.icon_target);
        Objects.requireNonNull(permissionType);
        if (permissionType == HcEnum.PermissionType.SAVE_PHOTO) {
            iconSource.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_white_image));
            iconTarget.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_phone));
        }
    }



    public final void setupTitle() {
        TextView title = findViewById(R.id.permission_title);
        // Any type other than SAVE_PHOTO gets an empty title.
        switch (permissionType) {
            case SAVE_PHOTO:
                title.setText(HelpchatterService.getInstance().getString(R.string.hc_permission_description_save_photo_tile));
                break;
            default:
                title.setText("");
        }
    }

    public final void setupDescription() {
        ImageView description1Icon = findViewById(R.id.description_icon_1);
        ImageView description2Icon = findViewById(R.id.description_icon_2);
        TextView description1Text = findViewById(R.id.permission_description_1);
        TextView description2Text = findViewById(R.id.permission_description_2);
        Objects.requireNonNull(permissionType);
        if (permissionType == HcEnum.PermissionType.SAVE_PHOTO) {
            description1Text.setText(HelpchatterService.getInstance().getString(R.string.hc_permission_description_save_photo_1));
            description1Icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_save));
            // Saving photos needs only one description row, so the second icon and text are set to
            // GONE and take no layout space.
            description2Text.setVisibility(View.GONE);
            description2Icon.setVisibility(View.GONE);
        }
    }

    // buttons setup
    public final void setupButtons() {
        Button cancelButton = findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this::onCancelClicked);
        Button continueButton = findViewById(R.id.button_continue);
        continueButton.setOnClickListener(this::onContinueClicked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        HelpchatterService.getInstance().attachActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_description);

        // These methods find their views by id, so they must run after setContentView.
        setupIcons();
        setupTitle();
        setupDescription();
        setupButtons();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 113:
            {
                // Return result if the permission is granted
                Intent intent = new Intent();
                // An empty grantResults array also falls through to the denial branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    intent.putExtra("PermissionType", permissionType);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }else{
                    //拒绝权限后的交互逻辑。
                    int tipsId = denialCount % 2 == 0 ?
                            R.string.hc_permission_notification_message:
                            R.string.hc_permission_hint_permission_setting;
                    // Even counts show the notification message and odd counts show the settings
                    // hint. On the first denial the count is 0, so the notification message shows.
                    // On the second the count is 1, so the settings hint shows, the count reaches
                    // 2 and the app settings open. On a third denial the count is 2, so the
                    // notification message shows again and settings stay closed, because only
                    // exactly 2 opens them.
                    Toast.makeText(this,tipsId,
                            Toast.LENGTH_SHORT).show();
                    denialCount++;
                    if (denialCount == 2) {
                        PermissionHelper.openAppSettings();
                    }
                }

                break;
            }
            default:
                break;
        }

    }



}
