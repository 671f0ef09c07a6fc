/*
 * Holds the preference key prefixes and the scene and reward codes shared by the card code, plus
 * date, network and string helpers. Each key prefix is completed by appending a card id or a date
 * string.
 */
package com.ixvotec.appRecom;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Class_Name: AppCardUtils
 * Function_Describe:卡片数据存储key以及相关工具
 */
public class AppCardUtils {
    public static final String CARD_ID_KEY = "card_id:";//卡片数据key

    public static final String CARD_POLL_END = "poll_end:";//轮询结束标记
    /**
     * 卡片连续展示次数
     */
    public static final String CARD_SHOW_COUNTS = "card_show:";
    /**
     * 卡片总展示次数
     */
    public static final String CARD_SHOW_MAX_COUNTS = "card_show_max:";
    /**
     * 是否被点击
     */
    public static final String CARD_CLICK = "card_click:";

    /**
     * 待领取奖励的卡片
     */
    public static final String CARD_INSTALL = "card_install:";

    /**
     * 领取次数---每一天
     */
    public static final String AWARD_MAX_KEY = "award_max:";
    /**
     * 结算界面
     */
    public static final int RESULT_SCENE = 1;
    /**
     * 主界面或设置
     */
    public static final int SETTING_SCENE = 2;
    /**
     * 战场
     */
    public static final int BATTLE_SCENE = 3;
    /**
     * 弹出
     */
    public static final int POPUP_SCENE = 4;
    /**
     * 获得钻石
     */
    public static final int AWARD_DIAMOND = 1;
    /**
     * 获得金币
     */
    public static final int AWARD_GOLD = 2;
    /**
     * 获得道具
     */
    public static final int AWARD_RECOM = 3;

    /**
     * Passed to NativeUtil.addDiamonds as the source code of card diamond rewards.
     */
    public static final int APP_CARD_AWARD_CODE = 1016;

    /**
     * 返回年份与当年第几天拼接的字符串
     */
    public static String getYearConcatDay() {
        Calendar curTime = Calendar.getInstance();
        // No padding: day 5 gives the four year digits followed by "5", and day 123 the year
        // followed by "123". Each new day yields a new key, which restarts the daily award count.
        String dayStr = String.valueOf(curTime.get(Calendar.YEAR)) + curTime.get(Calendar.DAY_OF_YEAR);
        return dayStr;
    }

    /**
     * 返回年份与当年第几周拼接的字符串
     */
    public static String getWeekConcatYear() {
        Calendar curTime = Calendar.getInstance();
        // The week-year can differ from the calendar year around new year, so a late-December day
        // in week 1 pairs with the following year.
        int year = curTime.getWeekYear();
        int week = curTime.get(Calendar.WEEK_OF_YEAR);
        String weekStr = String.valueOf(year) + week;
        return weekStr;
    }


    public static boolean isWifiNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null)
            return false;

        NetworkInfo i = null;
        try {
            i = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } catch (Exception e) {
            return false;
        }
        if (i == null)
            return false;

        NetworkInfo.State nInfo = i.getState();

        // CONNECTING also counts as available. Returns false when the service or the Wi-Fi info is
        // missing, or when the lookup throws.
        return nInfo == NetworkInfo.State.CONNECTED || nInfo == NetworkInfo.State.CONNECTING;

    }


    /**
     * @param evt          需要分割的字符串
     * @param delimitor    分割符
     * @param splitStrBack 回调接口
     */
    public static void splitStr(String evt
            , String delimitor
            , SplitStrCallBack splitStrBack) {

        int start;
        int stop;
        if (TextUtils.isEmpty(evt)) {
            return;
        }
        if (TextUtils.isEmpty(delimitor)) {
            return;
        }
        if (null == splitStrBack) {
            return;
        }

        // Example with "||": "a||||b" reports "a", "" and "b". A trailing delimiter adds no empty
        // piece, because start then equals the length. Empty input, an empty delimiter or a null
        // callback reports nothing.
        start = 0;
        while (true) {
            stop = evt.indexOf(delimitor, start);
            if (stop == -1) {
                if (start < evt.length()) {
                    splitStrBack.onPieceFound(evt.substring(start));
                }
                break;
            }
            splitStrBack.onPieceFound(evt.substring(start
                    , stop));
            start = stop + delimitor.length();
        }
    }

    public static List<String> splitString(String evt) {
        final List<String> result = new ArrayList<String>();
        if (!TextUtils.isEmpty(evt)) {
            AppCardUtils.splitStr(evt
                    , "||"
                    , new SplitStrCallBack() {
                        @Override
                        public void onPieceFound(String piece) {
                            // Empty pieces are dropped, so "a||||b" gives ["a", "b"].
                            if (!TextUtils.isEmpty(piece)) {
                                result.add(piece);
                            }
                        }
                    });
        }
        return result;
    }


    /**
     * 两个时间相隔几天
     */
    public static int getDayInterval(long t1, long t2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(t1);
        c1.set(Calendar.HOUR_OF_DAY, 0);
        c1.set(Calendar.MINUTE, 0);
        c1.set(Calendar.SECOND, 0);
        c1.set(Calendar.MILLISECOND, 0);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(t2);
        c2.set(Calendar.HOUR_OF_DAY, 0);
        c2.set(Calendar.MINUTE, 0);
        c2.set(Calendar.SECOND, 0);
        c2.set(Calendar.MILLISECOND, 0);
        // Both times are moved to local midnight before subtracting, and rounding absorbs 23- or
        // 25-hour days at daylight-saving changes. So 23:00 one day and 01:00 the next give 1, and
        // the result is negative when t2 falls on the earlier day.
        return (int) Math.round((c2.getTimeInMillis() - c1.getTimeInMillis()) / (double) (24 * 60 * 60 * 1000));
    }


    public static int getTrackerSection(int scene) {
        // Maps 1 to 11, 2 to 13 and 3 to 12; the popup scene and any other value give 0.
        return scene == AppCardUtils.RESULT_SCENE ? 11 : (scene == AppCardUtils.SETTING_SCENE ? 13 : (scene == AppCardUtils.BATTLE_SCENE ? 12 : 0));
    }

    /**
     * 分割回调接口
     */
    public static interface SplitStrCallBack {
        public void onPieceFound(String name);
    }


}
