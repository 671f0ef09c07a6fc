/*
 * Holds the share feature's code constants, fixed URLs and mutable static state, which are shared
 * across the share flow and read by the methods here. getSceneTypeOfResultPage turns the result
 * scene stored in sResultShareScene into one of the SCENE_ codes. getUrl then picks a link from a
 * platform code and a scene code. For result-like scenes getUrl also reads sShareContentType and a
 * stored preference. Both methods read static fields, so callers should set sResultShareScene and
 * sShareContentType before calling them.
 */
package com.ixvotec.share;

import android.text.TextUtils;

import com.ixvotec.util.SharePreferenceHelper;

public class ShareCommons {

    /**
     * Content type codes stored in sShareContentType; getUrl returns the stored H5 link for
     * result-like scenes only when the type is 0 (H5) or 3 (H5 picture).
     */
    public static final int SHARE_CONTENT_TYPE_H5 = 0;
    public static final int SHARE_CONTENT_TYPE_PICTURE = 1;
    public static final int SHARE_CONTENT_INVITE = 2;
    public static final int SHARE_CONTENT_TYPE_H5_PICTURE = 3;
    public static final int SHARE_CONTENT_TYPE_RED_PACKAGE = 4;

    /**
     * Outcome codes for a finished share attempt.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAIL = 0;
    public static final int RESULT_CANCEL = 2;

    /**
     * Result scene codes stored in sResultShareScene; value 1 (music) has no case in
     * getSceneTypeOfResultPage, so it maps to SCENE_RESULT_PAGE.
     */
    public static final int RESULT_SHARE_SCENE_NORMAL_MUSIC = 1; //音乐分享特殊处理
    public static final int RESULT_SHARE_SCENE_HALL_MASTER = 3; //校园之星分享
    public static final int RESULT_SHARE_SCENE_HALL_NORMAL = 2; //歌舞厅，排行榜
    public static final int RESULT_SHARE_SCENE_CHRISTMAS_COPY = 4; // 圣诞打榜
    public static final int RESULT_SHARE_SCENE_COPY_SINGLE_TASK = 5; //打榜单个任务
    public static final int RESULT_SHARE_SCENE_COPY_ACCUMULATIVE_TASK = 6; //打榜累计任务
    public static final int RESULT_SHARE_SCENE_VALENTINE = 7; //情人节
    public static final int RESULT_SHARE_SCENE_SONG_MIX = 8; //混搭分享

    /**
     * The default 0 matches no result scene constant, so until it is set, getSceneTypeOfResultPage
     * returns SCENE_RESULT_PAGE.
     */
    public static int sResultShareScene; // 分享的场景 是音乐或者歌舞厅 （结果页面使用）
    /**
     * The default 0 equals SHARE_CONTENT_TYPE_H5, so unless this is set, getUrl returns the stored
     * H5 link for result-like scenes.
     */
    public static int sShareContentType; // 分享内容的类型

    /**
     * Platform codes passed as sharePlatform to getUrl.
     */
    public final static int TYPE_FB_INVITE = 1;
    public final static int TYPE_FB_TIMELINE = 2;
    public final static int TYPE_FB_MESSENGER = 3;
    public final static int TYPE_TWITTER_SHARE = 4;
    public final static int TYPE_SYSTEM_SHARE = 5;
    public final static int TYPE_WECHAT = 6;
    public final static int TYPE_WECHAT_TIMELINE = 7;
    public final static int TYPE_FB_GAME_REQUEST = 9;
    public final static int TYPE_QQ = 10;
    public final static int TYPE_QQZONE = 11;


