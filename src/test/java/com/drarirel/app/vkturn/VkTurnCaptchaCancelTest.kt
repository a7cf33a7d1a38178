/*
 * Checks the cancel path of the captcha notification under Robolectric. VkTurnNotifier.start and
 * notifyTurn post a notification whose content intent opens VkTurnCaptchaActivity, which registers
 * itself as CaptchaBridge.captchaActivity. Sending the notification's one action must fail
 * CaptchaBridge.result, finish that activity and clear the notifier's listening context.
 */
package com.drarirel.app.vkturn

import android.app.NotificationManager
import android.os.Looper
import app.vpn.VkTurnNotifier
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VkTurnCaptchaCancelTest {

    @Test
    fun cancelActionFailsTheCaptchaClosesItsScreenAndRemovesTheNotification() {
        val app = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        VkTurnNotifier.start(app)
        runBlocking { VkTurnNotifier.notifyTurn("https://captcha.test/solve?sid=1") }
        val notification = notifications.getNotification(VkTurnNotifier.NOTIFICATION_ID)

        // The user opens the captcha from the notification, then taps its cancel action instead.
        val opened = shadowOf(notification.contentIntent).savedIntent
        // setup() runs create, start and resume with the intent saved in the content
        // PendingIntent, as a tap on the notification would.
        val activity = Robolectric.buildActivity(VkTurnCaptchaActivity::class.java, opened).setup().get()
        assertSame(activity, CaptchaBridge.captchaActivity)
        notification.actions.single().actionIntent.send()
        // Idles the main looper so the work sent by the action intent has run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(CaptchaBridge.result.value!!.isFailure)
        assertTrue(activity.isFinishing)
        assertNull(notifications.getNotification(9007))
        assertNull(VkTurnNotifier.listeningContext)
    }
}
