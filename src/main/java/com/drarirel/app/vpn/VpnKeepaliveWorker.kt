package com.drarirel.app.vpn

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.vpn.ConnectionState
import app.vpn.HeadlessConnector
import app.vpn.VpnConnectionManager
import com.drarirel.app.DrariRelApp

/**
 * The periodic keepalive ConnectionStateObserver schedules once connected: when the stored state
 * says the VPN should be up but it is down, connects again without the UI.
 */
class VpnKeepaliveWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val manager = (applicationContext as DrariRelApp).component.vpnConnectionManagerProvider.get() as VpnConnectionManager
        val state = DrariRelService.connectionState.value
        val down = state == ConnectionState.Disconnected || state == ConnectionState.Failed
        if (down && manager.vpnStateStore.prefs.getBoolean("connected", false)) {
            HeadlessConnector(manager).run()
        }
        return Result.success()
    }
}
