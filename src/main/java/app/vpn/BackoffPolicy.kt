package app.vpn

/**
 * Self-heal back-off: the wait after a failure is [baseDelayMs] ms shifted left by the failure
 * count [failureCount], the shift capped at [maxShift]; [lastHealAt] is when the last heal started
 * (null: never).
 */
class BackoffPolicy {
    var baseDelayMs: Long = 0L
    var maxShift: Int = 0
    var failureCount: Int = 0
    var lastHealAt: Any? = null
}
