// Stand-in for Google Mobile Ads (not served here): an ad request; it carries nothing the placeholder ads need.
package com.google.android.gms.ads;

public final class AdRequest {
    AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
