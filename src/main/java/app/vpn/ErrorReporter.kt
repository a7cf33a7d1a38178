package app.vpn

import android.util.Log

/** The app's error sink: failures worth knowing about, logged under one tag. */
object ErrorReporter {
    /** The reporter for code that takes it as a lazily made dependency. */
    @JvmField
    val instance: Lazy<ErrorReporter> = lazyOf(this)

    /** The active reporter, if any. */
    val current: ErrorReporter? get() = this

    @JvmStatic
    fun report(tag: String, error: Throwable) {
        Log.e("ErrorReporter", tag, error)
    }

    fun track(event: String, detail: String) {
        Log.i("ErrorReporter", "$event: $detail")
    }
}
