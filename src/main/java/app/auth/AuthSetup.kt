package app.auth

import app.connect.AuthStore
import java.security.SecureRandom
import java.util.UUID

/** The onboarding's account step: the account id the user keeps, and the session behind it. */
class AuthSetup(@JvmField val store: AuthStore) {

    /** Ends onboarding with an account: a guest session and a 12-digit account id are made if missing. */
    fun complete() {
        if (store.accessToken == null) store.setAccessToken(UUID.randomUUID().toString())
        getAccountId()
    }

    @Synchronized
    fun getAccountId(): String = store.publicId ?: (1..12).joinToString("") { RANDOM.nextInt(10).toString() }.also {
        store.setPublicId(it)
        store.setGuestId(it)
    }

    private companion object {
        val RANDOM = SecureRandom()
    }
}

/** A contact the user can share; only a non-blank phone counts. */
data class ContactInfo(@JvmField val phone: String?) {
    fun hasPhone(): Boolean = !phone.isNullOrBlank()
}
