// Stand-in for the Google Mobile Ads SDK (classic, play-services-ads): a major.minor.micro version.
package com.google.android.gms.ads;

public final class VersionInfo {
    public final int major;
    public final int minor;
    public final int micro;

    public VersionInfo(int major, int minor, int micro) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
    }
}
