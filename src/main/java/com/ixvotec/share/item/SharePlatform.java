/*
 * Base for sharing to one target platform: subclasses implement shareContent, getDestAppPkgName
 * takes the package from the EPlatform given at construction, and shareResultNotifyJNI passes a
 * type and a result to native code on the GL thread.
 */
package com.ixvotec.share.item;

import android.content.Context;

import com.ixvotec.share.EPlatform;
import com.ixvotec.share.IActivityResult;
import com.ixvotec.share.ShareContent;
import com.ixvotec.util.NativeUtil;

public abstract class SharePlatform implements IActivityResult {

    protected EPlatform platform;

    protected Context mContext;

    /**
     * Leaves platform null, so getDestAppPkgName throws NullPointerException until platform is
     * set.
     */
    public SharePlatform(Context mContext) {
        this.mContext = mContext;
    }

    public SharePlatform(Context context, EPlatform platform) {
        this.platform = platform;
        this.mContext = context;
    }

    /**
     * 分享
     */
    public abstract void shareContent(ShareContent shareContent);

    /**
     * 获取目标应用的包名
     */
    public String getDestAppPkgName() {
        return platform.getPkgName();
    }

    protected void finish() {
    }

    /**
     * 在GL线程中将分享结果回调给Cocos2dx
     */
    protected void shareResultNotifyJNI(int type, final int result) {
        NativeUtil.shareCallbackOnGLThread(type, result);
    }
}
