package app.connect

import android.content.Context

/** Auto-connect settings for VpnConfigRepository; built by the DI graph and handed on. */
class VpnAutoConnectController(context: Context)
