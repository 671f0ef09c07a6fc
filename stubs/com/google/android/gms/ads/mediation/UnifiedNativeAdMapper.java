// Stand-in for the Google Mobile Ads SDK (classic, play-services-ads) mediation API: a native ad's assets as the adapter maps them.
package com.google.android.gms.ads.mediation;

import android.view.View;
import com.google.android.gms.ads.formats.NativeAd;
import java.util.List;
import java.util.Map;

public abstract class UnifiedNativeAdMapper {
    private String headline;
    private String body;
    private String callToAction;
    private Double starRating;
    private String store;
    private String advertiser;
    private String price;
    private NativeAd.Image icon;
    private List<NativeAd.Image> images;
    private boolean overrideImpressionRecording;
    private boolean overrideClickHandling;

    public String getHeadline() { return headline; }

    public void setHeadline(String headline) { this.headline = headline; }

    public String getBody() { return body; }

    public void setBody(String body) { this.body = body; }

    public String getCallToAction() { return callToAction; }

    public void setCallToAction(String callToAction) { this.callToAction = callToAction; }

    public Double getStarRating() { return starRating; }

    public void setStarRating(Double starRating) { this.starRating = starRating; }

    public String getStore() { return store; }

    public void setStore(String store) { this.store = store; }

    public String getAdvertiser() { return advertiser; }

    public void setAdvertiser(String advertiser) { this.advertiser = advertiser; }

    public String getPrice() { return price; }

    public void setPrice(String price) { this.price = price; }

    public NativeAd.Image getIcon() { return icon; }

    public void setIcon(NativeAd.Image icon) { this.icon = icon; }

    public List<NativeAd.Image> getImages() { return images; }

    public void setImages(List<NativeAd.Image> images) { this.images = images; }

    /**
     * Both override flags are only stored, with no getters here; the SDK's mapper offers getters
     * so it can tell whether the adapter records impressions and handles clicks itself.
     */
    public void setOverrideImpressionRecording(boolean override) { overrideImpressionRecording = override; }

    public void setOverrideClickHandling(boolean override) { overrideClickHandling = override; }

    public void trackViews(View containerView, Map<String, View> clickableAssetViews,
            Map<String, View> nonClickableAssetViews) {}

    public void untrackView(View view) {}
}
