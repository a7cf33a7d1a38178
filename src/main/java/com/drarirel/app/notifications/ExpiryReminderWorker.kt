/*
 * A WorkManager job that posts an expiry reminder when the account still has access, its cached
 * expiry is less than three days ahead, and no reminder went out in the last 24 hours. The
 * last-reminder time lives in the auth store's preferences and is written only after the
 * notification is posted, so a run that returns early leaves it untouched.
 */
package com.drarirel.app.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.account.EntitlementCache
import app.connect.AuthStore
import com.drarirel.app.R
import dagger.hilt.android.EntryPointAccessors

/**
 * Reminds the user, at most once a day, that the subscription ends within three days.
 */
class ExpiryReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    interface WorkerEntryPoint {
        fun entitlementCache(): EntitlementCache
        fun authStore(): AuthStore
    }

    override fun doWork(): Result {
        val entry = EntryPointAccessors.fromApplication(applicationContext, WorkerEntryPoint::class.java)
        val now = System.currentTimeMillis()
        val expiresAt = entry.entitlementCache().prefs.getLong("expires_at", 0L)
        val prefs = entry.authStore().prefs
        // An expiry already past, or no stored expiry (default 0), also makes the difference
        // negative, so hasAccess alone decides those cases.
        val endsSoon = entry.entitlementCache().hasAccess() && expiresAt - now < 3 * DAY_MS
        // E.g. a reminder posted 20 hours ago gives 20 h < 24 h, so this run ends without
        // notifying.
        if (!endsSoon || now - prefs.getLong("last_reminder_at", 0L) < DAY_MS) return Result.success()
        val manager = applicationContext.getSystemService(NotificationManager::class.java) ?: return Result.success()
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, applicationContext.getString(R.string.notification_channel_account), NotificationManager.IMPORTANCE_DEFAULT))
        manager.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_cdn)
                .setContentTitle(applicationContext.getString(R.string.reminder_expiry_title))
                .setAutoCancel(true)
                .build(),
        )
        prefs.edit().putLong("last_reminder_at", now).putBoolean("purchase_reminder_shown", true).apply()
        return Result.success()
    }

    companion object {
        const val CHANNEL_ID = "somon_account"
        private const val NOTIFICATION_ID = 1002
        private const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}
