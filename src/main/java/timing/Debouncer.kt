package timing

/** Coalescing state: events within [windowMillis] of the last recorded one at [lastMillis] are merged. */
class Debouncer {
    var windowMillis: Long = 0L
    var lastMillis: Long? = null
}
