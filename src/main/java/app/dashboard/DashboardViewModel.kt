package app.dashboard

import androidx.lifecycle.ViewModel
import android.app.Application
import app.account.EntitlementCache
import app.account.EntitlementManager
import app.catalog.CatalogRepository
import app.connect.ChangelogGate
import app.connect.ConnectionPrefs
import app.connect.LockdownStore
import app.connect.ProxyCredentials
import app.connect.RemoteConfigStore
import app.connect.ServerRegistry
import app.connect.VpnConfigRepository
import app.purchase.BillingClientWrapper
import app.purchase.SubscriptionRepository
import app.remote.ConfigDownloader
import app.subscription.RecurringRepository
import app.update.ApkUpdater
import app.vpn.VpnConnectionManager

/** The dashboard screen; built by the DI graph, nothing reads it yet. */
class DashboardViewModel(vpnConfigRepository: VpnConfigRepository, proxyCredentials: ProxyCredentials, connectionPrefs: ConnectionPrefs, serverRegistry: ServerRegistry, entitlementCache: EntitlementCache, entitlementManager: EntitlementManager, vpnConnectionManager: VpnConnectionManager, changelogGate: ChangelogGate, lockdownStore: LockdownStore, catalogRepository: CatalogRepository, remoteConfigStore: RemoteConfigStore, configDownloader: ConfigDownloader, recurringRepository: RecurringRepository, apkUpdater: ApkUpdater, subscriptionRepository: SubscriptionRepository, billingClientWrapper: BillingClientWrapper, application: Application) : ViewModel()
