/*
 * Builds the VPN foreground notification and hands it to a VpnTaskRunnable posted on the main
 * thread, along with the service's notification generation and the connection id. showNotification
 * takes the service from its argument or else from CoreLifecycle.serviceRef, and does nothing when
 * neither is set. buildNotification registers the channel, sets the title from the state and
 * returns the notification. The NotificationManager is fetched once and cached in the object for
 * every later call.
 */
package app.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import app.vpn.VpnTaskRunnable
import com.fenrivel.haloswan.R
import com.fenrivel.haloswan.ui.MainActivity
import com.belvetec.ang.service.V2RayVpnService
import androidx.core.app.NotificationCompat
import org.strongswan.android.logic.VpnStateService

object NotificationHelper {

    /**
     * Filled by the first build from that service's context, then reused by later builds.
     */
    var notificationManager: NotificationManager? = null

    fun showNotification(
        service: V2RayVpnService?,
        state: VpnStateService.State,
        contentText: String,
        connectionId: Long
    ) {
        val ownerService = service
            ?: CoreLifecycle.serviceRef?.get() as V2RayVpnService?
            ?: return
        val n = buildNotification(ownerService, state, contentText)
        if (n != null) {
            // Read on the calling thread before posting, so the runnable gets the generation
            // current at build time.
            val vpnGeneration = ownerService.notificationGeneration
            // A new main-looper Handler per call lets callers on any thread post; the runnable
            // then runs on the main thread.
            Handler(Looper.getMainLooper()).post(
                VpnTaskRunnable(ownerService, vpnGeneration, connectionId, n, 0)
            )
        }
    }

    /** The foreground notification of ownerService for state, with contentText as its text. */
    @JvmStatic
    fun buildNotification(
        ownerService: V2RayVpnService,
        state: VpnStateService.State,
        contentText: String
    ): Notification? {
        val intent = Intent(ownerService, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12. FLAG_UPDATE_CURRENT with
        // request code 0 reuses one intent that reopens MainActivity.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val action = PendingIntent.getActivity(ownerService, 0, intent, flags)

        val channelId = "RAY_CH_ID_FOREGROUND"
        val channelName = "Background Service"

        // Low importance. Creating an already existing channel on each build keeps the user's
        // changes to it and updates only its name.
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW).apply {
            lightColor = Color.DKGRAY
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }

        if (notificationManager == null) {
            notificationManager = ownerService.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        notificationManager?.createNotificationChannel(channel)

        var title = ownerService.getString(R.string.main_vpn)
        // Matched by the ordinal of VpnStateService.State.
        when (state.ordinal) {
            2 ->
                title += " " + ownerService.getString(R.string.main_connected)
            1 ->
                title += " " + ownerService.getString(R.string.main_connecting)
            4 ->
                title += " " + ownerService.getString(R.string.main_connection_init)
            else -> {}
        }

        val content = contentText
        // Ongoing and without a timestamp, so it cannot be swiped away and shows no time; tapping
        // it opens MainActivity.
        return NotificationCompat.Builder(ownerService, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentTitle(title)
            .setContentText(content)
            .setOngoing(true)
            .setContentIntent(action)
            .setShowWhen(false)
            .build()
    }
}
