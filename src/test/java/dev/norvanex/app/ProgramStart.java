/*
 * Runs the app's start as the manifest defines it and prints what resulted; the only assertion is
 * that the activity built is the launcher activity that was resolved. Local platform and analytics
 * servers start once for the class, and a static field plus system properties point the app's
 * service, error log, crash log, analytics and geo-IP requests at them. The test resolves the
 * launcher activity, builds it through resume and drains the main looper. It then prints the
 * content view tree, the latest dialog, registered receivers, started services and started
 * activities.
 */
package dev.norvanex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.alvolor.sharedlibs.service.Service;

import localserver.AnalyticsServer;
import localserver.PlatformServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's start under Robolectric (README: "Start the program"): the application from the
 * manifest is created, the activity of the manifest's launcher intent is started and resumed, and
 * what it shows and what it set going is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramStart {
    private static final PlatformServer platform = new PlatformServer();
    private static final AnalyticsServer analytics = new AnalyticsServer();

    /** The local servers the start talks to, and the settings that point the app at them. */
    @BeforeClass
    public static void startServers() throws Exception {
        // These are set in @BeforeClass, before Robolectric creates the application for the test,
        // so the app's start already sees these addresses.
        String platformBase = platform.start();
        Service.baseUrl = platformBase;
        System.setProperty("kaErrorLog.url", platformBase + "platform/submitErrorLog.php");
        System.setProperty("kaCrashLogger.url", platformBase + "platform/submitCrashLog.php");
        String analyticsBase = analytics.start();
        System.setProperty("phoenix.baseUrl", analyticsBase);
        System.setProperty("geoip.baseUrl", analyticsBase);
        System.out.println("local servers: platform " + platformBase + ", analytics " + analyticsBase);
    }

    @AfterClass
    public static void stopServers() {
        // Both servers stay up for every test in the class and are stopped only here.
        platform.stop();
        analytics.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolving the launcher intent gives the activity class declared in the manifest, and the
        // class is then loaded by reflection from that name.
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        String activityClass = info.activityInfo.name;
        System.out.println("launcher intent: " + launch.getComponent().flattenToShortString());

        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(activityClass);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Runs the work the activity posted to the main looper during setup, so asynchronous
        // receivers, services and dialogs show up in the printout.
        ShadowLooper.idleMainLooper();

        // Here "resumed" means the activity has a window and is not finishing.
        System.out.println("activity: " + activity.getClass().getName()
                + " resumed=" + (activity.getWindow() != null && !activity.isFinishing()));
        System.out.println("shows: " + describe(activity.getWindow().getDecorView().findViewById(android.R.id.content)));
        // getLatestDialog is null when no dialog was shown, so the dialog line is printed only
        // when one exists.
        if (ShadowDialog.getLatestDialog() != null) {
            System.out.println("dialog: " + ShadowDialog.getLatestDialog());
        }
        ShadowApplication shadowApp = shadowOf(app);
        for (ShadowApplication.Wrapper receiver : shadowApp.getRegisteredReceivers()) {
            // Only the first action of each receiver's filter is printed; a filter with no actions
            // prints just the receiver's class.
            System.out.println("receiver registered: " + receiver.getBroadcastReceiver().getClass().getName()
                    + (receiver.getIntentFilter().countActions() > 0 ? " " + receiver.getIntentFilter().getAction(0) : ""));
        }
        Intent service;
        // Each call removes one recorded start, so these loops print every start once and end on
        // null.
        while ((service = shadowApp.getNextStartedService()) != null) {
            System.out.println("service started: " + service);
        }
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + started);
        }
        assertTrue(activity.getClass().getName().equals(activityClass));
    }

    /**
     * Describes a plain view by its simple class name and a ViewGroup as name[children], recursing
     * into the children; a FrameLayout holding a TextView and a Button prints
     * "FrameLayout[TextView, Button]".
     */
    private static String describe(View view) {
        if (!(view instanceof ViewGroup)) return view.getClass().getSimpleName();
        StringBuilder sb = new StringBuilder(view.getClass().getSimpleName()).append('[');
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            sb.append(i == 0 ? "" : ", ").append(describe(group.getChildAt(i)));
        }
        return sb.append(']').toString();
    }
}
