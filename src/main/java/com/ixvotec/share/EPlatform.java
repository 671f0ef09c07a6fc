package com.ixvotec.share;

/**
 * Share target apps and their package names.
 */
public enum EPlatform {
    FACEBOOK("com.facebook.katana"),
    WECHAT("com.tencent.mm");

    private final String pkgName;

    EPlatform(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getPkgName() {
        return pkgName;
    }
}
