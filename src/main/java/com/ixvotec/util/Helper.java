/*
 * Static helpers that the game's native layer and Java code call for Android tasks: computing
 * trigger times, the feedback mail, opening store and web links, device-level values and thread
 * hops. UI work resolves the current activity through Cocos2dxActivity.getContext(), while other
 * helpers use GameApp.mContext. initHandleAndGLSurfaceView must run first, because runOnMainThread
 * and runOnGLThread drop their runnable while the shared handler or surface view is still null.
 * Feedback flows from showFeedBackDialog to onSendGmail, which builds the body, and then to
 * sendEmail, which tries feedbackByGmail with each compose target until one reports a launch.
 */
package com.ixvotec.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;

import com.ixvotec.share.ShareCommons;
import com.ixvotec.tile2.GameApp;
import com.ixvotec.tiles2.R;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Helper {
    /**
     * Bound to the main looper; it is created once and kept across later
     * initHandleAndGLSurfaceView calls.
     */
    protected static Handler     sMainThreadHandler;
    /**
     * Its queueEvent runs work on the render thread; each initHandleAndGLSurfaceView call replaces
     * it.
     */
    protected static GLSurfaceView sGLSurfaceView;

    public static final String GOOGLE_PLAY_STR = "https://play.google.com/store/apps/details?id=";
    public static final String SHARE_CD_BG_NAME = "share_CD_bg.jpg";
    public static final int AB_TEST_TYPE_A = 0;
    public static final int AB_TEST_TYPE_B = 1;

    public static final String WECHAT_PKG_NAME = "com.tencent.mm";
    public static final String MESSENGER_PKG_NAME = "com.facebook.orca";
    public static final String FACEBOOK_PKG_NAME = "com.facebook.katana";
    public static final String WEIBO_PKG_NAME = "com.sina.weibo";
    public static final String TWITTER_PKG_NAME = "com.twitter.android";

    /**
     * Returns the next local time at hour hrs, keeping the current minute and second. If the
     * current hour is hrs, the current time is returned. An earlier hour gives hrs on the same
     * day, e.g. 08:15:30 with hrs 9 gives 09:15:30. A later hour adds (24 - hour + hrs) whole
     * hours, e.g. 20:15:30 with hrs 9 adds 13 hours, giving 09:15:30 the next day.
     */
    public static long getTriggerAtMillis(long curTimeMillis, int hrs) {
        Time time = new Time();
        time.set(curTimeMillis);
        int year = time.year;
        int month = time.month;
        int day = time.monthDay;
        int minute = time.minute;
        int hour = time.hour;
        int sec = time.second;
        long triggerAtMillis;
        if (hour == hrs) {
            triggerAtMillis = curTimeMillis;
        } else if (hour < hrs){
            Time time1 = new Time();
            time1.set(sec, minute, hrs, day, month, year);
            triggerAtMillis = time1.toMillis(true);
        } else {
            Time time1 = new Time();
            time1.set(curTimeMillis + (24 - hour + hrs) * 60 * 60 * 1000);
            triggerAtMillis = time1.toMillis(true);
        }
        return triggerAtMillis;
    }

    /**
     * Result share scenes 2 and 3 always report level 0; every other scene asks the native layer.
     */
    public static int getScoreLevel() {
        if (ShareCommons.sResultShareScene == 2
                || ShareCommons.sResultShareScene == 3) {
            return 0;
        }
        return NativeUtil.getScoreLevel();
    }

    /**
     * Falls back to level 1 when the native string is null or not an integer, because parseInt
     * throws and the catch takes over.
     */
    public static int getHallLevel() {
        int hallLevel;
        try {
            hallLevel = Integer.parseInt(NativeUtil.getHallLevel());
        } catch (Exception e) {
            e.printStackTrace();
            hallLevel = 1;
        }
        return hallLevel;
    }

    /**
     * For each signing certificate of this package, logs the Base64 SHA-1 digest of its bytes at
     * debug level. Lookup and algorithm failures are swallowed, so in those cases nothing is
     * logged.
     */
    public static void printKeyHash() {
        try {
            PackageInfo info = GameApp.mContext.getPackageManager().getPackageInfo(
                    GameApp.mContext.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    public static void initHandleAndGLSurfaceView(GLSurfaceView surfaceView) {
        if (sMainThreadHandler == null) {
            sMainThreadHandler = new Handler(Looper.getMainLooper());
        }
        sGLSurfaceView = surfaceView;
    }

    /**
     * Builds the dialog on the UI thread, so it can be called from the GL or native thread. The
     * positive button carries the "no" label and only dismisses. The negative button carries "yes"
     * and goes on to onSendGmail. A touch outside the dialog does not cancel it.
     */
    public static void showFeedBackDialog() {
        final Activity activity = (Activity) Cocos2dxActivity.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.feedback_dialog_title);
                builder.setMessage(R.string.feedback_dialog_ask);
                builder.setPositiveButton(R.string.dialog_btn_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(R.string.dialog_btn_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onSendGmail();
                            }
                        });

                AlertDialog dlg = builder.create();
                dlg.setCanceledOnTouchOutside(false);
                dlg.show();
            }
        });
    }

    /**
     * The address and a fixed prefix come from resources, and the subject and closing text come
     * from the native language table. Device and app identifiers are appended one per line,
     * followed by blank lines and the localized text. The mail is sent with request code 2000.
     */
    public static void onSendGmail() {
        final Activity activity = (Activity) Cocos2dxActivity.getContext();
        String emailAddr = activity.getResources().getString(R.string.email_address);

        String title = NativeUtil.getLanguageTextByKey("title_feedback");
        String text = NativeUtil.getLanguageTextByKey("text_feedback");
        String exInfo = activity.getResources().getString(R.string.email_content_ex_info);
        String textModel = NativeUtil.getModel();
        String textAnd = NativeUtil.getOSVersion();
        String textVerCode = NativeUtil.getVersionCode();
        String androidID = NativeUtil.getAndroidId();
        String uuID = NativeUtil.getUUID();
        String netUUID = NativeUtil.getNetUUid();

        exInfo += "\n" + "Model:" + textModel;
        exInfo += "\n" + "Android Ver:" + textAnd;
        exInfo += "\n" + "Game Ver:" + textVerCode;
        exInfo += "\n" + "A_ID:" +  androidID;
        exInfo += "\n" + "X_ID:" +  uuID;
        exInfo += "\n" + "Service_ID:" + netUUID;
        exInfo += "\n\n\n";

        exInfo += text + "\n\n";

        Helper.sendEmail(emailAddr, title, exInfo, 2000);
    }

    /**
     * send email
     * @param title
     * @param content
     */
    public static void sendEmail(String emailAddr, String title, String content, int requestCode) {
        // Tries the two compose activity class names in order, then a chooser over any mail app.
        // Each step runs only if the previous one reported no launch, and an exception ends the
        // chain and is only printed.
        try {
            if (!feedbackByGmail("com.google.android.gm.ComposeActivityGmail",
                    emailAddr, title, content, requestCode)) {
                if (!feedbackByGmail("com.android.mail.compose.ComposeActivityGmail",
                        emailAddr, title, content, requestCode)) {
                    feedbackByGmail("", emailAddr, title, content, requestCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * feed back by gmail
     * @param className the component's class name used to feed back
     * @param title
     * @param content
     * @return true if can send email by the className
     */
    public static boolean feedbackByGmail(String className,
                                           String emailAddr,
                                           String title,
                                           String content,
                                           int requestCode) {
        // Ends up holding whatever Commons.startActivityForResult reports for the launch;
        // sendEmail reads that as success.
        boolean sentEmail = false;
        Activity activity = (Activity) Cocos2dxActivity.getContext();

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // A non-empty class name pins the intent to that activity inside the mail package; an
        // empty one leaves the intent implicit.
        if (!TextUtils.isEmpty(className)) {
            ComponentName cn = new ComponentName("com.google.android.gm",
                    className);
            intent.setComponent(cn);
        }
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddr});
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);

        if (!TextUtils.isEmpty(className)) {
            sentEmail = Commons.startActivityForResult(activity, intent,
                    requestCode);
        } else {
            // The message/rfc822 type narrows the chooser to apps that handle email. The chooser
            // title comes from the native language table.
            intent.setType("message/rfc822");
            sentEmail = Commons.startActivityForResult
                    (
                            activity,
                            Intent.createChooser(intent,
                                    NativeUtil
                                            .getLanguageTextByKey("send_email")),
                            requestCode);
        }
        return sentEmail;
    }

    /**
     * Store links open in the store app when it is installed and otherwise fall back to the web
     * listing. Any other URL opens with ACTION_VIEW, and its failures are ignored.
     */
    public static void openUrl(String strUrl) {
        String urlLowercase = strUrl.toLowerCase();
        Context context = Cocos2dxActivity.getContext();
        // open google play with the id of the application
        if (urlLowercase.contains("details?id=")) {
            // Adding 11, the length of "details?id=", lands on the id's first character. The index
            // comes from the lowercased copy but the substring from the original, so the id keeps
            // its case. Everything after the id is kept too, e.g. "...details?id=com.a.b&hl=en"
            // yields "com.a.b&hl=en".
            int start = urlLowercase.indexOf("details?id=") + 11;
            String appId = strUrl.substring(start, strUrl.length());
            try {
                Intent intent = context.getPackageManager()
                        .getLaunchIntentForPackage("com.android.vending");

                // A null launch intent means the store app is absent; throwing here sends that
                // case to the web fallback below.
                if (intent == null) {
                    throw new ActivityNotFoundException();
                }

                intent.setComponent(new ComponentName("com.android.vending",
                        "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
                intent.setData(Uri.parse("market://details?id=" + appId));
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://play.google.com/store/apps/details?id=" + appId)));
            }
        } else {
            try {
                Uri uri = Uri.parse(strUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            } catch (Exception e) {

            }
        }
    }

    public static void openMainPage(String mainPageUrl) {
        try {
            PackageInfo pinfo = GameApp.mContext.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            if (pinfo.versionCode >= 3002850) {
                Uri uri = Uri.parse("fb://facewebmodal/f?href=" + mainPageUrl);
                Commons.startActivity(GameApp.mContext, new Intent(Intent.ACTION_VIEW, uri));
            } else {
                Commons.startActivity(GameApp.mContext, new Intent(Intent.ACTION_VIEW, Uri.parse(mainPageUrl)));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Commons.startActivity(GameApp.mContext, new Intent(Intent.ACTION_VIEW, Uri.parse(mainPageUrl)));
        }
    }

    public static void runOnGLThread(Runnable runnable) {
        if (sGLSurfaceView != null) {
            sGLSurfaceView.queueEvent(runnable);
        }
    }

    public static void runOnMainThread(Runnable runnable, long delayMS) {
        if (null == sMainThreadHandler) {
            return;
        }

        sMainThreadHandler.postDelayed(runnable, delayMS);
    }

    /**
     * Returns the absolute path of the share background image in the app's private files
     * directory, or null when that file does not exist.
     */
    public static String getCDbgImagePath() {
        File f = GameApp.mContext.getFileStreamPath(SHARE_CD_BG_NAME);
        String strPath = null;
        if (f.exists()) {
            strPath = f.getAbsolutePath();
        }
        return strPath;
    }

    /**
     * A missing file leaves the stored hash untouched.
     */
    public static void saveFileMD5(File file) {
        if(!file.exists()) {
            return;
        }
        // save md5
        final String md5 = MD5Util.fileToMD5(file.getAbsolutePath());

        SharePreferenceHelper.setString("key_share_bg_file_md5", md5);
    }

    /**
     * Whether the week-race id is one of the comma-joined ids under
     * key_get_week_race_diamond_ids; "1" is not found in ",11".
     */
    public static boolean isHaveGotWeekRaceDiamond(String id) {
        String ids = SharePreferenceHelper.getString("key_get_week_race_diamond_ids", "");
        return Arrays.asList(ids.split(",")).contains(id);
    }

    /**
     * Splits devices into two fixed groups. The CRC32 of the Android ID's bytes is non-negative,
     * so mod 2 gives 0 (A) or 1 (B), and the same ID always lands in the same group. A null or
     * empty ID always yields A.
     */
    public static int getABTestType() {
        String androidID = Commons.getAndroidID(GameApp.mContext);
        if (TextUtils.isEmpty(androidID)) {
            return AB_TEST_TYPE_A;
        }

        CRC32 crc32 = new CRC32();
        crc32.update(androidID.getBytes());
        int value = (int)(crc32.getValue() % 2);

        return value;
    }
}
