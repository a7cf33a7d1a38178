/*
 * Cancels a pending captcha on broadcast by handing CaptchaBridge a failure result, finishing any
 * open captcha activity, telling VkTurnNotifier and removing its notification.
 */
package com.drarirel.app.vkturn

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.vpn.VkTurnNotifier

class VkTurnCaptchaCancelReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Report the captcha as failed, close its screen and drop the notification
        CaptchaBridge.deliverResult(Result.failure(Exception("cancelled")))
        // Nothing is finished when no captcha activity is registered, and an exception from finish
        // is swallowed so the notifier and notification steps still run.
        try { CaptchaBridge.captchaActivity?.finish() } catch (_: Exception) {}
        VkTurnNotifier.onCaptchaCancelled(context)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(VkTurnNotifier.NOTIFICATION_ID)
    }
}
