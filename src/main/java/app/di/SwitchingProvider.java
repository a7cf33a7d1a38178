/*
 * Builds the objects of the app's dependency graph on request. Each instance is bound to a
 * component, an id and a group, and get() branches first on group (0 for app-wide objects such as
 * stores, network clients, billing and VPN classes; any other value for view models) and then on
 * id to a single constructor call. Dependencies come from the component's provider fields, so one
 * get() can set off a chain of nested builds: the API client of group 0, id 5 asks for the HTTP
 * client, entitlement cache, fingerprint provider, revocation signal, remote config store and
 * address book store, and each of those may ask for more. get() keeps no state of its own and
 * constructs a new object on every call, and every failure leaves it unchanged through
 * sneakyThrow.
 */
package app.di;

import dagger.internal.Provider;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;
import okhttp3.Protocol;

import app.account.DeviceInfoCollector;
import app.account.EntitlementCache;
import app.account.EntitlementManager;
import app.account.InstallInfoProvider;
import app.account.IpDeviceProvider;
import app.account.LocaleDeviceProvider;
import app.account.NetworkDeviceProvider;
import app.account.PlayDeviceProvider;
import app.account.PlayInfoFetcher;
import app.account.SimDeviceProvider;
import app.account.StoreDeviceProvider;
import app.addressbook.AddressBookStore;
import app.api.AddressBookAccess;
import app.api.SomonApiClient;
import app.api.SessionRevokedSignal;
import app.appearance.AppearanceViewModel;
import app.billing.CheckoutViewModel;
import app.billing.SubscriptionViewModel;
import app.catalog.CatalogRepository;
import app.cdnfilter.CdnFilterViewModel;
import app.connect.AuthStore;
import app.connect.ChangelogGate;
import app.connect.ConfigRefresher;
import app.connect.ConnectionPrefs;
import app.connect.LockdownStore;
import app.connect.LaunchGateChecker;
import app.connect.ProbeResultStore;
import app.connect.ProxyCredentials;
import app.connect.RemoteConfigStore;
import app.connect.ServerRegistry;
import app.connect.SmartConnectStore;
import app.connect.SmartServerSelector;
import app.connect.StartupStore;
import app.connect.SyncMarker;
import app.connect.VpnAutoConnectController;
import app.connect.VpnConfigRepository;
import app.dashboard.DashboardViewModel;
import app.devices.DevicesViewModel;
import app.diagnose.DiagnoseViewModel;
import app.dns.AppInterceptor;
import app.dns.BootstrapIpFallbackDns;
import app.dns.DnsResolverProvider;
import app.identity.AppSetIdProvider;
import app.identity.DeviceFingerprintProvider;
import app.plans.PlansViewModel;
import app.probe.ProbeOrchestrator;
import app.probe.ProbeRunner;
import app.profile.ProfileViewModel;
import app.purchase.BillingClientWrapper;
import app.purchase.BillingManager;
import app.purchase.BillingRepository;
import app.purchase.SubscriptionRepository;
import app.purchase.SubscriptionVerifier;
import app.refer.ReferViewModel;
import app.subscription.ConsentStore;
import app.subscription.RecurringRepository;
import app.remote.ConfigDownloader;
import app.home.HomeViewModel;
import app.ui.StatusViewModel;
import app.ui.TermsViewModel;
import app.ui.TrialEndedViewModel;
import app.update.ApkUpdater;
import app.vpn.OperatorNameReader;
import app.vpn.VpnConnectionManager;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ViewModel;

import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Code-generated "switching provider" used by Dagger/Hilt for the singleton and view-model bindings. */
public final class SwitchingProvider implements Provider {
    /**
     * Picks the outer branch of get(): 0 selects the app-wide bindings and every other value,
     * negatives included, selects the view-model bindings. It is final, so one provider always
     * builds from the same branch.
     */
    public final int group;
    /**
     * Source of every dependency. get() reads its provider fields and applicationContextModule at
     * call time, not at construction, so those fields only need to be set before the first get().
     */
    public final AppComponent component;
    /**
     * Picks the case inside the chosen group. The same number means different objects in different
     * groups: id 0 is ConfigDownloader in group 0 but HomeViewModel in the other branch. An id
     * with no case in its group ends in AssertionError(id).
     */
    public final int id;
    
    /**
     * Stores the three values without checking them, so a bad id or group is only reported when
     * get() runs, not when the provider is created.
     */
    public SwitchingProvider(AppComponent component, int id, int group) {
        this.group = group;
        this.component = component;
        this.id = id;
    }
    
