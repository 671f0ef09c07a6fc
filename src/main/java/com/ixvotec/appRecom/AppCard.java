/*
 * Holds one recommended-app card, built from a JSON object or from JSON text, and turns it back
 * into JSON for storage or display. Missing keys fall back to the org.json defaults: 0 for ints
 * and "" for strings, so a card with no "card_id" gets id 0. toObject builds a fresh object for
 * the pending-reward list. toJson serializes the kept source object with a local icon path added.
 */
package com.ixvotec.appRecom;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class_Name: AppCard
 * Function_Describe:卡片数据
 */
public class AppCard {

    /**
     * Used as the suffix of the per-card preference keys and as the cache key for the card's last
     * award time.
     */
    public int card_id;//卡片ID
    public int priority;//优先级
    public int scene_type;//卡片场景
    public int reward_counts;//奖品数值
    /**
     * Compared with the card's consecutive-show counter when a card is picked; that counter is
     * reset once every card has been passed over.
     */
    public int continue_show_max;//连续出现最大次数
    /**
     * Checked only for the popup scene, against a lifetime show counter.
     */
    public int total_show_max; //总的最大出现次数
    public int interval_show;//间隔 次数
    public String pkg;//拉起包名
    public String image_url;//图片地址
    public String title;//标题
    public String subtitle;//副标题
    public String button_txt;//按钮文字
    public String url;//下载链接
    public int jumpType;//跳转类型
    public String image_path;//图片本地路径

    /**
     * The very object passed in or parsed, so toJson writes into it.
     */
    public JSONObject jsonData;//原始数据

    public AppCard(JSONObject obj) {
        this.card_id = obj.optInt("card_id");
        this.priority = obj.optInt("priority");
        this.scene_type = obj.optInt("scene_type");
        this.reward_counts = obj.optInt("reward_counts");
        this.continue_show_max = obj.optInt("continue_show_max");
        this.total_show_max = obj.optInt("total_show_max");
        this.pkg = obj.optString("pkg");
        this.image_url = obj.optString("image_url");
        this.title = obj.optString("title");
        this.subtitle = obj.optString("subtitle");
        this.button_txt = obj.optString("button_txt");
        this.url = obj.optString("url");
        this.jumpType = obj.optInt("jumpType");
        this.image_path = obj.optString("image_path");
        this.interval_show = obj.optInt("interval_show");
        this.jsonData = obj;
    }

    /**
     * With no image URL the source JSON is returned unchanged. Otherwise the icon file path
     * derived from the URL is stored under "image_path" first, so the receiver can load the cached
     * file. "" is returned only when put throws.
     */
    public String toJson() {
        try {
            //有图片地址时，补上本地图片路径
            if (TextUtils.isEmpty(image_url)) {
                return jsonData.toString();
            }
            jsonData.put("image_path", AppCardImageLoader.getIconPath(image_url));
            return jsonData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * If the text is not valid JSON the exception is only printed, and every field keeps its
     * default: ids 0, strings and jsonData null.
     */
    public AppCard(String data) {
        try {
            JSONObject obj = new JSONObject(data);
            this.card_id = obj.optInt("card_id");
            this.priority = obj.optInt("priority");
            this.scene_type = obj.optInt("scene_type");
            this.reward_counts = obj.optInt("reward_counts");
            this.continue_show_max = obj.optInt("continue_show_max");
            this.total_show_max = obj.optInt("total_show_max");
            this.interval_show = obj.optInt("interval_show");
            this.pkg = obj.optString("pkg");
            this.image_url = obj.optString("image_url");
            this.title = obj.optString("title");
            this.subtitle = obj.optString("subtitle");
            this.button_txt = obj.optString("button_txt");
            this.url = obj.optString("url");
            this.jumpType = obj.optInt("jumpType");
            this.image_path = obj.optString("image_path");
            this.jsonData = obj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the fields into a new object rather than the source JSON. image_path is left out, so
     * a card stored this way reads back with an empty image_path.
     */
    public JSONObject toObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("card_id", this.card_id);
            obj.put("priority", this.priority);
            obj.put("scene_type", this.scene_type);
            obj.put("reward_counts", this.reward_counts);
            obj.put("continue_show_max", this.continue_show_max);
            obj.put("total_show_max", this.total_show_max);
            obj.put("interval_show", this.interval_show);
            obj.put("pkg", this.pkg);
            obj.put("image_url", this.image_url);
            obj.put("title", this.title);
            obj.put("subtitle", this.subtitle);
            obj.put("button_txt", this.button_txt);
            obj.put("url", this.url);
            obj.put("jumpType", this.jumpType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
