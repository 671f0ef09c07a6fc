// Stand-in for the Google Mobile Ads SDK (classic, play-services-ads): an ad request, built with an optional request agent.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder setRequestAgent(String requestAgent) { return this; }

        public AdRequest build() { return new AdRequest(); }
    }
}
