// Stand-in for the User Messaging Platform (not served here): the parameters of a consent info request; the stand-in needs none.
package com.google.android.ump;

public final class ConsentRequestParameters {
    ConsentRequestParameters() {
    }

    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
