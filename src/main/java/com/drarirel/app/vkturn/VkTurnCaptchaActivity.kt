/*
 * Builds the captcha link, an answer field and a send button in code; sending passes the typed
 * text to CaptchaBridge as a success, clears notification 9007 and closes.
 * CaptchaBridge.captchaActivity points at this screen while it exists.
 */
package com.drarirel.app.vkturn

import android.app.Activity
import android.app.NotificationManager
import android.os.Bundle
import android.text.util.Linkify
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.vpn.VkTurnNotifier
import com.drarirel.app.R

/** Shows the relay's captcha link and hands the typed answer to the waiting VK TURN attempt. */
class VkTurnCaptchaActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CaptchaBridge.captchaActivity = this
        val link = TextView(this).apply {
            text = intent.getStringExtra(EXTRA_CAPTCHA_URL)
            autoLinkMask = Linkify.WEB_URLS
        }
        val answer = EditText(this).apply { setHint(R.string.vkturn_captcha_answer) }
        val send = Button(this).apply {
            setText(R.string.vkturn_captcha_send)
            setOnClickListener {
                // Empty text is still delivered as a success.
                CaptchaBridge.deliverResult(Result.success(answer.text.toString()))
                // The answer is given: its notification and cancel action are spent.
                getSystemService(NotificationManager::class.java)?.cancel(VkTurnNotifier.NOTIFICATION_ID)
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(link)
            addView(answer)
            addView(send)
        })
    }

    override fun onDestroy() {
        // Cleared only while it still points here, so a newer captcha screen created before this
        // one is destroyed keeps its reference.
        if (CaptchaBridge.captchaActivity === this) CaptchaBridge.captchaActivity = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_CAPTCHA_URL = "captcha_url"
    }
}
