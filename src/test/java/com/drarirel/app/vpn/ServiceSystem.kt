package com.drarirel.app.vpn

import android.app.Service
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSystemClock

/**
 * VPN consent as granted: establish() hands out a file-backed interface instead of null. Excluding
 * an app only checks the name, as Robolectric's builder has no package manager.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { require(packageName.isNotEmpty()) }

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}

/**
 * Plays the system for started services: while a block runs off the main thread, every intent
 * passed to startService/startForegroundService is delivered to its service (created on first
 * use) and the main looper runs.
 */
class ServiceSystem {
    private val controllers = HashMap<Class<out Service>, ServiceController<out Service>>()
    private var startId = 0

    /** The intents delivered so far, by action. */
    val actions = mutableListOf<String?>()

    /** Whether started services get their intents. Off, they are only recorded and the clock runs fast. */
    var deliver = true

    fun <T> run(block: suspend () -> T): T {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val result = CompletableFuture<T>()
        thread { runCatching { runBlocking { block() } }.fold(result::complete, result::completeExceptionally) }
        do {
            val done = result.isDone
            while (true) {
                val intent = app.nextStartedService ?: break
                actions += intent.action
                if (deliver) {
                    val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
                    controllers.getOrPut(type) { Robolectric.buildService(type, intent).create() }
                        .withIntent(intent).startCommand(0, ++startId)
                }
            }
            if (!deliver) ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        } while (!done)
        return result.get()
    }

    @Suppress("UNCHECKED_CAST")
    fun <S : Service> service(type: Class<S>): S = controllers.getValue(type).get() as S

    /** Ends the services it created, as the system does once they have stopped. */
    fun destroy() {
        controllers.values.forEach { it.destroy() }
        controllers.clear()
    }
}
