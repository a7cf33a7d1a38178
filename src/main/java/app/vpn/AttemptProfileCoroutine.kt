/*
 * Wraps a single engine attemptProfile call for one fixed profile as a suspend lambda and returns
 * its result unchanged.
 */
package app.vpn

import app.connect.ServerProfile
import com.drarirel.app.vpn.SmartConnectEngine

internal class AttemptProfileCoroutine(
    private val engine: SmartConnectEngine,
    private val profile: ServerProfile,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        return engine.attemptProfile(profile)
    }
}
