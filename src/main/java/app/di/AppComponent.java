/*
 * A Dagger-style singleton component. The constructor stores the application context module and
 * fills one memoizing provider field per singleton binding. The overridden accessors read those
 * fields and cast what they return. Nothing is built while the fields are filled: each object is
 * created on the first get() of its provider, and that same instance is returned after that, so
 * one object is shared across the app. The public provider fields are also read directly from
 * outside, as UpdateCheckTask does for the API client. Probe runners and view models are built
 * anew on each request instead.
 */
package app.di;

import app.account.EntitlementCache;
import app.account.EntitlementManager;
import app.connect.AuthStore;
import app.connect.ConnectionPrefs;
import app.probe.ProbeRunner;
import app.update.ApkUpdater;

import com.drarirel.app.DrariRelApp;
import com.drarirel.app.notifications.ExpiryReminderWorker;
import com.drarirel.app.notifications.InboxWorker;

import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

import java.util.Collections;
import java.util.Set;

/**
 * The singleton component, in the form Dagger generates it: one provider per binding of
 * SwitchingProvider's group 0, each a DoubleCheck so its object is built once, on first use.
 * View models are built fresh through SwitchingProvider's group 1 (see viewModelProvider).
 */
public final class AppComponent extends AppComponentHolder {
    /**
     * Supplies the application Context, through ApplicationContextModule_ProvideContextFactory, as
     * createProbeRunner shows. It is final and assigned once, in the constructor, before
     * initialize runs.
     */
    public final ApplicationContextModule applicationContextModule;

    /**
     * Each field holds the memoized provider for the id it gets in initialize, from 0 for
     * configDownloaderProvider through 46 for installInfoProviderProvider. The fields are raw
     * Provider, so every reader casts the result of get() to the bound type, as the accessors
     * below do.
     */
    public Provider configDownloaderProvider;
    /**
     * Read by createProbeRunner, so every ProbeRunner gets this one shared client rather than a
     * client of its own.
     */
    public Provider okHttpClientProvider;
    public Provider dohProvider;
    public Provider addressBookStoreProvider;
    public Provider remoteConfigStoreProvider;
    /**
     * Public so that code outside the component, such as UpdateCheckTask, can take the shared API
     * client straight from this field without going through an accessor.
     */
    public Provider apiClientProvider;
    public Provider entitlementCacheProvider;
    public Provider deviceFingerprintProviderProvider;
    public Provider authStoreProvider;
    public Provider sessionRevokedSignalProvider;
    public Provider apkUpdaterProvider;
    public Provider vpnConnectionManagerProvider;
    public Provider serverRegistryProvider;
    public Provider proxyCredentialsProvider;
    public Provider vpnConfigRepositoryProvider;
    public Provider smartConnectStoreProvider;
    public Provider smartServerSelectorProvider;
    public Provider appSetIdProviderProvider;
    public Provider vpnAutoConnectControllerProvider;
    public Provider billingManagerProvider;
    public Provider billingRepositoryProvider;
    public Provider subscriptionRepositoryProvider;
    public Provider billingClientWrapperProvider;
    public Provider probeResultStoreProvider;
    public Provider operatorNameReaderProvider;
    public Provider probeOrchestratorProvider;
    public Provider startupStoreProvider;
    public Provider lockdownStoreProvider;
    public Provider entitlementManagerProvider;
    public Provider connectionPrefsProvider;
    public Provider syncMarkerProvider;
    public Provider launchGateCheckerProvider;
    public Provider subscriptionVerifierProvider;
    public Provider configRefresherProvider;
    public Provider changelogGateProvider;
    public Provider catalogRepositoryProvider;
    public Provider recurringRepositoryProvider;
    public Provider consentStoreProvider;
    public Provider deviceInfoCollectorProvider;
    public Provider simDeviceProviderProvider;
    public Provider ipDeviceProviderProvider;
    public Provider playDeviceProviderProvider;
    public Provider playInfoFetcherProvider;
    public Provider networkDeviceProviderProvider;
    public Provider localeDeviceProviderProvider;
    public Provider storeDeviceProviderProvider;
    public Provider installInfoProviderProvider;

