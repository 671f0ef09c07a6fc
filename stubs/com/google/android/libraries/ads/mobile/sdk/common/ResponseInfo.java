// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk): what served an ad.
package com.google.android.libraries.ads.mobile.sdk.common;

import android.os.Bundle;

public class ResponseInfo {
    private final String responseId;
    private final String adapterClassName;
    private final Bundle responseExtras;
    private final AdSourceResponseInfo loadedAdSourceResponseInfo;

    public ResponseInfo(String responseId, String adapterClassName, Bundle responseExtras, AdSourceResponseInfo loadedAdSourceResponseInfo) {
        this.responseId = responseId;
        this.adapterClassName = adapterClassName;
        this.responseExtras = responseExtras;
        this.loadedAdSourceResponseInfo = loadedAdSourceResponseInfo;
    }

    public String getResponseId() {
        return responseId;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }

    public Bundle getResponseExtras() {
        return responseExtras;
    }

    public AdSourceResponseInfo getLoadedAdSourceResponseInfo() {
        return loadedAdSourceResponseInfo;
    }

    /**
     * This gives only the response id and adapter class; the SDK's version gives a JSON text that
     * also lists the adapter responses.
     */
    @Override
    public String toString() {
        return "ResponseInfo{" + responseId + ", " + adapterClassName + "}";
    }
}
