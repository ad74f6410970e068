package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import androidx.core.app.ServiceCompat;

/**
 * Puts the strongSwan service in the foreground under its notification id 1999 on API level 34
 * and up, where the foreground service type must be named: a VPN service is system exempted.
 */
public final class ForegroundStarter {
    public static void start(Service service, Notification notification) {
        ServiceCompat.startForeground(service, 1999, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }
}
