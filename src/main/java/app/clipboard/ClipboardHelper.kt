/*
 * Copies plain text to the system clipboard; does nothing when no clipboard service is returned.
 */
package app.clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipboardHelper {
    @JvmStatic
    fun copyText(context: Context, text: String) {
        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("text", text))
    }
}
