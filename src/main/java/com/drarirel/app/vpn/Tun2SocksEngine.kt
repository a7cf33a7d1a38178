package com.drarirel.app.vpn

import android.os.ParcelFileDescriptor
import tun2socks.Tun2Socks

/** The tun2socks library: carries the TUN interface's packets to a local SOCKS inbound. */
object Tun2SocksEngine {
    fun start(tun: ParcelFileDescriptor, socksPort: Int, mtu: Int) = Tun2Socks.start(tun.fileDescriptor, "127.0.0.1:$socksPort", mtu)

    fun stop() = Tun2Socks.stop()

    /** [0] bytes sent, [1] bytes received; null while not running. */
    fun getStats(): LongArray? = Tun2Socks.getStats()
}
