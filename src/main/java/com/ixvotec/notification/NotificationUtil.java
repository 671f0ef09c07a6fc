/*
 * Builds and posts Android notifications that open AppActivity, carrying an action code and JSON
 * data as intent extras. checkAndShowNotification first cancels a stale message notification. It
 * then parses a server JSON payload and passes it through a chain of gates before showNotification
 * posts it: already-shown version, time window, rank-list unlock, related-message validity and
 * new-player exclusion. showNotification records the shown version in shared preferences. For
 * message actions it also stores "notificationId_msgId" under KEY_NOTIFICATION_MESSAGE, which the
 * next check reads to cancel that notification once the message may no longer be shown.
 */
package com.ixvotec.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixvotec.tile2.GameApp;
import dev.norvanex.app.AppActivity;
import com.ixvotec.tiles2.R;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.util.SharePreferenceHelper;
import com.ixvotec.util.preferences.CocosSharedPreferenceHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUtil {
    /**
     * Keys used both as intent extras and as fields read from the server JSON; notify_action and
     * notify_data are read from the payload and written back onto the intent under the same names,
     * so renaming them changes both sides.
     */
    public static final String BUNDLE_KEY_NOTIFICATION = "notification";
    public static final String BUNDLE_KEY_NOTIFICATION_VERSION = "notification_version";
    public static final String BUNDLE_KEY_NOTIFY_ACTION = "notify_action";
    public static final String BUNDLE_KEY_NOTIFY_DATA = "notify_data";
    public static final String BUNDLE_KEY_NOTIFY_CLOUD_ID = "notify_cloud_id";
    public static final String BUNDLE_KEY_NOTIFY_IMG_STYLE = "notify_img_style";
    public static final String BUNDLE_KEY_NOTIFY_TEXT_ID = "notify_text_id";
    public static final String BUNDLE_KEY_WEEK_RACE = "week_race";
    public static final String BUNDLE_KEY_SORRY_NOTIFICATION = "notification_sorry";
    /**
     * Preferences key for a single slot holding "notificationId_msgId", for example "5001_42".
     */
    public static final String KEY_NOTIFICATION_MESSAGE = "notification_message_relate";

    public static final String NOTIFI_JSON_KEY_WEB_URL = "web_url";
    public static final String NOTIFI_JSON_KEY_MUSIC_MID = "music_mid";

    /**
     * Action codes compared against the payload's notify_action; only 1 (message) and 7 (rank
     * list) get extra checks here, and 0 means no action, so it is never put on the intent.
     */
    public static final int NOTIFY_ACTION_MESSAGE = 1;
    ////跳转到网页
    public static final int NOTIFY_ACTION_JUMP_WEB = 2;
    ////跳转到主界面
    public static final int NOTIFY_ACTION_JUMP_HOME = 3;
    ////跳转到歌单界面
    public static final int NOTIFY_ACTION_JUMP_MUSIC_LIST = 4;
    public static final int NOTIFY_ACTION_JUMP_HALL = 5;
    ////跳转到设置界面
    public static final int NOTIFY_ACTION_JUMP_SETTING = 6;
    ////跳转到排行榜
    public static final int NOTIFY_ACTION_JUMP_RANK_LIST = 7;
    ////弹出补充体力对话框
    public static final int NOTIFY_ACTION_OPEN_LIFE_DIALOG = 8;
    ////弹出金币对话框
    public static final int NOTIFY_ACTION_OPEN_COIN_DIALOG = 9;
    ////弹出钻石对话框
    public static final int NOTIFY_ACTION_OPEN_DIAMOND_DIALOG = 10;
    ////跳转到圣诞地图
    public static final int NOTIFY_ACTION_OPEN_XMAS_MAP = 11;
    ////跳转到活动地图
    public static final int NOTIFY_ACTION_OPEN_ACTIVITY_MAP = 12;
    ////跳转到游戏大厅
    public static final int NOTIFY_ACTION_JUMP_GAME_HALL = 13;
    public static final int NOTIFY_ACTION_PUZZLE_GAME = 14;
    ////跳转到幸运兑换
    public static final int NOTIFY_ACTION_LUCKY_BAG_ACTIVITY = 15;
    ////跳转到我的收藏
    public static final int NOTIFY_ACTION_JUMP_FAV = 16;
    ////跳转到CD唱片
    public static final int NOTIFY_ACTION_GOTO_CD_COLLECTION = 17;
    ////唱片促销
    public static final int NOTIFY_ACTION_SALE_ALBUM = 18;
    ////圣诞装饰品
    public static final int NOTTFY_ACTION_XMAS_DECORATION = 19;
    ////跳转到新年活动
    public static final int NOTIFY_ACTION_NEW_YEAR_ACTIVITY = 27;

    /**
     * Used only during static initialization to hand out consecutive IDs: the four constants below
     * get 5001, 5002, 5003 and 5004 in declaration order, so inserting a constant between them
     * shifts every later ID.
     */
    private static int lastNotificationId = 5000;
    public static final int NOTIFICATION_ID_REMIND_MESSAGE = ++lastNotificationId;
    public static final int NOTIFICATION_ID_SORRY_MESSAGE = ++lastNotificationId;
    public static final int NOTIFICATION_ID_FB_PUSH_MESSAGE = ++lastNotificationId;
    public static final int NOTIFICATION_ID_GET_WEEK_RACE_DIAMOND_MESSAGE = ++lastNotificationId;
    /**
     * Returns false only when now is before starttime or after endtime; a missing, null or
     * unparseable bound stays 0, which the checks below treat as no bound, so an empty payload
     * always passes.
     */
    private static boolean isWithinShowTime(JSONObject notificationJson) {
        boolean utc = false;
        if (notificationJson.has("utc") && !notificationJson.isNull("utc")) {
            try {
                utc = notificationJson.getBoolean("utc");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Times are expected as "yyyy-MM-dd/HH:mm:ss"; without utc=true they are parsed in the
        // device's default time zone, so the same string gives a different instant on devices in
        // different zones.
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss");
        if (utc) {
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        long start = 0;
        long finish = 0;
        if (notificationJson.has("starttime") && !notificationJson.isNull("starttime")) {
            try {
                start = fmt.parse(notificationJson.getString("starttime")).getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (notificationJson.has("endtime") && !notificationJson.isNull("endtime")) {
            try {
                finish = fmt.parse(notificationJson.getString("endtime")).getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both branches give the same epoch milliseconds; the utc flag only changes how the bounds
        // are parsed above.
        long currentTime = 0;
        if (utc) {
            currentTime = System.currentTimeMillis();
        } else {
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTimeInMillis(System.currentTimeMillis());
            currentTime = currentDate.getTimeInMillis();
        }
        // The > 0 guard means a parsed bound of exactly the epoch instant is also ignored.
        if (start > 0 && currentTime < start) {
            return false;
        }
        if (finish > 0 && currentTime > finish) {
            return false;
        }
        return true;
    }

    /**
     * Only rank-list actions are checked, and every other action passes. For action 7, notify_data
     * must be JSON with music_mid: 0 passes unconditionally, a positive mid passes only if
     * NativeUtil reports that song unlocked, and anything else fails. That includes a negative,
     * missing or non-numeric mid, empty data and malformed JSON.
     */
    private static boolean isRankListDataValid(int notifyAction, String notifyData) {
        Log.d("notifyranklist--check-", notifyAction + ".." + notifyData);
        if (notifyAction == NOTIFY_ACTION_JUMP_RANK_LIST) {//目前只有跳转排行榜的通知需要判断条件，其他情况直接通过
            if (!TextUtils.isEmpty(notifyData)) {
                try {
                    JSONObject object = new JSONObject(notifyData);
                    if (object.has(NOTIFI_JSON_KEY_MUSIC_MID)) {
                        // optInt falls back to -1 when the value cannot be read as an int, which
                        // routes it to the rejecting path.
                        int mid = object.optInt(NOTIFI_JSON_KEY_MUSIC_MID,-1);
                        if (mid == 0) {
                            return true;
                        }else if(mid > 0){//mid 小于0 表示无效，直接跳过不处理即可
                            boolean isUnlock = NativeUtil.isUnlockMusicByMid(mid);
                            Log.d("notifyranklist---", mid+"...."+isUnlock);
                            //如果mid对应的歌曲已解锁
                            if (isUnlock) {
                                return true;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 判断推送消息关联的消息是否可以展示
     */
    private static boolean isRelateMessageValid(int notifyAction, String notifyData,String notificationVersion) {
        // Only message actions are checked: notify_data must be JSON with a non-null msg_id, and
        // the answer is whatever NativeUtil.canShowMsgById returns for its decimal string. Missing
        // data, a missing msg_id or malformed JSON rejects. A non-numeric msg_id becomes 0 through
        // optLong and is still queried.
        if (notifyAction == NOTIFY_ACTION_MESSAGE) {
            if (!TextUtils.isEmpty(notifyData)) {
                try {
                    JSONObject object = new JSONObject(notifyData);
                    long msgId = 0;
                    if (object.has("msg_id") && !object.isNull("msg_id")) {
                        msgId = object.optLong("msg_id");
                        boolean isValid = NativeUtil.canShowMsgById(String.valueOf(msgId));
                        Log.d("notifymsg---", ""+msgId+isValid);
                        return isValid;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Removes a posted notification by ID through the system NotificationManager.
     */
    public static void cancelNotification(Context context, int notificationId) {
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Gates run in a fixed order, and the first failing gate returns without posting or recording
     * anything. The expired-message cleanup runs before any of them, so a stale message
     * notification is cancelled even when no new payload is shown.
     */
    public static void checkAndShowNotification(Context context) {
        if (context == null) {
            return;
        }

        clearExpiredMessageNotification(context);

        String serverMessage ="";

        if (!TextUtils.isEmpty(serverMessage)) {
            try {
                JSONObject notificationJson = new JSONObject(serverMessage);
                String version = "";
                if (notificationJson.has("version") && !notificationJson.isNull("version")) {
                    version = notificationJson.getString("version");
                }
                // A payload without a version gives "", which equals the preference default. For
                // example, on a fresh install with nothing stored, a versionless payload is
                // treated as already shown and skipped.
                if (version.equals(SharePreferenceHelper.getString("key_notification_show_version", ""))) {
                    //如果已经显示过，不再显示
                    Log.d("Notification", "checkAndShowNotification::has showed this version");
                    return;
                } else if (!isWithinShowTime(notificationJson)) {
                    //不在展示的时间
                    Log.d("Notification", "checkAndShowNotification::NOT right time");
                    return;
                }
                //summary:解析notification数据
                String notifyData = "";
                //summary:通知的action，表示点击通知之后的动作
                int notifyAction = 0;
                if (notificationJson.has(BUNDLE_KEY_NOTIFY_DATA) && !notificationJson.isNull(BUNDLE_KEY_NOTIFY_DATA)) {
                    notifyData = notificationJson.getString(BUNDLE_KEY_NOTIFY_DATA);
                }
                if (notificationJson.has(BUNDLE_KEY_NOTIFY_ACTION) && !notificationJson.isNull(BUNDLE_KEY_NOTIFY_ACTION)) {
                    notifyAction = notificationJson.optInt(BUNDLE_KEY_NOTIFY_ACTION);
                }

                // Rank-list payloads are dropped here when their song is not unlocked, before any
                // text is read.
                if (!isRankListDataValid(notifyAction,notifyData)) {
                    //不符合展示条件
                    Log.d("Notification", "checkAndShowNotification::NOT right rank list data");
                    return;
                }


                // Message payloads are dropped when the referenced message cannot be shown, so the
                // user never gets a notification for an unavailable message.
                if(!isRelateMessageValid(notifyAction,notifyData,version)){
                    Log.d("Notification", "checkAndShowNotification::NO relate message");
                    return;
                }

                // 通知栏中显示内容
                String title = "";
                String description = "";
                if (notificationJson.has("title") && !notificationJson.isNull("title")) {
                    title = notificationJson.getString("title");
                }
                if (notificationJson.has("des") && !notificationJson.isNull("des")) {
                    description = notificationJson.getString("des");
                }

                // Only the value 1 marks a payload as hidden from new players. getInt throws on a
                // non-numeric value, which lands in the outer catch and aborts the whole check.
                boolean unsupported_new_player = false;
                if (notificationJson.has("unsupport_new_player") && !notificationJson.isNull("unsupport_new_player") ) {
                    int unsupport_value = notificationJson.getInt("unsupport_new_player");
                    unsupported_new_player = unsupport_value == 1;
                }
                if (unsupported_new_player) {
                    //新玩家不支持这条推送
                    boolean isNewPlayer = CocosSharedPreferenceHelper.isNewPlayer();
                    if(isNewPlayer){
                        return;
                    }
                }

                // With no icon URL the notification is posted at once without a large icon; only
                // this branch reaches showNotification and records the version.
                String iconUrl = notificationJson.optString("notify_icon_url","");
                if(TextUtils.isEmpty(iconUrl)) {
                    Log.d("Notification", "checkAndShowNotification::showNotification");
                    showNotification(context, notifyAction, notifyData, title, description, version, null);
                }else{
                    GameApp.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            } catch (Exception e) {
                // Any JSON error aborts the check without posting or storing the version, so the
                // same payload is evaluated again on the next call.
                Log.d("Notification", "checkAndShowNotification::"+e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * 清除已经过期的消息notification
     */
    private static void clearExpiredMessageNotification(Context context){

        // Reads the stored "notificationId_msgId" pair. If NativeUtil says the message can no
        // longer be shown, it cancels that notification and empties the slot. For example,
        // "5001_42" with message 42 gone cancels ID 5001. A malformed value throws, is caught, and
        // is left in place.
        String message = SharePreferenceHelper.getString(KEY_NOTIFICATION_MESSAGE);
        if(TextUtils.isEmpty(message)){
            return;
        }
        try{
            String[] datas = message.split("_");
            int nodifyId = Integer.valueOf(datas[0]);
            long msgId = Long.parseLong(datas[1]);
            boolean isShow = NativeUtil.canShowMsgById(Long.toString(msgId));
            if(!isShow){//已经过期
                cancelNotification(context,nodifyId);
                SharePreferenceHelper.setString(KEY_NOTIFICATION_MESSAGE, "");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 缓存下消息通知id和消息id，在下次检测时如果无法显示，自动取消掉系统通知栏中的消息
     */
    private static void saveNotificationMessageRelate(int notificationId,int action,String data){
        // Only message actions are tracked. The single preferences slot is overwritten each time,
        // so only the most recent message notification can be auto-cancelled later; a payload
        // without msg_id leaves the previous pair untouched.
        if(action == NOTIFY_ACTION_MESSAGE) {
            if (TextUtils.isEmpty(data)) {
                return;
            }
            try {
                JSONObject object = new JSONObject(data);
                long msgId = 0;
                if (object.has("msg_id") && !object.isNull("msg_id")) {
                    msgId = object.optLong("msg_id");
                    SharePreferenceHelper.setString(KEY_NOTIFICATION_MESSAGE, "" + notificationId + "_" + msgId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    //显示周赛钻石奖励
    public static void showGetWeekRaceDiamondNotification(String count){
        // Uses the static application context rather than a caller's. Request code 0 with
        // FLAG_UPDATE_CURRENT and the fixed ID mean a repeated call replaces both the earlier
        // notification and its intent extras. The count is inserted into the detail string
        // resource.
        Context context = GameApp.mContext;
        Intent intent = new Intent(context,AppActivity.class).putExtra(BUNDLE_KEY_WEEK_RACE, true);
        String title = context.getString(R.string.class_message_awards_title);
        String content = context.getString(R.string.class_message_awards_detail, count);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, EnergyNotifyUtil.ensureChannel(context))
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(-13939358)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        android.app.NotificationManager manager = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID_GET_WEEK_RACE_DIAMOND_MESSAGE, builder.build());
    }


    public static void showNotification(Context context, int notifyAction, String notifyData, String title, String description, String notificationVersion, Bitmap icon) {
        // Every notification from this method uses ID 5001, so a newer one replaces the one
        // already in the tray.
        Intent intent = new Intent(context, AppActivity.class);
        if (notifyAction != 0) {
            intent.putExtra(BUNDLE_KEY_NOTIFY_ACTION, notifyAction);
        }
        if (!TextUtils.isEmpty(notifyData)) {
            intent.putExtra(BUNDLE_KEY_NOTIFY_DATA, notifyData);
        }
        intent.putExtra(BUNDLE_KEY_NOTIFICATION, true);
        intent.putExtra(BUNDLE_KEY_NOTIFICATION_VERSION, (TextUtils.isEmpty(notificationVersion) ? "" : notificationVersion));
        // Request code 1 with FLAG_CANCEL_CURRENT discards any earlier PendingIntent for the same
        // intent, so tapping never delivers a previous payload's extras. FLAG_IMMUTABLE is
        // required for PendingIntents from Android 12 onward.
        PendingIntent pi = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = null;
        int id = NOTIFICATION_ID_REMIND_MESSAGE;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, EnergyNotifyUtil.ensureChannel(context))
                .setContentTitle(TextUtils.isEmpty(title) ? "" : title)
                .setContentText(TextUtils.isEmpty(description) ? "" : description)
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(-13939358);
        if (icon != null) {
            builder.setLargeIcon(icon);
        }
        notification = builder.build();
        // Auto-cancel and the tap intent are set on the built Notification rather than on the
        // builder; both must be set before notify is called to take effect.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.contentIntent = pi;

        android.app.NotificationManager manger = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manger.notify(id, notification);
        // Stored after posting so that the next checkAndShowNotification call skips this same
        // version.
        SharePreferenceHelper.setString("key_notification_show_version", (!TextUtils.isEmpty(notificationVersion) ? notificationVersion : ""));
        //保存系统通知栏消息通知
        saveNotificationMessageRelate(id,notifyAction,notifyData);

        // A null or non-integer version makes Integer.valueOf throw NumberFormatException, leaving
        // 0; for example, "12" gives 12, and "v12" gives 0.
        int firebasePushVersion = 0;
        try {
            firebasePushVersion = Integer.valueOf(notificationVersion);
        } catch (NumberFormatException ignored) {
        }
        // The shown callback is reported only when the user has notifications enabled, as checked
        // through NewNotificationManager.
        if (NewNotificationManager.areNotificationsEnabled(context)) {
            onNotificationShown(notifyAction, firebasePushVersion);
        }
    }

    private static void onNotificationShown(int actionId, int version) {
    }
}
