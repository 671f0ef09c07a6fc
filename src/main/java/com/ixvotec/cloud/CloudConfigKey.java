/*
 * Names the sections and keys of the cloud config JSON. SECTION_* values are top-level names
 * passed as the section argument of CloudConfigGetter. Key constants name fields inside an object
 * section and are read with the typed getters, while data sections hold lists read with getDatas.
 * FUNCTION_TYPE is the function argument CloudUpdateReceiver passes on every read.
 */
package com.ixvotec.cloud;

public class CloudConfigKey {
	// 广告相关云控
	public static final String SECTION_AD = "section_ad";
	/**
	 * Each value must match the JSON name exactly, case included; changing a value here makes
	 * existing configs fall back to defaults.
	 */
	public static final String SECTION_AD_CN = "section_ad_cn";
	public static final String CLOUD_AD_PICK_CLICK = "cloud_ad_pick_click";//是否允许点击事件
	public static final String CLOUD_AD_PICK_REPORT = "cloud_ad_pick_report";//是否允许点击上报
	public static final String CLOUD_AD_PICK_CLICK_CN = "cloud_ad_pick_click_cn";//国内是否允许点击事件

	// 新的广告相关云控
	public static final String SECTION_AD_NEW = "section_ad_new";
	/**
	 * CloudUpdateReceiver reads SECTION_AD_NEW as a list and keeps its first entry under the
	 * preference key_ad_new.
	 */
	public static final String SECTION_AD_NEW_CN = "section_ad_new_cn";

	/** 广告拦截配置 */
	public static final String SECTION_AD_INTERCEPTION = "section_ad_interception";

	// 优先级策略-概率
	public static final String SECTION_AD_PRIORITY = "section_ad_priority";

	// 概率策略
	public static final String SECTION_PROBABILITY = "section_probability";

	// 首页-小卡通知栏
	public static final String SECTION_NOTIFICATION = "section_notification";
	/**
	 * A top-level section of its own, separate from SECTION_NOTIFICATION.
	 */
	public static final String SECTION_NOTIFICATION_TEXT = "section_notification_text";

	// 卡片-结算页
	public static final String SECTION_RESULT_CARD = "section_result_card";

	// 卡片-消息盒
	public static final String SECTION_POPUP_CARD = "section_popup_card";

	// 卡片-关卡选择页
	public static final String SECTION_BATTLE_CARD = "section_battle_card";

	// 卡片-设置页
	public static final String SECTION_SETTING_CARD = "section_setting_card";

	// 周报弹框
	public static final String SECTION_WEEKLY_NOTICE = "section_weekly_notice";

	// 版本信息
	public static final String SECTION_VERSION = "section_version";
	/**
	 * Field inside section_version. After each pull, CloudConfigUpdater passes its string to
	 * setCloudVersion, and a missing field ends up reported as "unknow".
	 */
	public static final String SECTION_VERSION_VERION_KEY = "version";

	// 功能类云控
	public static final String SECTION_COMMON = "section_common";
	/**
	 * CloudUpdateReceiver reads CLOUD_ANDROID_SDK_LATER_LOAD (default false) and
	 * CLOUD_KEY_UNITYADS_FORCE_CACHE_NUM (default 0) from this section.
	 */
	public static final String CLOUD_KEY_IP_WHEN_UNABLE_TO_RESOLVE_HOST = "cloud_key_ip_when_unable_to_resolve_host";
	public static final String CLOUD_KEY_NARANYA_PAY_ROW_PREFIX = "cloud_key_naranya_pay_row_prefix";
	
	public static final String CLOUD_KEY_SPRING_RED_PACKET_HOSTNAME = "cloud_key_spring_red_packet_hostname";
	public static final String CLOUD_KEY_GAMEPROBLEM_HOMEKEY = "cloud_key_gameproblem_homekey";
	
	/** facebook分享链接类型 */
	public static final String CLOUD_KEY_FACEBOOK_SHARE_CONTENT_URL_TYPE = "cloud_key_fb_link_type";
	/** 国际版分享设置-关闭分享*/
	public static final String CLOUD_KEY_FLAVOR_CLOSE_SHARE = "key_flavor_close_share";
	/** 国际版分享设置-支持截图分享*/
	public static final String CLOUD_KEY_FLAVOR_SCREEN_SHOT_SHARE = "key_flavor_support_screen_shot";
	/** H5分享概率 */
	public static final String CLOUD_KEY_H5_SHARE_PROBABILITY = "h5_share_probability";
	/** H5分享图片下载 */
	public static final String CLOUD_KEY_H5_DOWN_LOAD_IMAGE = "cloud_key_h5_down_load_image";

    /** 卡片奖励获取广告次数上限 */
    public static final String CLOUD_KEY_CARD_AWARD_MAX_DAY = "cloud_key_card_award_max_day";
    
    /**消息盒消息卡片图片地址 */
    public static final String CLOUD_KEY_LOAD_MSG_CARD_IMAGE = "cloud_key_load_msg_image_background";    

	//是否支持支付
	public static final String CLOUD_KEY_PAY_OPEN = "cloud_key_pay_open";
	
	//是否开启商业化消息盒
	public static final String CLOUD_KEY_MSG_BOX_ENABLE = "cloud_key_msg_box_enable";
	
	//UnityAds强制缓存视频资源的个数
	public static final String CLOUD_KEY_UNITYADS_FORCE_CACHE_NUM = "cloud_key_unityads_force_cache_num";
	//Android sdk是否后置加载
	public static final String CLOUD_ANDROID_SDK_LATER_LOAD = "cloud_android_sdk_later_load"; 

	// 消息盒综合版控制广告展示个数
	public static final String CLOUD_KEY_CONTROL_ADS = "control_ads";
	
	/**
	 * Several values below carry no cloud_key_ prefix, and CLOUD_KEY_REPORT_DELAYED_TIME's value
	 * is upper case; configs must use the values exactly as written.
	 */
	public static final String CLOUD_KEY_IS_LOAD_CARD_IMAGE = "cloud_key_is_load_card_image";

	// 自建外部广告总开关
	public static final String CLOUD_KEY_SWITCH_INTERAD_SDK = "switch_interad_sdk";
	
	// TapTap广告总开关
	public static final String CLOUD_KEY_SWITCH_TAPTAP_SDK = "switch_taptap_sdk";
	
	// 是否展示倒计时控件的开关
	public static final String CLOUD_KEY_SHOW_COUNTDOWN_WIDGET = "show_countdown_widget";

	// 同一天游戏内上报应用安装的批次大小的开关
    public static final String CLOUD_KEY_REPORT_APP_INSTALL = "cloud_key_report_app_install";

    // 同一天相同批次内应用安装上报，上报数据延时(毫秒)
    public static final String CLOUD_KEY_REPORT_DELAYED_TIME = "CLOUD_KEY_REPORT_DELAYED_TIME";

//*********************************************************以下配置已经废弃********************************************************
	@Deprecated
	public static final String CLOUD_KEY_OFFERWALL = "cloud_key_result_ads";
	/**
	 * Marked deprecated but still defined, so references compile with a warning.
	 */
	@Deprecated
	public static final String CLOUD_KEY_AD_ALL = "cloud_key_ad_all";
	@Deprecated
	public static final String CLOUD_KEY_AD_START_COUNT = "cloud_key_ad_start_count";
	@Deprecated
	public static final String CLOUD_KEY_ADMOB_AD = "cloud_key_admob_ad";	

//********************************************************************************************************************

	// 功能类型
	public static final int FUNCTION_TYPE = 2;

}
