package app.invite

/** The code a friend enters when invited by this account. */
data class InviteState(@JvmField val code: String)
