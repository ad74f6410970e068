// Stand-in for Google Play's install referrer service (com.android.vending's GetInstallReferrerService), which is
// not on this host. The real Install Referrer library binds to that service; a host without the Play Store
// registers this binder for it (the tests do, in MiscHost.installPlayReferrer), and it answers as Play does, with
// the referrer that the run or test sets in the system property haloswan.install_referrer (unset: an empty
// referrer), clicked a minute before the install began, an hour before it is asked.
package com.google.android.finsky.externalreferrer;

import android.os.Bundle;

public final class PlayReferrerServiceStandIn extends IGetInstallReferrerService.Stub {
    public static final String COMPONENT_PACKAGE = "com.android.vending";
    public static final String COMPONENT_CLASS = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
    public static final String BIND_ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    @Override
    public Bundle c(Bundle request) {
        long installBegin = System.currentTimeMillis() / 1000L - 3600L;
        Bundle details = new Bundle();
        details.putString("install_referrer", System.getProperty("haloswan.install_referrer", ""));
        details.putLong("referrer_click_timestamp_seconds", installBegin - 60L);
        details.putLong("install_begin_timestamp_seconds", installBegin);
        details.putLong("referrer_click_timestamp_server_seconds", installBegin - 60L);
        details.putLong("install_begin_timestamp_server_seconds", installBegin);
        details.putBoolean("google_play_instant", false);
        return details;
    }
}
