/*
 * Suspends until the engine's connect mutex is acquired, then returns true.
 */
package app.vpn

import com.drarirel.app.vpn.SmartConnectEngine

class ConnectMutexLock(private val engine: SmartConnectEngine) {
    suspend fun run(): Boolean {
        engine.connectMutex.lock()
        return true
    }
}
