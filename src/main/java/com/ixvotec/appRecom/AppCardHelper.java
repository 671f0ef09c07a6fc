/*
 * Picks which recommended-app card to show for a scene, counts per-card shows and clicks, and
 * grants rewards once a promoted package is installed. pickCard parses the card list and sorts it
 * by priority. It then filters the list through preference counters and getCardStatus;
 * saveCardShowCounts and saveCardClickCounts feed those counters. saveAwardCard adds a card to a
 * pending list, stored as a JSON array string in preferences. addCardAward later walks that list
 * and passes each installed card to awardCard, which removes it, queues the grant and records the
 * award time that blocks the card for seven days.
 */
package com.ixvotec.appRecom;

import android.os.Handler;
import android.text.TextUtils;

import com.ixvotec.system.RuntimeCheck;
import com.ixvotec.tile2.GameApp;
import com.ixvotec.tile2.ui.TipsGetGiftSuccedDialog;
import com.ixvotec.util.CNodeHandler;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.util.NetUtil;
import com.ixvotec.util.Commons;
import com.ixvotec.util.concurrent.BackgroundThread;
import com.ixvotec.util.preferences.AppRecommendPreferencesUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class_Name: AppCardHelper
 * Function_Describe:应用推荐单例类
 */
public class AppCardHelper {

    private static AppCardHelper instance;

    /**
     * 获取单例
     */
    public static AppCardHelper getInstance() {
        // Built lazily on the first call; the lock stops two threads from each creating an
        // instance.
        if (instance == null) {
            synchronized (AppCardHelper.class) {
                if (instance == null) {
                    instance = new AppCardHelper();
                }
            }
        }
        return instance;
    }


    /**
     * 预加载卡片 数据逻辑
     */
    public void preloadAppCardData() {
        // Outside the UI process nothing is scheduled.
        if (!RuntimeCheck.IsUIProcess()) return;
        BackgroundThread.post(new Runnable() {
            public void run() {
                boolean isWifi = !AppCardUtils.isWifiNetworkAvailable(GameApp.mContext);
                boolean isNetWork = NetUtil.isNetworkAvailable(GameApp.mContext);
                String[] appArr = {""};

                for (String anAppArr : appArr) {
                    String type = "";

                    if (TextUtils.isEmpty(type)) continue;
                    List<AppCard> appList = parseCards(type);

                    if (appList != null && appList.size() > 0) {
                        Collections.sort(appList, new PriorityComparator());

                        for (AppCard cInfo : appList) {
                            AppCardImageLoader.startLoadImage(cInfo, anAppArr, isNetWork, isWifi);
                        }
                    }
                }
            }
        });
    }


