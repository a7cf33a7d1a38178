package app.connect

/** How the backend's bundle order relates to the merged protocol list of a server. */
object BundleOrder {
    /** "bundle" when the merged list starts with the whole bundle order, else "merged"; null for no bundle. */
    fun orderingHint(order: List<String>, merged: List<String>): String? = when {
        order.isEmpty() -> null
        merged.take(order.size) == order -> "bundle"
        else -> "merged"
    }
}