    /**
     * Scene codes passed as shareScene to getUrl; getSceneTypeOfResultPage only returns 2, 5, 15,
     * 17 or 18, and getUrl handles all of these in its result-page group.
     */
    public final static int SCENE_MAIN_PAGE = 1;
    public final static int SCENE_RESULT_PAGE = 2;
    public final static int SCENE_SETTING_PAGE = 3;
    public final static int SCENE_INVITE_FRIENDS_FOR_ENERGY = 4;
    public static final int SCENE_MUSIC_HALL = 5;
    public static final int SCENE_TOP_CHARTS = 6;
    public static final int SCENE_SINGLES_RANKING = 7;
    public static final int SCENE_TOP_CHARTS_CHANGE = 8; //切换按钮分享
    public static final int SCENE_SINGLES_RANKING_NO1 = 9; //排行榜第一名
    public static final int SCENE_FB_MULTI_FRIEND_INVITE = 10;
    public static final int SCENE_H5_LOGIN = 11;
    public static final int SCENE_SUBSCRIPTION = 12;
    public static final int SCENE_HALLOWEEN_RESULT_PG = 13;
    public static final int SCENE_HALLOWEEN_MAIN_PG_DLG = 14;
    public static final int SCENE_COPY_CHALLENGE = 15;
    public static final int SCENE_CHRISTMAS_CARD = 16; // 圣诞贺卡场景
    public static final int SCENE_VALENTINE = 17; //情人节
    public static final int SCENE_SONG_MIX = 18; //混搭
    public static final int SCENE_PRE_SALES = 19; //预售礼包
    public static final int SCENE_COLLECTION_SYS_SHARE = 20; // 卡牌收集系统分享
    public static final int SCENE_CHRISTMAS_PICTURE = 21; // 圣诞收藏品图片系统分享
    /**
     * The default 0 matches no scene constant, so passing it unchanged to getUrl yields null.
     */
    public static int sSceneType = 0; // 分享的场景 是主界面 结果页面等相关界面

    /**
     * getUrl returns this link for the matching platforms on the main, setting, chart and
     * subscription scenes.
     */
    public static final String RESULT_SHARE_PICTURE_H5_URL = "http://xxx/transfer.html";
    public static final String RESULT_SHARE_PICTURE_H5_URL_V2 = "http://xxx/transfer_v2";
    // 分享H5静态页面
    public static final String RESULT_SHARE_H5_URL = "http://xxx/statics/share.html";
    public static final String INVITE_PREVIEW_IMAGE_URL = "http://xxx/beta/tmp/006.jpg"; // 邀请好友的预览图片
    public static final String MESSENGER_PREVIEW_IMAGE_URL = "http://xxx/beta/tmp/005.png"; // 给messenger好友分享的图片地址
    public static final String PREVIEW_IMAGE_URL_A = "http://xxx/beta/tmp/001-1.png"; // 普通分享预览大图（A版）
    public static final String PREVIEW_IMAGE_URL_RESULT_SHARE_DEFAULT = "http://xxx/beta/tmp/003-1.jpg"; // 普通分享预览大图
    public static final String PREVIEW_IMAGE_URL_RESULT_SHARE_ONE_YEAR = "http://xxx/beta/tmp/one-year.png";
    public static final String PREVIEW_IMAGE_URL_RESULT_PICTURE_SHARE_CONTENT_DEFAULT = "http://xxx/beta/tmp/005.jpg"; // 分享默认的预览大图
    public static final String PREVIEW_IMAGE_URL_CHRISTMAS_COPY_FINISH = "http://xxx/tiles2/images/banner_christmas/banner-2.png"; // 圣诞打榜完成后的分享图片
    public static final String PREVIEW_IMAGE_URL_CHRISTMAS_COPY_NOT_FINISH = "http://xxx/tiles2/images/banner_christmas/banner.png"; // 圣诞打榜未完成时的默认图片
    public static final String MAIN_PAGE_MESSENGER_SHARE_CHANNEL = "https://goo.gl/790EWX"; // 主页面Messenger分享渠道
    public static final String SETTING_SYSTEM_SHARE_CHANNEL = "https://goo.gl/7iBRcJ"; //设置页面系统分享渠道
    public static final String RESULT_MESSENGER_SHARE_CHANNEL = "https://goo.gl/RDPQBZ"; //分享结果页面Messenger分享渠道
    public static final String RESULT_SYSTEM_SHARE_CHANNEL = "https://goo.gl/Y1tEhl"; //分享结果页面系统分享渠道
    public static final String RESULT_TIMELINE_SHARE_CHANNEL = "https://goo.gl/UJBTXS";
    public static final String RESULT_TIMELINE_SHARE_A_CHANNEL = "https://goo.gl/gcgMtg";
    public static final String RESULT_TIMELINE_SHARE_B_CHANNEL = "https://goo.gl/FWpzY1";
    public static final String SETTING_FB_APP_INVITE_CHANNEL = "https://goo.gl/tGEp2M";
    public static final String RESULT_TWITTER_SHARE_CHANNEL = "https://goo.gl/b6QjZF";

