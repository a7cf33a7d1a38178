package app.account

import android.content.Context

// Device descriptions for the checkout screens. Nothing in the app reads them yet; the DI graph builds them and hands them on.

/** Gathers the device descriptions the checkout screen sends; built by the DI graph and handed on. */
class DeviceInfoCollector(sim: SimDeviceProvider, ip: IpDeviceProvider, play: PlayDeviceProvider, network: NetworkDeviceProvider, locale: LocaleDeviceProvider, store: StoreDeviceProvider)

/** Describes the SIM for the checkout screen; built by the DI graph and handed on. */
class SimDeviceProvider(context: Context)

/** Describes the public address for the checkout screen; built by the DI graph and handed on. */
class IpDeviceProvider(cache: EntitlementCache)

/** Describes the store account for the checkout screen; built by the DI graph and handed on. */
class PlayDeviceProvider(fetcher: PlayInfoFetcher)

/** Reads store details for PlayDeviceProvider; built by the DI graph and handed on. */
class PlayInfoFetcher(context: Context)

/** Describes the network for the checkout screen; built by the DI graph and handed on. */
class NetworkDeviceProvider(context: Context)

/** Describes the locale for the checkout screen; built by the DI graph and handed on. */
class LocaleDeviceProvider()

/** Describes the install source for the checkout screen; built by the DI graph and handed on. */
class StoreDeviceProvider(context: Context)

/** Install details for the checkout screen; built by the DI graph and handed on. */
class InstallInfoProvider(context: Context)
