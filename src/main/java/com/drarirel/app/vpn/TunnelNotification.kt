/*
 * Builds the ongoing, low-priority status notification of the tunnel services and puts a service
 * in the foreground with it. tunnelNotification creates the status channel when it is missing,
 * then picks a connecting or a connected text; the connected text shows the time elapsed since a
 * wall-clock start. startTunnelForeground passes the special-use service type only on releases
 * that take one.
 */
package com.drarirel.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.text.format.DateUtils
import androidx.core.app.NotificationCompat
import com.drarirel.app.R

/**
 * The status notification of the Xray and Aminyx services, on DrariRelService's channel:
 * "connecting to <server>" until [connectedSince] is set, then the server and the time since.
 */
internal fun tunnelNotification(context: Context, serverName: String?, connectedSince: Long?): Notification {
    val manager = context.getSystemService(NotificationManager::class.java)
    // The channel is created only when the lookup finds none, so an existing channel keeps its
    // settings. Without a manager no channel is created, and the notification still names the id.
    if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel_status), NotificationManager.IMPORTANCE_LOW).apply {
                description = context.getString(R.string.notification_channel_status_desc)
            },
        )
    }
    // Without a server name, the app's name is shown in the text.
    val server = serverName ?: context.getString(R.string.app_name)
    val text = if (connectedSince != null) {
        // connectedSince is wall-clock milliseconds, and a start in the future clamps to 0. For
        // example, 125,000 ms since the start gives 125 s, which formatElapsedTime shows as 2:05.
        val elapsedSec = maxOf(System.currentTimeMillis() - connectedSince, 0L) / 1000L
        context.getString(R.string.vpn_notification_connected_format, server, DateUtils.formatElapsedTime(elapsedSec))
    } else {
        context.getString(R.string.vpn_notification_connecting_format, server)
    }
    return NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_cdn)
        .setContentTitle(context.getString(R.string.vpn_brand_name))
        .setContentText(text)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .build()
}

/** Goes foreground as DrariRelService does: Android 14 and later need the service type. */
internal fun Service.startTunnelForeground(id: Int, notification: Notification) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // From API 34 the three-argument form is used with the special-use type; older releases
        // take the two-argument form without a type.
        startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
        startForeground(id, notification)
    }
}

/**
 * Every call uses this one id, so all tunnel notifications share one channel.
 */
private const val CHANNEL_ID = "somon_vpn_status"
