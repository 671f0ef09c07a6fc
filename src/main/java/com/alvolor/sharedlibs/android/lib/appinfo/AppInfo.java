/*
 * Supplies fixed app metadata through static members: comma-separated product ID lists grouped by
 * purchase kind, a literal package name, build version and version code, and values read at
 * runtime from a Context or from the activity held by Cocos2dxHelper. The product ID lists are
 * public, non-final statics, so any code can reassign them at runtime.
 */
package com.alvolor.sharedlibs.android.lib.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.ixvotec.util.Commons;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AppInfo {

    public static final String KaPublicKey = "YOUR_KA_PUBLIC_KEY";
    public static final String KaPrivateKey = "YOUR_KA_PRIVATE_KEY";

    /**
     * Each list is one string with entries joined by commas and no spaces, so readers must split
     * on commas to get individual product IDs.
     */
    public static String nonConsumableStr = "com.alvolor.pianotiles2gp.noads.p5,"
                                                +"com.alvolor.pianotiles2gp.preregreward,"
                                                +"com.alvolor.pianotiles2gp.starterpackcheap.p2,"
                                                +"com.alvolor.pianotiles2gp.starterpack.p10,"
                                                +"com.alvolor.pianotiles2gp.masterpacknoads.p30"; // Non-consumable in-app product IDs
    /**
     * Consumable product IDs, in the same comma-separated format as the list above.
     */
    public static String consumableStr = "com.alvolor.pianotiles2gp.h30,"
                                        +"com.alvolor.pianotiles2gp.h10,"
                                        +"com.alvolor.pianotiles2gp.h5,"
                                        +"com.alvolor.pianotiles2gp.h1,"
                                        +"com.alvolor.pianotiles2gp.masterpack.p30,"
                                        +"com.alvolor.pianotiles2gp.studentpack.p5,"
                                        +"com.alvolor.pianotiles2gp.advancepack.p10,"
                                        +"com.alvolor.pianotiles2gp.grandmasterpack.p50,"
                                        +"com.alvolor.pianotiles2gp.p2,"
                                        +"com.alvolor.pianotiles2gp.resurrection.h5,"
                                        +"com.alvolor.pianotiles2gp.resurrection.h3,"
                                        +"com.alvolor.pianotiles2gp.fragment.h2,"
                                        +"com.alvolor.pianotiles2gp.fragment.h1"
                                        ;
    public static String subscriptionStr = "com.alvolor.pianotiles2gp.vipweek.s7,"
                                         +"com.alvolor.pianotiles2gp.vipmonth.s10,"
                                         +"com.alvolor.pianotiles2gp.vipyear.s36"; // subscription in-app product IDs

    public static String playPassStr = "com.alvolor.pianotiles2gp.playpass,";


    /**
     * Always returns false, whatever the build's debuggable flag is; isTestMode is the check that
     * actually reads the application flags.
     */
    public static boolean debuggable() {
        return false;
    }

    /**
     * Needs the manifest label to be a string resource: labelRes is 0 for a literal label, and
     * getString(0) throws Resources.NotFoundException.
     */
    public static String getApplicationName(Context context)
    {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return context.getString(stringId);
    }

    public static boolean isTestMode(Context context)
    {
        ApplicationInfo appInfo = context.getApplicationInfo();
        // True only when the FLAG_TEST_ONLY bit, which is set by android:testOnly, is present in
        // the flags.
        return 0 != (appInfo.flags & ApplicationInfo.FLAG_TEST_ONLY);
    }

    public static String getPackageName() {
        // Returned as a literal rather than read from a Context, so callers need none.
        return "com.alvolor.pianotiles2gp";
    }

    /**
     * Passes the activity currently held by Cocos2dxHelper to Commons.getUUID, so no Context is
     * needed from the caller.
     */
    public static String getUUID() { return Commons.getUUID(Cocos2dxHelper.getActivity());}

    public static String getBuildVersion(){
        // The version name and the version code below are literals, not read from PackageManager,
        // so they change only when edited here.
        String buildVersion = "1.7.13";
        return buildVersion;
    }

    public static int getVersionCode(){
        return 302;
    }

}