    public static final String RESULT_SHARE_CONTENT_PICTURE = "http://xxx/d";
    public static final String RESULT_SHARE_CONTENT_PICTURE_FB = "http://xxx/bb";
    public static final String RESULT_SHARE_CONTENT_PICTURE_TW = "http://xxx/tw";
    public static final String RESULT_SHARE_CONTENT_PICTURE_SY = "http://xxx/sy";
    public static final String RESULT_SHARE_CONTENT_PICTURE_MS = "http://xxx/ms";
    public static final String SHARE_HOST_URL = "http://xxx/shares";

    public static final String HOSTNAME = "xxx";
    public static final String DEFUALT_BACKUP_IP = "203.0.113.10";

    public static final String BASE_BACKUP_IP = ""; //预留做更换备用IP用

    public static boolean sHaveUpdateAudio = true; //是否已经更新音频数据。默认是已经更新数据，主要是为了获得更新音频数据的时机，在生成json过程中，会把这值赋为false
    public static boolean sHaveUpdateImg = false; // 是否已经得到该次分享合成的图片
    public static boolean sUploadImgFinish = true; // 生成图片上传后赋为true；默认是true，是该次分享的图片已经生成，在刷新图片以及更新音频数据后赋值为false,等待分享的图片生成后再置为true

    public static String sTrackJson; //播放音乐的json数据
    public static String sSongName; //播放音乐名字
    public static String sSongDesc; //播放音乐描述
    public static int sMid; //歌曲mid
    public static String sScore; //片段歌曲分数
    public static String sDesc; //片段歌曲描述
    public static float sRankPercent; //超过百分几的用户

    public static int sHalloweenStatus = 0; // 1 看解说；2 分享
    public static int sHalloweenLevel = 0;

    /**
     * Created lazily by getCurrentShareUUID and kept until generateNewShareUUID replaces it, so
     * every caller in between sees the same id.
     */
    public static String sUUID;

    /**
     * Replaces the current id with a fresh random UUID, so later getCurrentShareUUID calls return
     * the new value.
     */
    public static void generateNewShareUUID() {
        sUUID = java.util.UUID.randomUUID().toString();
    }

    public static String getCurrentShareUUID() {
        // TextUtils.isEmpty is true for null or "", so the first call creates an id and later
        // calls return that same one.
        if(TextUtils.isEmpty(sUUID)) {
            generateNewShareUUID();
        }
        return sUUID;
    }

    /**
     * 获取结果页面具体分享的场景
     */
    public static int getSceneTypeOfResultPage() {
        // Fallback for any value without a case, such as RESULT_SHARE_SCENE_NORMAL_MUSIC (1) or
        // the default 0.
        int type = SCENE_RESULT_PAGE;
        switch (sResultShareScene) {
            // Both hall scenes map to one code; for example, sResultShareScene = 3 gives
            // SCENE_MUSIC_HALL (5).
            case RESULT_SHARE_SCENE_HALL_MASTER:
            case RESULT_SHARE_SCENE_HALL_NORMAL:
                type = SCENE_MUSIC_HALL;
                break;
            // All three copy-task scenes collapse to SCENE_COPY_CHALLENGE (15), so code that only
            // sees the returned value cannot tell them apart.
            case RESULT_SHARE_SCENE_COPY_SINGLE_TASK:
            case RESULT_SHARE_SCENE_CHRISTMAS_COPY:
            case RESULT_SHARE_SCENE_COPY_ACCUMULATIVE_TASK:
                type = SCENE_COPY_CHALLENGE;
                break;
            case ShareCommons.RESULT_SHARE_SCENE_VALENTINE:
                type = SCENE_VALENTINE;
                break;
            case RESULT_SHARE_SCENE_SONG_MIX:
                type = SCENE_SONG_MIX;
                break;
        }
        return type;
    }

