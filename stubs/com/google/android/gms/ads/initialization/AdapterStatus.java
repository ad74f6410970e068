// Stand-in for Google Mobile Ads (not served here): the state of one mediation adapter; the stand-in has no adapters, so none is ever listed.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
}
