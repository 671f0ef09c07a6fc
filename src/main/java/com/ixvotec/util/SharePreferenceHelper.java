/*
 * Static facade over an ISharedPreferences store: init installs the store, then each typed getter
 * and setter hands its key straight to it, and the constants name the keys callers pass. All state
 * lives in static fields shared across the process, so init must run before any get or set call,
 * or the null store throws a NullPointerException. One-argument getters fall back to false, 0 or
 * null, while the two-argument forms pass the caller's default through unchanged.
 */
package com.ixvotec.util;

import android.content.Context;

public class SharePreferenceHelper {
    /**
     * Set only by init; every accessor dereferences it without a null check.
     */
    private static ISharedPreferences preferences;
    private static final String SP_REPORT_SERVICE_NAME = "com.white.tap2.report_service_name";
    private static Context appContext = null;

    /**
     * A missing key reads as false; use the two-argument form when an absent value should count as
     * true.
     */
    public static boolean getBoolean(String key) {
        return preferences.getBooleanValue(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBooleanValue(key, defaultValue);
    }

    /**
     * A missing key gives 0, so a stored 0 and an absent key look the same to callers; pass a
     * sentinel default such as -1 to tell them apart.
     */
    public static int getInt(String key) {
        return preferences.getIntValue(key, 0);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences.getIntValue(key, defaultValue);
    }

    /**
     * A time stamp that was never recorded reads as 0 here.
     */
    public static long getLong(String key) {
        return preferences.getLongValue(key, 0);
    }

    public static long getLong(String key, long defaultValue) {
        return preferences.getLongValue(key, defaultValue);
    }

    public static float getFloat(String key) {
        return preferences.getFloatValue(key, 0);
    }

    public static float getFloat(String key, float defaultValue) {
        return preferences.getFloatValue(key, defaultValue);
    }

    /**
     * An absent key yields null, unlike the numeric getters, so callers must null-check the result
     * before using it.
     */
    public static String getString(String key) {
        return preferences.getStringValue(key, null);
    }

    public static String getString(String key, String defaultValue) {
        return preferences.getStringValue(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        preferences.setBooleanValue(key, value);
    }

    public static void setInt(String key, int value) {
        preferences.setIntValue(key, value);
    }

    public static void setLong(String key, long value) {
        preferences.setLongValue(key, value);
    }

    public static void setFloat(String key, float value) {
        preferences.setFloatValue(key, value);
    }

    public static void setString(String key, String value) {
        preferences.setStringValue(key, value);
    }

    /**
     * Call once at startup before any accessor; a later call replaces the store for every
     * following call. A null appContext throws before the store is assigned.
     */
    public static void init(Context appContext, ISharedPreferences preferences) {
        // Keeps the application context rather than the one passed in, so an Activity given here
        // is not held by this static field.
        SharePreferenceHelper.appContext = appContext.getApplicationContext();
        SharePreferenceHelper.preferences = preferences;
    }

    /**
     * Constants only name entries; the value type each entry holds is set by whichever setter
     * callers use with it.
     */
    public static final String LAST_LAST_SHIELD_TIME = "last_last_shield_time";
    public static final String LAST_SHOW_HIT_TOP_TIME = "last_show_hit_top_time";
    public static final String LAST_SHOW_OPEN_SCREEN_TIME = "last_show_open_screen_time";
    public static final String KEY_LAST_PULL_CLOUD_CFG_TIME_AT_SERVICE = "last_pull_cloud_cfg_time_at_service";
    /**
     * Holds the same text as LAST_SHOW_OPEN_SCREEN_TIME, so reads and writes through either name
     * reach one shared entry.
     */
    public static final String LAST_SHOW_TIME = "last_show_open_screen_time";


    public static final String KEY_OPEN_WECHAT_PUBLIC = "key_open_wechat_public";
    public static final String KEY_CHANNEL_ID = "key_channel_id";
    public static final String KEY_APP_CHILD_CHANNEL_ID = "key_app_child_channel_id";
    public static final String KEY_FIRST_SHARE = "key_is_first_shared";
    public static final String KEY_PAY_OPEN = "key_pay_open";
    public static final String KEY_MSG_BOX_ENABLE = "key_msg_box_enable";
    public static final String KEY_IS_FIRST_PLAY = "key_first_play";
    public static final String FIRST_TIME_NOTIFICATION_PERMISSION = "first_time_notification_permission";
    public static final String KEY_NOTIFICATION_SHOW_VERSION = "key_notification_show_version";
    public static final String KEY_AD_VIDEO_SHOW = "key_ad_video_show";
    public static final String KEY_AD_INTERSTITIAL_SHOW = "key_ad_interstitial_show";
    public static final String KEY_AD_INTERCEPTION = "key_ad_interception";
    public static final String KEY_AD_NEW = "key_ad_new";
    public static final String KEY_REQ_GRANT_ACCESS_ACCOUNT_COUNT = "key_req_grant_access_account_count";
    public static final String KEY_LOAD_OVER_IMAGE = "key_load_over_image";
    public static final String KEY_VALENTINE_CARD_URL = "key_valentine_card_url";
    public static final String KEY_TOP_CHARTS_URL = "key_top_charts_url";
    public static final String KEY_SINGLES_RANKING_URL = "key_singles_ranking_url";
    public static final String KEY_SCREEN_SHOT_URL = "key_screenshot_url";
    public static final String KEY_CHRISTMAS_CARD_URL = "key_christmas_card_url";
    public static final String KEY_HALLOWEEN_BANNER_URL = "key_halloween_banner_url";
    public static final String KEY_MASTER_BANNER_URL = "key_master_banner_url";
    public static final String KEY_VIP_BANNER_URL = "key_vip_banner_url";
    public static final String KEY_GCM_TOKEN = "key_gcm_token";
    public static final String KEY_COPY_URL = "key_copy_url";

    //分享界面资源下载标记
    public static final String KEY_SHARE_BANNNER_URL = "key_share_bannner_url";
    public static final String KEY_SHARE_CD_FILE_URL = "key_share_cd_file_url";
    public static final String KEY_SHARE_H5_URL = "key_share_h5_url";
    public static final String KEY_SHARE_AUDIO_URL = "key_share_audio_url";
    public static final String KEY_SHARE_BG_FILE_MD5 = "key_share_bg_file_md5";

    //unity ads 播放
    public static final String KEY_UNITYADS_FORCE_CACHE_NUM = "key_unityads_force_cache_num";

    //缓存h5的位置
    public static final String KEY_UPLOADING_CD_IMAGE_URL = "key_uploading_cd_image_url";
    public static final String KEY_UPLOADING_AUDIO_URL = "key_uploading_audio_url";

    public static final String KEY_SCREEN_DISPLAY = "key_screen_display_size";

    //是否要上报渠道号
    public static final String KEY_NEED_REPORT_CHANNEL = "key_n_r_channel";
    //是否已经上报了渠道号
    public static final String KEY_HAS_REPORT_CHANNEL = "k_h_r_channel";

    public static final String KEY_ANDROID_SDK_LATER_LOAD = "key_android_sdk_later_load";

    public static final String KEY_GP_AUTHTOKEN = "gp_auth_token";

    public static final String KEY_PUSH_CAMPAIGN_ID = "key_push_campaign_id";

    public static final String KEY_COUNTRY_SELECTED = "key_country_selected";
    public static final String KEY_LANGUAGE_SELECTED = "key_language_selected";
    public static final String KEY_H5_LOGIN = "key_h5_login";
    public static final String KEY_H5_LOGIN_TOKEN = "key_h5_login_token";
    public static final String KEY_GAID = "key_gaid";

    public static final String KEY_LOGIN_PLATFORM = "key_login_platform";

    public static final String KEY_WEEK_RACE_ID_JUST_END = "key_week_race_id_just_end";//上周的比赛ID

    public static final String KEY_GET_WEEK_RACE_DIAMOND_IDS = "key_get_week_race_diamond_ids";//已领钻的比赛ID

    //游戏问题告警条件记录 begin
    public static final String KEY_GAMEPROBLEM_LASTSHOWTIME = "key_gameproblem_lastshowtime";
    public static final String KEY_GAMEPROBLEM_ADSHOWED = "key_gameproblem_adshowed";
    public static final String KEY_GAMEPROBLEM_ISRESUME = "key_gameproblem_isresume";
    public static final String KEY_GAMEPROBLEM_MESS_RECOMMEND = "key_gameproblem_mess_recommend";
    //游戏问题告警条件记录 end

    public static final String KEY_LOGIN_SELECT_ACCOUNT = "key_login_select_account";
    public static final String KEY_HAD_SORRY_DIALOG_SHOW = "key_had_sorry_dialog_show";

    public static final String KEY_DIAMOND_STORE_LAST_SELL_PKID = "key_diamond_store_last_sell_pkid";
    public static final String KEY_DIAMOND_STORE_SUPPLY_DIAMOND_NUM = "key_diamond_store_supply_diamond_num";
    public static final String KEY_DIAMOND_STORE_LAST_SELL_DIAMOND_TOTAL = "key_diamond_store_last_sell_diamond_total";
    public static final String KEY_DIAMOND_STORE_LAST_SELL_DIAMOND_HAD_GAVE = "key_diamond_store_last_sell_diamond_had_gave";
    public static final String KEY_DIAMOND_STORE_LAST_SYNC_SUCC = "key_diamond_store_last_sync_succ";
    //other functions
    public static String getPreferencesName(){
        // Returns the fixed preference-file name; nothing in this class passes it to the store.
        return SP_REPORT_SERVICE_NAME;
    }
}
