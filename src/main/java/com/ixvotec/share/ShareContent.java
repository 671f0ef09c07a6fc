/*
 * Plain holder that share code fills and a platform such as DefaultPlatform reads; it does no
 * checking, so any field may be null or zero.
 */
package com.ixvotec.share;

/**
 * What one share sends: text, an optional image file or URL, a link, and the share type and scene
 * (ShareCommons.TYPE_* and SCENE_*).
 */
public class ShareContent {
    private String desc;
    /**
     * A local file path; DefaultPlatform attaches it only when that file exists, and otherwise
     * sends plain text.
     */
    private String imgPath;
    private String imageUrl;
    /**
     * DefaultPlatform appends this after the description with one space between them.
     */
    private String targetUrl;
    private String title;
    /**
     * Zero or a negative value makes DefaultPlatform fall back to ShareCommons.TYPE_SYSTEM_SHARE.
     */
    private int shareType;
    private int scene;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }

    public void setShareTypeAndScene(int shareType, int scene) {
        this.shareType = shareType;
        this.scene = scene;
    }
}
