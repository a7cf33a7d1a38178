package app.subscription

import android.content.Context
import app.storage.PrefsHolder

/** Remembers whether the user skipped the subscription offer ("skip"). */
class ConsentStore(context: Context) {
    @JvmField
    val prefs = PrefsHolder(context.getSharedPreferences("somon_consent", 0))
}
