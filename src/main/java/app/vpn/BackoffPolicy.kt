package app.vpn

/**
 * Self-heal back-off: the wait after a failure is [a] ms shifted left by the failure count [c],
 * the shift capped at [b]; [d] is when the last heal started (null: never).
 */
class BackoffPolicy {
    var a: Long = 0L
    var b: Int = 0
    var c: Int = 0
    var d: Any? = null
}
