/*
 * Shows the shake screenshot popup as a fragment added over the activity's content view, with send
 * and cancel buttons. The screenshot and the shown flag are static, so a fragment recreated by the
 * manager finds the same bitmap in onCreateView. The tag lookup and the shown flag prevent a
 * second popup. onDetach resets the state and recycles the bitmap, except during configuration
 * changes or after send has handed it to ShakeHelper.cachedBitmap.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alvolor.helpchatter.shake.ShakeHelper;

public class ShakeScreenshotFragment extends Fragment {

    public static boolean shown;
    public static Bitmap pendingScreenshot;

    public View.OnClickListener cancelListener = this::onCancel;

    /**
     * Requires a non-null activity and bitmap and no popup already shown; otherwise nothing
     * happens.
     */
    public static void show(Activity activity, FragmentManager fragmentManager, Bitmap screenshotBmp) {
        if (!shown && activity != null && screenshotBmp != null) {
            Fragment existingFragment = fragmentManager.findFragmentByTag("hcShakeScreenshot");
            if (existingFragment == null) {
                // The fragment is created without arguments, so the bitmap goes through this
                // static field.
                pendingScreenshot = screenshotBmp;

                ShakeScreenshotFragment fragment = new ShakeScreenshotFragment();
                // commitAllowingStateLoss lets the add run even after the activity saved its
                // state, but then the fragment can be lost when the state is restored.
                fragmentManager.beginTransaction()
                    .add(android.R.id.content, fragment, "hcShakeScreenshot")
                    .commitAllowingStateLoss();
            }

            // mark as shown even if the fragment already exists
            shown = true;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment recreated by the manager also sets the flag, so show won't add another on
        // top.
        shown = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_helpchatter_shake_popup, container, false);

        // setup views
        View backgroundView = root.findViewById(R.id.view_background);
        View popupView = root.findViewById(R.id.view_shake_popup);
        ImageView imageView = root.findViewById(R.id.image_view_shake_popup);
        Button buttonSend = root.findViewById(R.id.button_send_image);
        Button buttonCancel = root.findViewById(R.id.button_cancel);

        // setup screenshot
        if (pendingScreenshot != null) {
            imageView.setImageBitmap(pendingScreenshot);
        }

        // setup buttons
        backgroundView.setOnClickListener(cancelListener);
        popupView.setOnClickListener(view -> {
            // prevents clicks going through the dialog
        });
        buttonSend.setOnClickListener(this::onSend);
        buttonCancel.setOnClickListener(cancelListener);

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // During a configuration change the state is kept so the recreated fragment can show the
        // same bitmap. If no activity is attached, nothing is reset.
        if (getActivity() != null && !getActivity().isChangingConfigurations()) {
            shown = false;

            // Skipped after onSend, because the bitmap now belongs to ShakeHelper.cachedBitmap.
            if (pendingScreenshot != null && pendingScreenshot != ShakeHelper.cachedBitmap) {
                pendingScreenshot.recycle();
                //noinspection AssignmentToStaticFieldFromInstanceMethod
                pendingScreenshot = null;
            }
        }
    }

    private void onSend(@SuppressWarnings("unused") View view) {
        // Must happen before dismiss, or onDetach would recycle the bitmap.
        ShakeHelper.cachedBitmap = pendingScreenshot;
        Helpchatter.openConversation();
        dismiss();
    }

    private void onCancel(@SuppressWarnings("unused") View view) {
        dismiss();
    }

    /**
     * Uses commit(), which throws IllegalStateException if called after the activity saved its
     * state.
     */
    public final void dismiss() {
        getParentFragmentManager()
            .beginTransaction()
            .remove(this)
            .commit();
    }

}
