/*
 * Gives native code access to Play Store actions: checking whether a package is installed, opening
 * this app's store listing, and running the in-app review flow with its result reported back
 * through a native method. Every entry point reads the activity from a weak reference set by
 * setActivity. Until that is set, or once the activity has been collected, each entry point
 * returns false or does nothing. In that case doInAppReview never calls the native callback. The
 * review result uses true to mean failure.
 */
package com.alvolor.shared.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.alvolor.shared.core.KaSystemInfo;

import java.lang.ref.WeakReference;

public class KaNativePlatform
{
    /**
     * The weak reference keeps this static field from holding the activity alive. It starts empty,
     * so the methods do nothing until setActivity is called.
     */
    private static WeakReference activityRef = new WeakReference<Activity>(null);

    public static boolean checkPackageExist(String pkgName)
    {
        try {
            Activity activity = (Activity)activityRef.get();
            if (activity == null) {
                return false;
            }
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // reaching the next line means the package exists.
            activity.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {}

        return false;
    }

    public static void doRateMe()
    {
        Activity activity = (Activity)activityRef.get();
        if (activity == null) {
            return;
        }

        try {
            // The market scheme opens the Play Store app. If nothing handles it, the catch opens
            // the same listing as a web page.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + KaSystemInfo.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + KaSystemInfo.getPackageName())));
        }
    }

    public static void doInAppReview()
    {
        Activity activity = (Activity) activityRef.get();
        if (activity == null) {
            return;
        }

        ReviewManager manager = ReviewManagerFactory.create(activity);
        // The request runs asynchronously, and its outcome arrives in the listener below.
        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();

                // The time is taken just before launch to measure how long the review flow stayed
                // open.
                long startTime = System.currentTimeMillis();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    long endTime = System.currentTimeMillis();
                    long differenceInMs = endTime - startTime;

                    if (task2.isSuccessful()) {
                        // A flow that completes almost at once is reported as failed
                        if (differenceInMs < 100) {
                            nativeOnInAppReviewResult(true);
                            return;
                        }

                        nativeOnInAppReviewResult(false);
                    } else {
                        // The review flow failed
                        nativeOnInAppReviewResult(true);
                    }
                });
            } else {
                // fail-safe.
                nativeOnInAppReviewResult(true);
            }
        });
    }

    /**
     * isFailed is true when the review could not be requested, failed, or closed within 100 ms,
     * and false otherwise.
     */
    public static native void nativeOnInAppReviewResult(boolean isFailed);

    public static void setActivity(Activity activity)
    {
        // Each call replaces the reference, and passing null clears it.
        activityRef = new WeakReference<Activity>(activity);
    }
}
