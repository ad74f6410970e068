// Stand-in for Google Mobile Ads (not served here): told what an ad earned once it is shown.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
