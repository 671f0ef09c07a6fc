/*
 * Holds one notification's id, title, content, icon and quiet period in days. The constructor
 * first applies the given defaults, then overlays every field that data parses to as JSON when
 * present and non-null. A JSON error restores the defaults.
 */
package com.ixvotec.notification.data;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationMsg {
    private int id;

    private String title;

    private String content;

    private String icon;

    /**
     * Defaults to 30, and setDefaults also resets it to 30.
     */
    private int silentDays = 30;

    public NotificationMsg(String key, String defaultTitle, String defaultContent) {
        //加载默认数据
        setDefaults(defaultTitle, defaultContent);
        String data = "";
        new StringBuilder().append("NotificationMsg key :").append(key).append(" data : ").append(data);
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonMsg = new JSONObject(data);
                // Each field is copied only when present and non-null, so a JSON null keeps the
                // default. getInt throws JSONException on a non-numeric value, which sends control
                // to the catch.
                if (jsonMsg.has("id") && !jsonMsg.isNull("id")) {
                    id = jsonMsg.getInt("id");
                }
                if (jsonMsg.has("title") && !jsonMsg.isNull("title")) {
                    title = jsonMsg.getString("title");
                }
                if (jsonMsg.has("content") && !jsonMsg.isNull("content")) {
                    content = jsonMsg.getString("content");
                }
                if (jsonMsg.has("icon") && !jsonMsg.isNull("icon")) {
                    icon = jsonMsg.getString("icon");
                }
                if (jsonMsg.has("quiet_period_days") && !jsonMsg.isNull("quiet_period_days")) {
                    // optInt falls back to 30 on a non-numeric value instead of throwing.
                    this.silentDays = jsonMsg.optInt("quiet_period_days", 30);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // setDefaults does not touch icon, so an icon parsed before a later failing field
                // survives the reset.
                setDefaults(defaultTitle, defaultContent);
            }
        }
    }

    private void setDefaults(String title, String content) {
        this.id = 0;
        this.title = title;
        this.content = content;
        this.silentDays = 30;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /**
     * Returns null unless the JSON supplied an icon.
     */
    public String getIcon() {
        return icon;
    }

    public int getSilentDays() {
        return silentDays;
    }
}
