package app.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import com.drarirel.app.R
import com.drarirel.app.vkturn.VkTurnCaptchaActivity
import com.drarirel.app.vkturn.VkTurnCaptchaCancelReceiver

/**
 * The VK TURN relay's user-facing side: while a relay session is being set up, [listeningContext] holds the
 * app context, and a captcha the relay needs is shown as notification 9007.
 */
object VkTurnNotifier {
    const val NOTIFICATION_ID = 9007
    private const val CHANNEL_ID = "somon_vkturn"

    /** The app context while VK TURN events are awaited, null otherwise. */
    @Volatile
    @JvmStatic
    var listeningContext: Context? = null
        private set

    @JvmStatic
    fun start(context: Context) {
        listeningContext = context.applicationContext
    }

    /** Stops listening and removes the captcha notification. */
    @JvmStatic
    fun dismiss(context: Context) {
        listeningContext = null
        context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }

    /** The user gave up on the captcha: the relay attempt ends like a dismissal. */
    @JvmStatic
    fun onCaptchaCancelled(context: Context) = dismiss(context)

    /** Asks the user to solve the relay's captcha; does nothing while no one listens. */
    @JvmStatic
    suspend fun notifyTurn(captchaUrl: String?) {
        val context = listeningContext ?: return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, context.getString(R.string.vkturn_channel), NotificationManager.IMPORTANCE_HIGH))
        val cancel = PendingIntent.getBroadcast(
            context, 0, Intent(context, VkTurnCaptchaCancelReceiver::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, VkTurnCaptchaActivity::class.java).putExtra(VkTurnCaptchaActivity.EXTRA_CAPTCHA_URL, captchaUrl),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        manager.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_cdn)
                .setContentTitle(context.getString(R.string.vkturn_captcha_title))
                .setContentText(captchaUrl)
                .setContentIntent(open)
                .addAction(R.drawable.ic_action_disconnect, context.getString(R.string.action_cancel), cancel)
                .build(),
        )
    }

    @JvmStatic
    fun telephonyManager(context: Context): TelephonyManager? = context.getSystemService(TelephonyManager::class.java)
}
