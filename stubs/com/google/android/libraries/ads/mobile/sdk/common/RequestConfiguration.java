// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk): request settings.
package com.google.android.libraries.ads.mobile.sdk.common;

public class RequestConfiguration {
    public enum TagForChildDirectedTreatment { TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED, TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE, TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE }

    private final TagForChildDirectedTreatment tagForChildDirectedTreatment;

    RequestConfiguration(TagForChildDirectedTreatment tag) {
        this.tagForChildDirectedTreatment = tag;
    }

    public TagForChildDirectedTreatment getTagForChildDirectedTreatment() {
        return tagForChildDirectedTreatment;
    }

    /**
     * Only the child-directed tag can be set in this stub; the SDK's builder also takes settings
     * such as test device ids and the maximum ad content rating.
     */
    public static class Builder {
        private TagForChildDirectedTreatment tag = TagForChildDirectedTreatment.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;

        public Builder setTagForChildDirectedTreatment(TagForChildDirectedTreatment tag) {
            this.tag = tag;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(tag);
        }
    }
}