    /**
     * Builds one object for this provider's group and id. Dependencies are read through the
     * component just before the constructor call, in the order written in each case, so any
     * dependency built on demand is built in that order. Each call returns a freshly constructed
     * object.
     */
    @Override
    public final Object get() {
        // Catching Throwable lets constructors and helpers that throw checked exceptions, such as
        // InetAddress.getByName in id 2, run inside a method that declares none. Errors and
        // runtime exceptions pass through the same rethrow.
        try {
            // Only group 0 is matched explicitly. Any other group value, such as 1 or -1, runs the
            // view-model switch.
            switch (group) {
                case 0: {
                    // Singleton bindings.
                    Object instance;
                    // Ids 0 to 46 each build one object. Most take only the application Context,
                    // and the rest first fetch their dependencies from the component's providers.
                    switch (id) {
                        case 0: {
                            // The downloader gets the Context plus the shared HTTP client, the
                            // remote config store and the API client. Asking for the API client
                            // can in turn build its own long chain of dependencies.
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            OkHttpClient client = (OkHttpClient) component.okHttpClientProvider.get();
                            RemoteConfigStore remoteConfigStore = (RemoteConfigStore) component.remoteConfigStoreProvider.get();
                            SomonApiClient apiClient = (SomonApiClient) component.apiClientProvider.get();
                            instance = new ConfigDownloader(context, client, remoteConfigStore, apiClient);
                            break;
                        }
                        
                        // Builds the HTTP client: resolver, pool, timeouts, protocols and one
                        // interceptor, applied to one builder and then frozen by build().
                        case 1: {
                            // The DNS object from the component becomes the client's resolver, so
                            // every host lookup made by this client goes through it instead of the
                            // system resolver.
                            Dns doh = (Dns) component.dohProvider.get();
                            OkHttpClient.Builder builder = new OkHttpClient.Builder();
                            builder.dns(doh);
                            // Keeps at most one idle pooled connection and evicts it after it has
                            // been idle for 2 minutes. Active connections are not limited by the
                            // pool.
                            builder.connectionPool(new ConnectionPool(1, 2L, TimeUnit.MINUTES));
                            // Connect is limited to 3 s, read and write to 4 s each, and
                            // callTimeout caps the whole call at 10 s across all phases. A call
                            // spending 3 s connecting, 4 s writing and 4 s reading adds up to 11
                            // s, so it is cut off at 10 s even though no single phase broke its
                            // own limit.
                            builder.connectTimeout(3L, TimeUnit.SECONDS);
                            builder.readTimeout(4L, TimeUnit.SECONDS);
                            builder.writeTimeout(4L, TimeUnit.SECONDS);
                            builder.callTimeout(10L, TimeUnit.SECONDS);
                            // With this true, the client may retry a request on its own after
                            // certain connection failures. Every retry still counts against the 10
                            // s call timeout.
                            builder.retryOnConnectionFailure(true);
                            // Protocol validation as done by the HTTP client builder.
                            ArrayList protocols = new ArrayList(CollectionsKt.listOf(Protocol.HTTP_1_1));
                            // Trace for the fixed list [HTTP_1_1]: it contains HTTP_1_1, so this
                            // check passes. It has no H2_PRIOR_KNOWLEDGE, HTTP_1_0 or null, so the
                            // next three checks pass as well and nothing is thrown.
                            if (!protocols.contains(Protocol.H2_PRIOR_KNOWLEDGE) && !protocols.contains(Protocol.HTTP_1_1)) {
                                throw new IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: " + protocols);
                            }
                            // Prior-knowledge HTTP/2 has to be the only entry in the list. A list
                            // holding it together with HTTP_1_1 would be rejected here.
                            if (protocols.contains(Protocol.H2_PRIOR_KNOWLEDGE) && protocols.size() > 1) {
                                throw new IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: " + protocols);
                            }
                            // HTTP/1.0 is rejected outright, and so is a null entry in the check
                            // that follows.
                            if (protocols.contains(Protocol.HTTP_1_0)) {
                                throw new IllegalArgumentException("protocols must not contain http/1.0: " + protocols);
                            }
                            if (protocols.contains(null)) {
                                throw new IllegalArgumentException("protocols must not contain null");
                            }
                            // SPDY_3 is not in the list, so nothing is removed and the list stays
                            // [HTTP_1_1].
                            protocols.remove(Protocol.SPDY_3);
                            // The client gets a read-only view of the list. With HTTP/1.1 as the
                            // only allowed protocol, the client never negotiates HTTP/2, even with
                            // servers that offer it.
                            List readOnlyProtocols = Collections.unmodifiableList(protocols);
                            builder.protocols(readOnlyProtocols);
                            // The argument 0 is passed unchanged to AppInterceptor.
                            AppInterceptor interceptor = new AppInterceptor(0);
                            // This is the only interceptor this binding adds, and it is added after
                            // every other setting.
                            builder.addInterceptor(interceptor);
                            // build() captures the settings above. Changing the builder after this
                            // point has no effect on the returned client.
                            instance = builder.build();
                            break;
                        }
                        
                        // Builds the resolver that the HTTP client can use: DNS-over-HTTPS, with a
                        // device resolver and the address book store also passed in.
                        case 2: {
                            // The Context here is used only by DnsResolverProvider further down.
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            AddressBookStore addressBookStore = (AddressBookStore) component.addressBookStoreProvider.get();
                            // This client is private to the DNS-over-HTTPS queries and sets no
                            // custom resolver. That keeps the queries from depending on the
                            // resolver being built here. It uses a 4 s connect and a 6 s read
                            // timeout and leaves the other settings at their defaults.
                            OkHttpClient.Builder builder = new OkHttpClient.Builder();
                            builder.connectTimeout(4L, TimeUnit.SECONDS);
                            builder.readTimeout(6L, TimeUnit.SECONDS);
                            OkHttpClient client = builder.build();
                            // The DNS-over-HTTPS endpoint comes from the system property
                            // "drarirel.doh.url", with a built-in default. A malformed value makes
                            // HttpUrl.get throw IllegalArgumentException, which leaves get()
                            // unchanged.
                            HttpUrl url = HttpUrl.get(System.getProperty("drarirel.doh.url", "https://8.8.8.8/dns-query"));
                            // Fixed resolver addresses, so DNS-over-HTTPS works without system DNS.
                            List bootstrapAddresses = CollectionsKt.listOf(new InetAddress[]{InetAddress.getByName("8.8.8.8"),
                                    InetAddress.getByName("8.8.4.4"), InetAddress.getByName("1.1.1.1"),
                                    InetAddress.getByName("9.9.9.9")});
                            // The four bootstrap addresses are IP literals, so getByName above
                            // only parses them and does no lookup. The resolver uses them to reach
                            // its endpoint without resolving the endpoint's host name first.
                            // includeIPv6(true) asks for IPv6 answers as well as IPv4.
                            DnsOverHttps dnsOverHttps = new DnsOverHttps.Builder().client(client).url(url)
                                    .bootstrapDnsHosts(bootstrapAddresses).includeIPv6(true).build();
                            // The resolver is passed on as the method reference
                            // resolverProvider::resolver. The reference is bound to this provider
                            // instance now, but resolver() runs only when BootstrapIpFallbackDns
                            // invokes it.
                            DnsResolverProvider resolverProvider = new DnsResolverProvider(context);
                            // The AddressBookAccess here is created with 1. The API client in id 5
                            // wraps the same store with 3.
                            instance = new BootstrapIpFallbackDns(dnsOverHttps, resolverProvider::resolver,
                                    new AddressBookAccess(1, addressBookStore));
                            break;
                        }
                        
                        case 3: {
                            // The address book store depends on the remote config store, so asking
                            // for it can first build that store.
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            RemoteConfigStore remoteConfigStore = (RemoteConfigStore) component.remoteConfigStoreProvider.get();
                            instance = new AddressBookStore(context, remoteConfigStore);
                            break;
                        }
                        
                        case 4: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            // Needs only the Context and no other binding. It is the root that ids
                            // 0, 3, 5, 16 and 31 and several view models build on.
                            instance = new RemoteConfigStore(context);
                            break;
                        }
                        
                        // Builds the API client from six dependencies and a list of candidate base
                        // URLs, assembled from two system properties, an exclusion set and a
                        // stored preference.
                        case 5: {
                            OkHttpClient client = (OkHttpClient) component.okHttpClientProvider.get();
                            EntitlementCache entitlementCache = (EntitlementCache) component.entitlementCacheProvider.get();
                            DeviceFingerprintProvider deviceFingerprintProvider = (DeviceFingerprintProvider) component.deviceFingerprintProviderProvider.get();
                            SessionRevokedSignal sessionRevokedSignal = (SessionRevokedSignal) component.sessionRevokedSignalProvider.get();
                            RemoteConfigStore remoteConfigStore = (RemoteConfigStore) component.remoteConfigStoreProvider.get();
                            AddressBookStore addressBookStore = (AddressBookStore) component.addressBookStoreProvider.get();
                            // Trailing slashes are stripped from the "drarirel.api.base" value, so
                            // a value ending in "/app//" becomes one ending in "/app". This makes
                            // the comparisons with hosts and excludedUrls below match the stripped
                            // form.
                            String baseUrl = StringsKt.trimEnd(System.getProperty("drarirel.api.base", "https://primary.example/app"), new char[]{'/'});
                            // extraHost becomes null when it is blank. A null extraHost
                            // contributes CollectionsKt.emptyList() in place of a one-element list.
                            String extraHost = StringsKt.trim("").toString();
                            if (StringsKt.isBlank(extraHost)) {
                                extraHost = null;
                            }
                            // Hosts are the "drarirel.api.hosts" value split on commas, with no
                            // limit. The pieces are not trimmed or deduplicated, so "a, b"
                            // produces " b" with a leading space, and a host listed twice stays
                            // twice.
                            List hosts = CollectionsKt.plus(extraHost != null ? CollectionsKt.listOf(extraHost) : CollectionsKt.emptyList(),
                                    StringsKt.split(System.getProperty("drarirel.api.hosts", "https://api1.primary.example:9443/app,https://api2.primary.example:9443/app"),
                                    new char[]{','}, false, 0));
                            // Matching against this set is by exact string. Example of the list
                            // built next: for a base B that is not blank, not in hosts and not in
                            // this set, the order is B, then each host in property order, then the
                            // domains parsed from the "fallback_api_domains" preference. If B
                            // already appears in hosts, it is not added again and keeps its place
                            // within hosts.
                            Set excludedUrls = SetsKt.setOf(new String[]{"https://api.legacy.example",
                                    "https://api.legacy.example:9443", "https://cdn.legacy.example"});
                            // The base URL goes first unless it is already listed, excluded or blank.
                            List apiUrls = CollectionsKt.plus(!hosts.contains(baseUrl) && !excludedUrls.contains(baseUrl) && !StringsKt.isBlank(baseUrl)
                                    ? CollectionsKt.plus(CollectionsKt.listOf(baseUrl), hosts) : hosts,
                                    RemoteConfigStore.parseDomains(remoteConfigStore.prefs.getString("fallback_api_domains", null)));
                            // The preference is read only while this case runs, so later changes
                            // to "fallback_api_domains" do not reach a client that has already
                            // been built.
                            AddressBookAccess addressBookBinding = new AddressBookAccess(3, addressBookStore);
                            // The client receives the URLs in the order built above, with the
                            // fallback domains always after the property hosts.
                            instance = new SomonApiClient(apiUrls, client, entitlementCache, deviceFingerprintProvider,
                                    sessionRevokedSignal, addressBookBinding);
                            break;
                        }
                        
                        case 6: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new EntitlementCache(context);
                            break;
                        }
                        
                        // The fingerprint provider needs the auth store, so building it can build
                        // the auth store first.
                        case 7:
                            instance = new DeviceFingerprintProvider(ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule),
                                    (AuthStore) component.authStoreProvider.get());
                            break;
                        
                        // The auth store needs only the Context. Ids 7, 10, 14, 28, 36 and many
                        // view models depend on it.
                        case 8:
                            instance = new AuthStore(ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule));
                            break;
                        
                        // The revocation signal takes no arguments. It is one of the API client's
                        // dependencies.
                        case 9:
                            instance = new SessionRevokedSignal();
                            break;
                        
                        // The updater needs the API client and the auth store, so building it can
                        // start the whole API client chain.
                        case 10: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            SomonApiClient apiClient = (SomonApiClient) component.apiClientProvider.get();
                            AuthStore authStore = (AuthStore) component.authStoreProvider.get();
                            instance = new ApkUpdater(context, apiClient, authStore);
                            break;
                        }
                        
