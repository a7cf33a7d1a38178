package app.vpn

/** What the health probe of one attempt saw; every field is optional. */
data class AttemptDetail(
    val errorKind: String? = null,
    val cause: String? = null,
    val endpoint: String? = null,
    val elapsedMs: Long? = null,
    val statusCode: Int? = null,
    val bytesIn: Long? = null,
    val bytesOut: Long? = null,
)
