package app.connect

/** Writes one outcome of the "recent" list: 1 for a success, 0 for a failure. */
class RecentOutcomeFormatter(private val kind: Int) : (Boolean) -> CharSequence {
    override fun invoke(success: Boolean): CharSequence = if (success) "1" else "0"
}
