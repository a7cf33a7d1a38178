package app.connect

import android.content.Context

/** Server choice settings for VpnConfigRepository; built by the DI graph and handed on. */
class SmartServerSelector(context: Context, remoteConfigStore: RemoteConfigStore)