    /**
     * 把数据包装成类
     */
    private List<AppCard> parseCards(String data) {
        // Each element of the "data" array becomes one card, in array order. On a JSON parse error
        // null is returned, and callers treat it like an empty list.
        List<AppCard> todoList = new ArrayList<AppCard>();
        try {
            JSONObject obj = new JSONObject(data);
            JSONArray array = obj.optJSONArray("data");
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsonObj = array.optJSONObject(i);
                AppCard info = new AppCard(jsonObj);
                todoList.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return todoList;
    }


    /**
     * 拿到当前卡片的状态
     */
    private int getCardStatus(AppCard appInfo) {
        //已经安装

        if (Commons.isHasPackage(appInfo.pkg)) {
            // Status codes: 0 showable, 1 package installed, 2 icon not cached, 3 rewarded within
            // seven days. The checks run in this order, so an installed app reports 1 even when
            // its icon is missing.
            return 1;
        }

        //图片没有缓存下来
        if (!AppCardImageLoader.isCacheIcon(appInfo.image_url)) {
            return 2;
        }

        //7天内已经领过礼包了
        String timeValue = CacheUtils.get(GameApp.mContext).getAsString(String.valueOf(appInfo.card_id));
        if (!TextUtils.isEmpty(timeValue)) {
            try {
                long preTime = Long.valueOf(timeValue);
                // getDayInterval counts calendar days, so an award made late yesterday gives 1 and
                // blocks the card; at 7 days it is showable again. A non-numeric value is ignored
                // and the card counts as showable.
                if (preTime > 0 && AppCardUtils.getDayInterval(preTime, System.currentTimeMillis()) < 7) {
                    return 3;
                }
            } catch (Exception e) {

            }
        }
        return 0;
    }


    /**
     * 得到已经安装卡片
     */
    private List<AppCard> loadInstalledCards() {
        // Always returns a list; an absent or empty preference gives an empty one.
        String obj = AppRecommendPreferencesUtils.getString(AppCardUtils.CARD_INSTALL);
        if (TextUtils.isEmpty(obj)) return new ArrayList<AppCard>();

        List<AppCard> infoList = new ArrayList<AppCard>();
        try {
            JSONArray array = new JSONArray(obj);
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsonObj = array.optJSONObject(i);
                AppCard info = new AppCard(jsonObj);
                infoList.add(info);
            }
        } catch (JSONException e) {

            // A value that is not a JSON array is retried as a single card object; if that also
            // fails the list stays empty.
            try {
                JSONObject jsonObject = new JSONObject(obj);
                AppCard info = new AppCard(jsonObject);
                infoList.add(info);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            e.printStackTrace();
        }
        return infoList;
    }

    /**
     * 领取一个卡片奖励
     */
    private void awardCard(final AppCard appInfo) {
        // Item-recommendation cards only trigger the recommendation check and record the award
        // time. They add nothing to the daily award total and show no dialog.
        if (appInfo.scene_type == AppCardUtils.AWARD_RECOM) {
            removeInstalledCard(appInfo);
            CNodeHandler.addTask(new CNodeHandler.HandleTask() {
                @Override
                public void execute() {
                    //道具推荐
                    NativeUtil.notifyCheckRecommendInstalled();
                    // The card leaves the pending list before the task is queued and gets its
                    // award time only inside the task, after the grant.
                    CacheUtils.get(GameApp.mContext).put(String.valueOf(appInfo.card_id), String.valueOf(System.currentTimeMillis()));
                }
            });
        } else {
            NativeUtil.DiamondToLogFile("gold_source_card_install=" + appInfo.scene_type + ", =" + appInfo.card_id);
            // Counted in today's award total at once, so the next pickCard call sees it.
            saveAwardMaxOfDay();
            removeInstalledCard(appInfo);
            CNodeHandler.addTask(new CNodeHandler.HandleTask() {
                @Override
                public void execute() {
                    // The card's scene_type doubles as the reward kind; any value other than
                    // diamond or gold grants nothing here.
                    if (appInfo.scene_type == AppCardUtils.AWARD_DIAMOND) {
                        NativeUtil.addDiamonds(AppCardUtils.APP_CARD_AWARD_CODE, appInfo.reward_counts);
                    } else if (appInfo.scene_type == AppCardUtils.AWARD_GOLD) {
                        NativeUtil.modifyGold(true, appInfo.reward_counts, "");
                    }
                    //道具推荐
                    NativeUtil.notifyCheckRecommendInstalled();
                    CacheUtils.get(GameApp.mContext).put(String.valueOf(appInfo.card_id), String.valueOf(System.currentTimeMillis()));
                }
            });

            // Handler() binds to the calling thread's Looper, and the dialog appears half a second
            // after the grant is queued.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    TipsGetGiftSuccedDialog.showTipsGetSuccedDialog(GameApp.mContext, appInfo.reward_counts, appInfo.scene_type);
                }
            }, 500);

        }

    }


    /**
     * @param appInfo 从卡片缓存数据中删除 本卡片
     */
    private void removeInstalledCard(AppCard appInfo) {
        // Only the first entry with a matching card_id is removed, and the list is rewritten
        // through toObject even if nothing matched. An empty stored list is left untouched.
        List<AppCard> infoList = loadInstalledCards();
        if (infoList != null && infoList.size() > 0) {
            int len = infoList.size();
            for (int i = 0; i < len; i++) {
                AppCard info = infoList.get(i);
                if (appInfo.card_id == info.card_id) {
                    infoList.remove(i);
                    break;
                }
            }

            JSONArray array = new JSONArray();
            for (AppCard li : infoList)
                array.put(li.toObject());
            AppRecommendPreferencesUtils.putString(AppCardUtils.CARD_INSTALL, array.toString());
        }
    }


    /**
     * 验证所有已保存卡片的安装情况，已安装的发放奖励
     */
    public void addCardAward() {
        BackgroundThread.post(new Runnable() {
            public void run() {
                // The lock serializes overlapping runs. awardCard reloads and rewrites the stored
                // list, so a card awarded in one run is already gone when the next run loads it.
                synchronized (AppCardHelper.this) {
                    // awardCard never changes this snapshot, so indexing through it stays valid
                    // while the stored list shrinks.
                    List<AppCard> list = loadInstalledCards();
                    if (list == null || list.size() == 0) return;
                    int len = list.size();
                    for (int i = 0; i < len; i++) {
                        AppCard info = list.get(i);
                        if (Commons.isHasPackage(info.pkg)) {
                            awardCard(info);
                        }
                    }
                }
            }
        });

    }

    /**
     * @param scene_type 场景值
     * @return json 字符串（未成功：""）
     */
    public String getShowCardData(int scene_type) {
        String data = "";
        if (TextUtils.isEmpty(data)) {
            logEvent(5, scene_type, 0, "");
            return data;
        }

        AppCard info = pickCard(data, scene_type, 0);
        if (info != null) {
            return info.toJson();
        } else {
            return "";
        }
    }

    /**
     * @param data               卡片数据
     * @param scene_type         场景值
     * @param continue_show_max 当天领取次数上限
     */
    private AppCard pickCard(String data, int scene_type, int continue_show_max) {
        List<AppCard> appList = parseCards(data);
        // The daily key is the award prefix plus the year-and-day string, so the count starts
        // fresh each calendar day.
        String key = AppCardUtils.AWARD_MAX_KEY + AppCardUtils.getYearConcatDay();
        int awardNum = AppRecommendPreferencesUtils.getInt(key);
        AppCard info = null;
        // Stops before any card is examined once today's award total reaches the given limit.
        if (awardNum >= continue_show_max) {
            logEvent(4, scene_type, 0, "");
            return null;
        }
        if (appList != null && appList.size() > 0) {
            Collections.sort(appList, new PriorityComparator());

            // First pass, in descending priority: returns the first card that is unclicked, was
            // shown fewer than continue_show_max times and has status 0.
            for (AppCard cInfo : appList) {
                int showNum = AppRecommendPreferencesUtils.getInt(AppCardUtils.CARD_SHOW_COUNTS + cInfo.card_id);
                boolean click = AppRecommendPreferencesUtils.getBoolean(AppCardUtils.CARD_CLICK + cInfo.card_id);

                // For the popup scene, a card whose lifetime show total has reached total_show_max
                // is skipped in both passes.
                if (scene_type == AppCardUtils.POPUP_SCENE) {
                    int totalInt = AppRecommendPreferencesUtils.getInt(AppCardUtils.CARD_SHOW_MAX_COUNTS + cInfo.card_id);
                    if (totalInt >= cInfo.total_show_max) {
                        continue;
                    }
                }
                //判断点击没有
                if (!click) {
                    //判断展示次数是否达到最大值
                    if (showNum < cInfo.continue_show_max) {
                        int status = getCardStatus(cInfo);
                        if (status == 0) {
                            return cInfo;
                        }
                    }
                }
            }
            // Second pass, reached when no card qualified: each card not skipped has its
            // consecutive-show count and click flag cleared, and the first with status 0 is kept.
            // Example: A (priority 5, max 2) was shown twice and B (priority 3) was clicked, so
            // both fail the first pass. Here both are reset, and A is returned if it has status 0.
            int len = appList.size();
            for (int i = 0; i < len; i++) {
                AppCard cInfo = appList.get(i);
                if (scene_type == AppCardUtils.POPUP_SCENE) {
                    int totalInt = AppRecommendPreferencesUtils.getInt(AppCardUtils.CARD_SHOW_MAX_COUNTS + cInfo.card_id);
                    if (totalInt >= cInfo.total_show_max) {
                        continue;
                    }
                }

                AppRecommendPreferencesUtils.putInt(AppCardUtils.CARD_SHOW_COUNTS + cInfo.card_id, 0);
                AppRecommendPreferencesUtils.putBoolean(AppCardUtils.CARD_CLICK + cInfo.card_id, false);
                int status = getCardStatus(cInfo);
                //找一个可以显示的数据
                if (status == 0 && info == null) {
                    info = cInfo;
                }
                //走完一圈，都不可以显示
                if (info == null && i == (len - 1)) {
                    logEvent(status, scene_type, cInfo.card_id, cInfo.pkg);
                }

            }
        }
        return info;
    }


    /**
     * 上报已安装应用
     */
    public void reportAppInstallByCloud() {
        String data = "";
        if (TextUtils.isEmpty(data)) return;
        List<String> pkgList = AppCardUtils.splitString(data);
        if (pkgList != null) {
            pkgList.size();
        }
    }


    /**
     * 领取卡片奖励
     */
    public void saveAwardCard(String data) {

        // Unparsable text leaves pkg null and returns here, as does a card with no package.
        AppCard info = new AppCard(data);
        if (TextUtils.isEmpty(info.pkg)) return;

        List<AppCard> infoList = loadInstalledCards();
        if (infoList != null) {
            boolean isExist = false;
            int len = infoList.size();
            for (int i = 0; i < len; i++) {
                AppCard li = infoList.get(i);
                if (info.card_id == li.card_id) {
                    isExist = true;
                    break;
                }
            }

            // A card whose card_id is already pending is not added again.
            if (!isExist) {
                infoList.add(info);
                JSONArray array = new JSONArray();
                for (AppCard li : infoList)
                    array.put(li.toObject());
                AppRecommendPreferencesUtils.putString(AppCardUtils.CARD_INSTALL, array.toString());

            }
        }
    }


    /**
     * 保存今天领取的次数
     */
    public void saveAwardMaxOfDay() {
        String key = AppCardUtils.AWARD_MAX_KEY + AppCardUtils.getYearConcatDay();
        int num = AppRecommendPreferencesUtils.getInt(key);
        // -1 is read as no count yet, so the first award of the day stores 1.
        if (num == -1) num = 0;
        AppRecommendPreferencesUtils.putInt(AppCardUtils.AWARD_MAX_KEY + AppCardUtils.getYearConcatDay(), num + 1);
    }

    /**
     * @param data 根据数据 获取卡片ID，标记卡片被点击
     */
    public void saveCardClickCounts(String data) {
        AppCard info = new AppCard(data);
        // Id 0, from a missing key or unparsable text, is not recorded.
        if (info.card_id != 0) {
            AppRecommendPreferencesUtils.putBoolean(AppCardUtils.CARD_CLICK + info.card_id, true);
        }
    }


    /**
     * 保存卡片的展示次数
     *
     * @param cardId 卡片ID
     */
    public void saveCardShowCounts(int cardId) {
        // Raises both counters: the consecutive count that pickCard compares and resets, and the
        // lifetime total that only the popup scene checks.
        int num = AppRecommendPreferencesUtils.getInt(AppCardUtils.CARD_SHOW_COUNTS + cardId);
        if (num == -1) {
            num = 0;
        }
        AppRecommendPreferencesUtils.putInt(AppCardUtils.CARD_SHOW_COUNTS + cardId, num + 1);


        int totalNum = AppRecommendPreferencesUtils.getInt(AppCardUtils.CARD_SHOW_MAX_COUNTS + cardId);
        if (totalNum == -1) totalNum = 0;
        AppRecommendPreferencesUtils.putInt(AppCardUtils.CARD_SHOW_MAX_COUNTS + cardId, totalNum + 1);

    }


    private void logEvent(int status, int scene, int card_id, String pkg) {

    }

    /**
     * 按优先级大小，从大到小排列
     */
    static class PriorityComparator implements Comparator<AppCard> {
        /**
         * Collections.sort is stable, so cards with equal priority keep their order from the data
         * array.
         */
        public int compare(AppCard o1, AppCard o2) {
            if (o1.priority < o2.priority)
                return 1;
            else if (o1.priority == o2.priority)
                return 0;
            else
                return -1;
        }
    }
}
