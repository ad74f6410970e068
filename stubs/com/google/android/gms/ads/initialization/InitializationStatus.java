// Stand-in for Google Mobile Ads (not served here): the state of the mediation adapters after initialisation.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