    /**
     * 分享平台、界面、分享类型 匹配 链接
     * @param sharePlatform 分享平台
     * @param shareScene 分享场景
     * @return 对应的链接，没有匹配时为null
     */
    public static String getUrl(int sharePlatform, int shareScene) {
        // Stays null when no case or platform check matches, for example shareScene 0 or an
        // unlisted scene code.
        String url = null;
        switch (shareScene) {
            case ShareCommons.SCENE_MAIN_PAGE:
            case ShareCommons.SCENE_SETTING_PAGE:
                // Only these six platforms get a link here; for example, TYPE_TWITTER_SHARE (4) or
                // TYPE_QQ (10) on SCENE_MAIN_PAGE leave url null.
                if(sharePlatform == ShareCommons.TYPE_FB_INVITE
                        || sharePlatform == ShareCommons.TYPE_FB_MESSENGER
                        || sharePlatform == ShareCommons.TYPE_FB_GAME_REQUEST
                        || sharePlatform == ShareCommons.TYPE_SYSTEM_SHARE
                        || sharePlatform == ShareCommons.TYPE_WECHAT
                        || sharePlatform == ShareCommons.TYPE_WECHAT_TIMELINE) {
                    url = ShareCommons.RESULT_SHARE_PICTURE_H5_URL;
                }
                break;
            // These scenes ignore sharePlatform, so the result depends only on the static
            // sShareContentType.
            case ShareCommons.SCENE_RESULT_PAGE:
            case ShareCommons.SCENE_HALLOWEEN_MAIN_PG_DLG:
            case ShareCommons.SCENE_CHRISTMAS_CARD:
            case ShareCommons.SCENE_HALLOWEEN_RESULT_PG:
            case ShareCommons.SCENE_COLLECTION_SYS_SHARE:
            case ShareCommons.SCENE_MUSIC_HALL:
            case ShareCommons.SCENE_COPY_CHALLENGE:
            case ShareCommons.SCENE_VALENTINE:
            case ShareCommons.SCENE_SONG_MIX:
                if (ShareCommons.SHARE_CONTENT_TYPE_H5 == ShareCommons.sShareContentType
                        || ShareCommons.SHARE_CONTENT_TYPE_H5_PICTURE == ShareCommons.sShareContentType) {
                    // Reads the stored H5 link, with "" as the fallback, so this branch can return
                    // an empty string rather than null.
                    url = SharePreferenceHelper.getString("key_share_h5_url", "");
                } else {
                    // Picture, invite and red-package content types get no link in these scenes.
                    url = null;
                }
                break;
            // This group uses a different platform set from the main-page group: it includes
            // Twitter but no Facebook types, so TYPE_FB_MESSENGER on SCENE_TOP_CHARTS returns
            // null.
            case ShareCommons.SCENE_TOP_CHARTS:
            case ShareCommons.SCENE_SINGLES_RANKING:
            case ShareCommons.SCENE_TOP_CHARTS_CHANGE:
            case ShareCommons.SCENE_SINGLES_RANKING_NO1:
            case ShareCommons.SCENE_SUBSCRIPTION:
                if(sharePlatform == ShareCommons.TYPE_TWITTER_SHARE
                        || sharePlatform == ShareCommons.TYPE_SYSTEM_SHARE
                        || sharePlatform == ShareCommons.TYPE_WECHAT
                        || sharePlatform == ShareCommons.TYPE_WECHAT_TIMELINE) {
                    url = ShareCommons.RESULT_SHARE_PICTURE_H5_URL;
                }
                break;
        }
        // Callers must handle a null result, and in the result-page group also an empty one.
        return url;
    }
}
