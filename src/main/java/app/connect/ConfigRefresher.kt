package app.connect

/** Refreshes configs in the background; built by the DI graph and handed on. */
class ConfigRefresher(vpnConfigRepository: VpnConfigRepository)
