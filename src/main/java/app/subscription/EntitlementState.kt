package app.subscription

/** The account's subscription as the backend last reported it. */
enum class EntitlementState {
    None, Trial, Active, Expired;

    companion object {
        /** The backend's status word; anything unknown counts as no subscription. */
        fun of(status: String?): EntitlementState = entries.firstOrNull { it.name.equals(status, ignoreCase = true) } ?: None
    }
}