                        // Builds the VPN connection manager from fifteen component dependencies
                        // plus the Context. The largest dependency set in group 0 is built here.
                        case 11: {
                            // Dependencies are fetched one by one in this order. Several of them
                            // pull in shared objects again, such as the remote config store and
                            // the entitlement cache, each through that object's provider.
                            ServerRegistry serverRegistry = (ServerRegistry) component.serverRegistryProvider.get();
                            VpnConfigRepository vpnConfigRepository = (VpnConfigRepository) component.vpnConfigRepositoryProvider.get();
                            SmartConnectStore smartConnectStore = (SmartConnectStore) component.smartConnectStoreProvider.get();
                            BillingManager billingManager = (BillingManager) component.billingManagerProvider.get();
                            ProxyCredentials proxyCredentials = (ProxyCredentials) component.proxyCredentialsProvider.get();
                            EntitlementCache entitlementCache = (EntitlementCache) component.entitlementCacheProvider.get();
                            RemoteConfigStore remoteConfigStore = (RemoteConfigStore) component.remoteConfigStoreProvider.get();
                            ProbeResultStore probeResultStore = (ProbeResultStore) component.probeResultStoreProvider.get();
                            OperatorNameReader operatorNameReader = (OperatorNameReader) component.operatorNameReaderProvider.get();
                            ProbeOrchestrator probeOrchestrator = (ProbeOrchestrator) component.probeOrchestratorProvider.get();
                            LockdownStore lockdownStore = (LockdownStore) component.lockdownStoreProvider.get();
                            EntitlementManager entitlementManager = (EntitlementManager) component.entitlementManagerProvider.get();
                            ConnectionPrefs connectionPrefs = (ConnectionPrefs) component.connectionPrefsProvider.get();
                            SyncMarker syncMarker = (SyncMarker) component.syncMarkerProvider.get();
                            LaunchGateChecker launchGateChecker = (LaunchGateChecker) component.launchGateCheckerProvider.get();
                            // The Context is fetched last and passed as the final constructor
                            // argument.
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new VpnConnectionManager(serverRegistry, vpnConfigRepository, smartConnectStore, billingManager,
                                    proxyCredentials, entitlementCache, remoteConfigStore, probeResultStore, operatorNameReader,
                                    probeOrchestrator, lockdownStore, entitlementManager, connectionPrefs, syncMarker,
                                    launchGateChecker, context);
                            break;
                        }
                        
