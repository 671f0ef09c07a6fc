// Stand-in for the Google User Messaging Platform SDK (com.google.android.ump): request parameters (none are used).
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