    /**
     * The module is stored before initialize runs, so it is already set by the time any provider
     * is first asked for an object.
     */
    public AppComponent(ApplicationContextModule applicationContextModule) {
        this.applicationContextModule = applicationContextModule;
        initialize();
    }

    /**
     * DoubleCheck.provider only wraps each SwitchingProvider and does not call get(), so no bound
     * object is constructed here. All fields are assigned before the constructor returns, so none
     * is still null when a later get() runs. Changing an id here changes which object a field
     * yields.
     */
    private void initialize() {
        // Example: the first configDownloaderProvider.get() asks SwitchingProvider id 0 of group 0
        // for the object and caches it. A second get() returns that cached instance without asking
        // the SwitchingProvider again.
        this.configDownloaderProvider = DoubleCheck.provider(new SwitchingProvider(this, 0, 0));
        this.okHttpClientProvider = DoubleCheck.provider(new SwitchingProvider(this, 1, 0));
        this.dohProvider = DoubleCheck.provider(new SwitchingProvider(this, 2, 0));
        this.addressBookStoreProvider = DoubleCheck.provider(new SwitchingProvider(this, 3, 0));
        this.remoteConfigStoreProvider = DoubleCheck.provider(new SwitchingProvider(this, 4, 0));
        this.apiClientProvider = DoubleCheck.provider(new SwitchingProvider(this, 5, 0));
        this.entitlementCacheProvider = DoubleCheck.provider(new SwitchingProvider(this, 6, 0));
        this.deviceFingerprintProviderProvider = DoubleCheck.provider(new SwitchingProvider(this, 7, 0));
        this.authStoreProvider = DoubleCheck.provider(new SwitchingProvider(this, 8, 0));
        this.sessionRevokedSignalProvider = DoubleCheck.provider(new SwitchingProvider(this, 9, 0));
        this.apkUpdaterProvider = DoubleCheck.provider(new SwitchingProvider(this, 10, 0));
        this.vpnConnectionManagerProvider = DoubleCheck.provider(new SwitchingProvider(this, 11, 0));
        this.serverRegistryProvider = DoubleCheck.provider(new SwitchingProvider(this, 12, 0));
        this.proxyCredentialsProvider = DoubleCheck.provider(new SwitchingProvider(this, 13, 0));
        this.vpnConfigRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 14, 0));
        this.smartConnectStoreProvider = DoubleCheck.provider(new SwitchingProvider(this, 15, 0));
        this.smartServerSelectorProvider = DoubleCheck.provider(new SwitchingProvider(this, 16, 0));
        this.appSetIdProviderProvider = DoubleCheck.provider(new SwitchingProvider(this, 17, 0));
        this.vpnAutoConnectControllerProvider = DoubleCheck.provider(new SwitchingProvider(this, 18, 0));
        this.billingManagerProvider = DoubleCheck.provider(new SwitchingProvider(this, 19, 0));
        this.billingRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 20, 0));
        this.subscriptionRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 21, 0));
        this.billingClientWrapperProvider = DoubleCheck.provider(new SwitchingProvider(this, 22, 0));
        this.probeResultStoreProvider = DoubleCheck.provider(new SwitchingProvider(this, 23, 0));
        this.operatorNameReaderProvider = DoubleCheck.provider(new SwitchingProvider(this, 24, 0));
        this.probeOrchestratorProvider = DoubleCheck.provider(new SwitchingProvider(this, 25, 0));
        this.startupStoreProvider = DoubleCheck.provider(new SwitchingProvider(this, 26, 0));
        this.lockdownStoreProvider = DoubleCheck.provider(new SwitchingProvider(this, 27, 0));
        this.entitlementManagerProvider = DoubleCheck.provider(new SwitchingProvider(this, 28, 0));
        this.connectionPrefsProvider = DoubleCheck.provider(new SwitchingProvider(this, 29, 0));
        this.syncMarkerProvider = DoubleCheck.provider(new SwitchingProvider(this, 30, 0));
        this.launchGateCheckerProvider = DoubleCheck.provider(new SwitchingProvider(this, 31, 0));
        this.subscriptionVerifierProvider = DoubleCheck.provider(new SwitchingProvider(this, 32, 0));
        this.configRefresherProvider = DoubleCheck.provider(new SwitchingProvider(this, 33, 0));
        this.changelogGateProvider = DoubleCheck.provider(new SwitchingProvider(this, 34, 0));
        this.catalogRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 35, 0));
        this.recurringRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 36, 0));
        this.consentStoreProvider = DoubleCheck.provider(new SwitchingProvider(this, 37, 0));
        this.deviceInfoCollectorProvider = DoubleCheck.provider(new SwitchingProvider(this, 38, 0));
        this.simDeviceProviderProvider = DoubleCheck.provider(new SwitchingProvider(this, 39, 0));
        this.ipDeviceProviderProvider = DoubleCheck.provider(new SwitchingProvider(this, 40, 0));
        this.playDeviceProviderProvider = DoubleCheck.provider(new SwitchingProvider(this, 41, 0));
        this.playInfoFetcherProvider = DoubleCheck.provider(new SwitchingProvider(this, 42, 0));
        this.networkDeviceProviderProvider = DoubleCheck.provider(new SwitchingProvider(this, 43, 0));
        this.localeDeviceProviderProvider = DoubleCheck.provider(new SwitchingProvider(this, 44, 0));
        this.storeDeviceProviderProvider = DoubleCheck.provider(new SwitchingProvider(this, 45, 0));
        this.installInfoProviderProvider = DoubleCheck.provider(new SwitchingProvider(this, 46, 0));
    }

    /** Unscoped: every caller gets its own runner. */
    public static ProbeRunner createProbeRunner(AppComponent component) {
        // Takes the application Context from the module and the shared OkHttpClient. The cast is
        // needed because the provider field is a raw Provider. Nothing is cached, so two calls
        // give two runners that share one client.
        return new ProbeRunner(ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule),
                (okhttp3.OkHttpClient) component.okHttpClientProvider.get());
    }

    /** The view model with the given id of SwitchingProvider's group 1, built on each get(). */
    public Provider viewModelProvider(int id) {
        // No DoubleCheck wraps this provider, and each call creates a new one. So two calls with
        // the same id give two providers, and neither keeps what it builds.
        return new SwitchingProvider(this, id, 1);
    }

    /**
     * The body is empty, so members injection assigns nothing to DrariRelApp.
     */
    @Override
    public void injectDrariRelApp(DrariRelApp app) {
    }

    /**
     * Each accessor returns the singleton held by its provider field, cast from the raw Provider,
     * so repeated calls return the same instance.
     */
    @Override
    public ApkUpdater apkUpdater() {
        return (ApkUpdater) apkUpdaterProvider.get();
    }

    /**
     * The name differs from the type, but this reads connectionPrefsProvider, id 29, and so
     * returns the shared ConnectionPrefs.
     */
    @Override
    public ConnectionPrefs preferences() {
        return (ConnectionPrefs) connectionPrefsProvider.get();
    }

    @Override
    public EntitlementCache entitlementCache() {
        return (EntitlementCache) entitlementCacheProvider.get();
    }

    /**
     * Reads id 28. The object behind it is built on the first call from any path, whether this
     * accessor or a direct read of the field.
     */
    @Override
    public EntitlementManager entitlementManager() {
        return (EntitlementManager) entitlementManagerProvider.get();
    }

    @Override
    public AuthStore authStore() {
        return (AuthStore) authStoreProvider.get();
    }

    /**
     * An empty set gives Hilt no value for its fragment getContext fix flag, so Hilt keeps its
     * default behaviour.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
        return Collections.emptySet();
    }

    // The app has no Hilt activities or services, so nothing asks for these builders.
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
        throw new UnsupportedOperationException("no Hilt activity in this app");
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
        throw new UnsupportedOperationException("no Hilt service in this app");
    }
}