                        // The server registry needs the proxy credentials, so asking for it can
                        // build those first.
                        case 12: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            ProxyCredentials proxyCredentials = (ProxyCredentials) component.proxyCredentialsProvider.get();
                            instance = new ServerRegistry(context, proxyCredentials);
                            break;
                        }
                        
                        // Proxy credentials need only the Context. Ids 11, 12 and 14 and two view
                        // models use them.
                        case 13: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new ProxyCredentials(context);
                            break;
                        }
                        
                        case 14:
                            // Java evaluates the arguments left to right, so the dependencies here
                            // are fetched in the order written, starting with the Context and the
                            // API client.
                            instance = new VpnConfigRepository(ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule),
                                    (SomonApiClient) component.apiClientProvider.get(), (AuthStore) component.authStoreProvider.get(),
                                    (ProxyCredentials) component.proxyCredentialsProvider.get(),
                                    (SmartConnectStore) component.smartConnectStoreProvider.get(),
                                    (SmartServerSelector) component.smartServerSelectorProvider.get(),
                                    (EntitlementCache) component.entitlementCacheProvider.get(),
                                    (AppSetIdProvider) component.appSetIdProviderProvider.get(),
                                    (VpnAutoConnectController) component.vpnAutoConnectControllerProvider.get());
                            break;
                        
                        case 15: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new SmartConnectStore(context);
                            break;
                        }
                        
                        // The smart server selector reads from the remote config store in addition
                        // to the Context.
                        case 16: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            RemoteConfigStore remoteConfigStore = (RemoteConfigStore) component.remoteConfigStoreProvider.get();
                            instance = new SmartServerSelector(context, remoteConfigStore);
                            break;
                        }
                        
                        case 17: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new AppSetIdProvider(context);
                            break;
                        }
                        
                        case 18: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new VpnAutoConnectController(context);
                            break;
                        }
                        
                        // The billing chain runs in this order: BillingManager needs
                        // BillingRepository (id 20), which needs SubscriptionRepository and
                        // BillingClientWrapper (ids 21 and 22). Each of those needs only the
                        // Context.
                        case 19: {
                            BillingRepository billingRepository = (BillingRepository) component.billingRepositoryProvider.get();
                            instance = new BillingManager(billingRepository);
                            break;
                        }
                        
                        case 20: {
                            SubscriptionRepository subscriptionRepository = (SubscriptionRepository) component.subscriptionRepositoryProvider.get();
                            BillingClientWrapper billingClientWrapper = (BillingClientWrapper) component.billingClientWrapperProvider.get();
                            instance = new BillingRepository(subscriptionRepository, billingClientWrapper);
                            break;
                        }
                        
                        case 21: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new SubscriptionRepository(context);
                            break;
                        }
                        
                        case 22: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new BillingClientWrapper(context);
                            break;
                        }
                        
                        case 23: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new ProbeResultStore(context);
                            break;
                        }
                        
                        case 24: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new OperatorNameReader(context);
                            break;
                        }
                        
                        // The probe runner comes from a direct AppComponent.createProbeRunner
                        // call, not from a provider field. The diagnose view model (view-model id
                        // 8) makes its own separate call.
                        case 25: {
                            ProbeRunner probeRunner = AppComponent.createProbeRunner(component);
                            // The orchestrator and its probe runner both work with the probe
                            // result store fetched here.
                            ProbeResultStore probeResultStore = (ProbeResultStore) component.probeResultStoreProvider.get();
                            instance = new ProbeOrchestrator(probeRunner, probeResultStore);
                            break;
                        }
                        
                        case 26: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new StartupStore(context);
                            break;
                        }
                        
                        case 27: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new LockdownStore(context);
                            break;
                        }
                        
                        // The entitlement manager combines the API client, the auth store, the
                        // entitlement cache, the Context and the lockdown store. Ids 11 and 28 and
                        // several view models depend on it.
                        case 28: {
                            SomonApiClient apiClient = (SomonApiClient) component.apiClientProvider.get();
                            AuthStore authStore = (AuthStore) component.authStoreProvider.get();
                            EntitlementCache entitlementCache = (EntitlementCache) component.entitlementCacheProvider.get();
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            LockdownStore lockdownStore = (LockdownStore) component.lockdownStoreProvider.get();
                            instance = new EntitlementManager(apiClient, authStore, entitlementCache, context, lockdownStore);
                            break;
                        }
                        
                        case 29: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new ConnectionPrefs(context);
                            break;
                        }
                        
                        case 30: {
                            // Every marker built here is returned with reachable already set, so no
                            // caller ever receives a new marker with reachable false.
                            SyncMarker syncMarker = new SyncMarker();
                            // instance and syncMarker refer to the same object, so setting
                            // reachable after this assignment still changes the object that is
                            // returned.
                            instance = syncMarker;
                            syncMarker.reachable = true;
                            break;
                        }
                        
                        // The launch gate checker gets the sync marker through its provider, which
                        // returns a marker already set to reachable, along with the API client,
                        // the remote config store, the address book store and the HTTP client.
                        case 31: {
                            SomonApiClient apiClient = (SomonApiClient) component.apiClientProvider.get();
                            RemoteConfigStore remoteConfigStore = (RemoteConfigStore) component.remoteConfigStoreProvider.get();
                            SyncMarker syncMarker = (SyncMarker) component.syncMarkerProvider.get();
                            AddressBookStore addressBookStore = (AddressBookStore) component.addressBookStoreProvider.get();
                            OkHttpClient client = (OkHttpClient) component.okHttpClientProvider.get();
                            instance = new LaunchGateChecker(apiClient, remoteConfigStore, syncMarker, addressBookStore, client);
                            break;
                        }
                        
                        // The subscription verifier pairs the API client with the subscription
                        // repository of id 21.
                        case 32: {
                            SomonApiClient apiClient = (SomonApiClient) component.apiClientProvider.get();
                            SubscriptionRepository subscriptionRepository = (SubscriptionRepository) component.subscriptionRepositoryProvider.get();
                            instance = new SubscriptionVerifier(apiClient, subscriptionRepository);
                            break;
                        }
                        
                        // The config refresher depends only on the VPN config repository, which
                        // can bring in that repository's nine dependencies.
                        case 33: {
                            VpnConfigRepository vpnConfigRepository = (VpnConfigRepository) component.vpnConfigRepositoryProvider.get();
                            instance = new ConfigRefresher(vpnConfigRepository);
                            break;
                        }
                        
                        // The changelog gate takes no arguments. The dashboard view model is its
                        // consumer in this document.
                        case 34:
                            instance = new ChangelogGate();
                            break;
                        
                        case 35: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            SomonApiClient apiClient = (SomonApiClient) component.apiClientProvider.get();
                            instance = new CatalogRepository(context, apiClient);
                            break;
                        }
                        
                        case 36: {
                            SomonApiClient apiClient = (SomonApiClient) component.apiClientProvider.get();
                            AuthStore authStore = (AuthStore) component.authStoreProvider.get();
                            instance = new RecurringRepository(apiClient, authStore);
                            break;
                        }
                        
                        case 37: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new ConsentStore(context);
                            break;
                        }
                        
                        // The device info collector combines six sources. Each source is fetched
                        // in the order of the constructor arguments and comes from ids 39, 40, 41,
                        // 43, 44 and 45.
                        case 38: {
                            SimDeviceProvider sim = (SimDeviceProvider) component.simDeviceProviderProvider.get();
                            IpDeviceProvider ip = (IpDeviceProvider) component.ipDeviceProviderProvider.get();
                            PlayDeviceProvider play = (PlayDeviceProvider) component.playDeviceProviderProvider.get();
                            NetworkDeviceProvider network = (NetworkDeviceProvider) component.networkDeviceProviderProvider.get();
                            LocaleDeviceProvider locale = (LocaleDeviceProvider) component.localeDeviceProviderProvider.get();
                            StoreDeviceProvider store = (StoreDeviceProvider) component.storeDeviceProviderProvider.get();
                            instance = new DeviceInfoCollector(sim, ip, play, network, locale, store);
                            break;
                        }
                        
                        case 39: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new SimDeviceProvider(context);
                            break;
                        }
                        
                        // The IP source reads from the entitlement cache instead of the Context.
                        case 40: {
                            EntitlementCache cache = (EntitlementCache) component.entitlementCacheProvider.get();
                            instance = new IpDeviceProvider(cache);
                            break;
                        }
                        
                        // The Play source depends on the fetcher of id 42, which needs only the
                        // Context.
                        case 41: {
                            PlayInfoFetcher fetcher = (PlayInfoFetcher) component.playInfoFetcherProvider.get();
                            instance = new PlayDeviceProvider(fetcher);
                            break;
                        }
                        
                        case 42: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new PlayInfoFetcher(context);
                            break;
                        }
                        
                        case 43: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new NetworkDeviceProvider(context);
                            break;
                        }
                        
                        // The locale source takes no arguments.
                        case 44:
                            instance = new LocaleDeviceProvider();
                            break;
                        
                        case 45: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new StoreDeviceProvider(context);
                            break;
                        }
                        
                        // The install info provider needs only the Context and is used by the
                        // checkout view model.
                        case 46: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            instance = new InstallInfoProvider(context);
                            break;
                        }
                        
                        // Any id outside 0 to 46 in group 0 ends up here. The AssertionError
                        // carries the id and leaves get() through the catch below unchanged.
                        default: throw new AssertionError(id);
                    }
                    // Reached only after a case has assigned instance, because the default branch
                    // always throws.
                    return instance;
                }
                // View-model ids 0 to 14. Each case fetches its dependencies and calls a single
                // ViewModel constructor.
                default: {
                    // View-model bindings.
                    ViewModel viewModel;
                    switch (id) {
                        case 0: {
                            ServerRegistry serverRegistry = (ServerRegistry) component.serverRegistryProvider.get();
                            VpnConfigRepository vpnConfigRepository = (VpnConfigRepository) component.vpnConfigRepositoryProvider.get();
                            VpnConnectionManager vpnConnectionManager = (VpnConnectionManager) component.vpnConnectionManagerProvider.get();
                            // Ids 0 and 7 both build HomeViewModel with the same three
                            // dependencies. The only difference is the last argument: 0 here, 1 in
                            // id 7.
                            viewModel = new HomeViewModel(serverRegistry, vpnConfigRepository, vpnConnectionManager, 0);
                            break;
                        }
                        
                        case 1: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            SubscriptionRepository subscriptionRepository = (SubscriptionRepository) component.subscriptionRepositoryProvider.get();
                            BillingClientWrapper billingClientWrapper = (BillingClientWrapper) component.billingClientWrapperProvider.get();
                            // The plans view model uses the same subscription repository and
                            // billing client wrapper that the billing chain of group 0 builds.
                            viewModel = new PlansViewModel(context, subscriptionRepository, billingClientWrapper);
                            break;
                        }
                        
                        case 2:
                            component.entitlementCacheProvider.get();
                            viewModel = new TermsViewModel();
                            break;
                        
                        // The dashboard view model takes sixteen dependencies plus the
                        // Application, more than any other binding here.
                        case 3: {
                            VpnConfigRepository vpnConfigRepository = (VpnConfigRepository) component.vpnConfigRepositoryProvider.get();
                            ProxyCredentials proxyCredentials = (ProxyCredentials) component.proxyCredentialsProvider.get();
                            ConnectionPrefs connectionPrefs = (ConnectionPrefs) component.connectionPrefsProvider.get();
                            ServerRegistry serverRegistry = (ServerRegistry) component.serverRegistryProvider.get();
                            EntitlementCache entitlementCache = (EntitlementCache) component.entitlementCacheProvider.get();
                            EntitlementManager entitlementManager = (EntitlementManager) component.entitlementManagerProvider.get();
                            VpnConnectionManager vpnConnectionManager = (VpnConnectionManager) component.vpnConnectionManagerProvider.get();
                            ChangelogGate changelogGate = (ChangelogGate) component.changelogGateProvider.get();
                            LockdownStore lockdownStore = (LockdownStore) component.lockdownStoreProvider.get();
                            CatalogRepository catalogRepository = (CatalogRepository) component.catalogRepositoryProvider.get();
                            RemoteConfigStore remoteConfigStore = (RemoteConfigStore) component.remoteConfigStoreProvider.get();
                            ConfigDownloader configDownloader = (ConfigDownloader) component.configDownloaderProvider.get();
                            RecurringRepository recurringRepository = (RecurringRepository) component.recurringRepositoryProvider.get();
                            ApkUpdater apkUpdater = (ApkUpdater) component.apkUpdaterProvider.get();
                            SubscriptionRepository subscriptionRepository = (SubscriptionRepository) component.subscriptionRepositoryProvider.get();
                            BillingClientWrapper billingClientWrapper = (BillingClientWrapper) component.billingClientWrapperProvider.get();
                            // This view model receives the Application object instead of the
                            // Context returned by provideContext.
                            Application application = ApplicationContextModule_ProvideApplicationFactory.provideApplication(component.applicationContextModule);
                            viewModel = new DashboardViewModel(vpnConfigRepository, proxyCredentials, connectionPrefs, serverRegistry,
                                    entitlementCache, entitlementManager, vpnConnectionManager, changelogGate, lockdownStore,
                                    catalogRepository, remoteConfigStore, configDownloader, recurringRepository, apkUpdater,
                                    subscriptionRepository, billingClientWrapper, application);
                            break;
                        }
                        
                        // The devices view model needs the Context, auth, the API client, the
                        // entitlement manager and the app set id provider.
                        case 4: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            AuthStore authStore = (AuthStore) component.authStoreProvider.get();
                            SomonApiClient apiClient = (SomonApiClient) component.apiClientProvider.get();
                            EntitlementManager entitlementManager = (EntitlementManager) component.entitlementManagerProvider.get();
                            AppSetIdProvider appSetIdProvider = (AppSetIdProvider) component.appSetIdProviderProvider.get();
                            viewModel = new DevicesViewModel(context, authStore, apiClient, entitlementManager, appSetIdProvider);
                            break;
                        }
                        
                        // The appearance view model uses the updater, the API client, auth and the
                        // catalog repository.
                        case 5: {
                            ApkUpdater apkUpdater = (ApkUpdater) component.apkUpdaterProvider.get();
                            SomonApiClient apiClient = (SomonApiClient) component.apiClientProvider.get();
                            AuthStore authStore = (AuthStore) component.authStoreProvider.get();
                            CatalogRepository catalogRepository = (CatalogRepository) component.catalogRepositoryProvider.get();
                            viewModel = new AppearanceViewModel(apkUpdater, apiClient, authStore, catalogRepository);
                            break;
                        }
                        
                        // The CDN filter view model needs only the API client and the auth store.
                        case 6: {
                            SomonApiClient apiClient = (SomonApiClient) component.apiClientProvider.get();
                            AuthStore authStore = (AuthStore) component.authStoreProvider.get();
                            viewModel = new CdnFilterViewModel(apiClient, authStore);
                            break;
                        }
                        
                        case 7: {
                            ServerRegistry serverRegistry = (ServerRegistry) component.serverRegistryProvider.get();
                            VpnConfigRepository vpnConfigRepository = (VpnConfigRepository) component.vpnConfigRepositoryProvider.get();
                            VpnConnectionManager vpnConnectionManager = (VpnConnectionManager) component.vpnConnectionManagerProvider.get();
                            // Same class and dependencies as id 0, constructed with 1 instead of 0
                            // as the last argument.
                            viewModel = new HomeViewModel(serverRegistry, vpnConfigRepository, vpnConnectionManager, 1);
                            break;
                        }
                        
                        case 8: {
                            ProbeResultStore probeResultStore = (ProbeResultStore) component.probeResultStoreProvider.get();
                            // Gets a probe runner from its own createProbeRunner call, separate
                            // from the one held by ProbeOrchestrator in group 0.
                            ProbeRunner probeRunner = AppComponent.createProbeRunner(component);
                            // Like the dashboard view model, this one gets the Application instead
                            // of a Context.
                            Application application = ApplicationContextModule_ProvideApplicationFactory.provideApplication(component.applicationContextModule);
                            viewModel = new DiagnoseViewModel(probeResultStore, probeRunner, application);
                            break;
                        }
                        
                        // The refer view model combines the Context, auth, the API client,
                        // lockdown and both entitlement objects.
                        case 9: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            AuthStore authStore = (AuthStore) component.authStoreProvider.get();
                            SomonApiClient apiClient = (SomonApiClient) component.apiClientProvider.get();
                            LockdownStore lockdownStore = (LockdownStore) component.lockdownStoreProvider.get();
                            EntitlementCache entitlementCache = (EntitlementCache) component.entitlementCacheProvider.get();
                            EntitlementManager entitlementManager = (EntitlementManager) component.entitlementManagerProvider.get();
                            viewModel = new ReferViewModel(context, authStore, apiClient, lockdownStore, entitlementCache, entitlementManager);
                            break;
                        }
                        
                        // The subscription view model also takes the recurring repository and the
                        // consent store, which are ids 36 and 37 of group 0.
                        case 10: {
                            AuthStore authStore = (AuthStore) component.authStoreProvider.get();
                            SomonApiClient apiClient = (SomonApiClient) component.apiClientProvider.get();
                            EntitlementManager entitlementManager = (EntitlementManager) component.entitlementManagerProvider.get();
                            EntitlementCache entitlementCache = (EntitlementCache) component.entitlementCacheProvider.get();
                            RecurringRepository recurringRepository = (RecurringRepository) component.recurringRepositoryProvider.get();
                            ConsentStore consentStore = (ConsentStore) component.consentStoreProvider.get();
                            viewModel = new SubscriptionViewModel(authStore, apiClient, entitlementManager, entitlementCache,
                                    recurringRepository, consentStore);
                            break;
                        }
                        
                        // The checkout view model has ten dependencies, including the device info
                        // collector and the install info provider from group 0.
                        case 11: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            EntitlementManager entitlementManager = (EntitlementManager) component.entitlementManagerProvider.get();
                            EntitlementCache entitlementCache = (EntitlementCache) component.entitlementCacheProvider.get();
                            SomonApiClient apiClient = (SomonApiClient) component.apiClientProvider.get();
                            AuthStore authStore = (AuthStore) component.authStoreProvider.get();
                            DeviceInfoCollector deviceInfoCollector = (DeviceInfoCollector) component.deviceInfoCollectorProvider.get();
                            InstallInfoProvider installInfoProvider = (InstallInfoProvider) component.installInfoProviderProvider.get();
                            RemoteConfigStore remoteConfigStore = (RemoteConfigStore) component.remoteConfigStoreProvider.get();
                            RecurringRepository recurringRepository = (RecurringRepository) component.recurringRepositoryProvider.get();
                            ConsentStore consentStore = (ConsentStore) component.consentStoreProvider.get();
                            viewModel = new CheckoutViewModel(context, entitlementManager, entitlementCache, apiClient, authStore,
                                    deviceInfoCollector, installInfoProvider, remoteConfigStore, recurringRepository, consentStore);
                            break;
                        }
                        
                        // The trial-ended view model needs only the Context and the API client.
                        case 12: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            SomonApiClient apiClient = (SomonApiClient) component.apiClientProvider.get();
                            viewModel = new TrialEndedViewModel(context, apiClient);
                            break;
                        }
                        
                        // The profile view model uses auth, the API client and the app set id
                        // provider.
                        case 13: {
                            AuthStore authStore = (AuthStore) component.authStoreProvider.get();
                            SomonApiClient apiClient = (SomonApiClient) component.apiClientProvider.get();
                            AppSetIdProvider appSetIdProvider = (AppSetIdProvider) component.appSetIdProviderProvider.get();
                            viewModel = new ProfileViewModel(authStore, apiClient, appSetIdProvider);
                            break;
                        }
                        
                        // The status view model combines the Context, the API client and the VPN
                        // connection manager. That manager can bring in its sixteen dependencies.
                        case 14: {
                            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                            SomonApiClient apiClient = (SomonApiClient) component.apiClientProvider.get();
                            VpnConnectionManager vpnConnectionManager = (VpnConnectionManager) component.vpnConnectionManagerProvider.get();
                            viewModel = new StatusViewModel(context, apiClient, vpnConnectionManager);
                            break;
                        }
                        
                        // Any view-model id outside 0 to 14 ends up here, whatever the group
                        // value.
                        default: throw new AssertionError(id);
                    }
                    // Reached only after a case has assigned viewModel.
                    return viewModel;
                }
            }
        } catch (Throwable throwable) {
            // sneakyThrow always throws, so its return value is never used. The leading throw only
            // lets get() end this path without a return statement.
            throw sneakyThrow(throwable);
        }
    }
    
    /** Rethrows any throwable, checked ones included, without wrapping it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so it never fails and the original
        // throwable is thrown with its own type. At the call in get(), T is inferred as
        // RuntimeException, which is why get() needs no throws clause.
        throw (T) thrown;
    }
}
