package app.billing;

import android.content.SharedPreferences;
import app.api.ApiClient;
import app.connect.AuthStore;
import app.storage.PrefsHolder;
import app.subscription.ConsentStore;
import app.subscription.EntitlementCache;
import app.subscription.RecurringRepository;
import app.subscription.SubscriptionRepository;

/**
 * Exposes subscription state. Each mutable state and its View field refer to the same object, so
 * writes show through the view.
 */
public final class SubscriptionViewModel extends androidx.lifecycle.ViewModel {
    public final AuthStore tokenStore;
    public final ApiClient apiClient;
    public final SubscriptionRepository subscriptionRepository;
    public final RecurringRepository recurringRepo;
    public final ConsentStore consentStore;

    public final X4.X_2 errorState;
    public final X4.X_2 errorStateView;

    public final X4.X_2 messageState;
    public final X4.X_2 messageStateView;

    public final X4.X_2 promoState;
    public final X4.X_2 promoStateView;

    public final X4.E recurringPlans;

    public final X4.X_2 pendingPayment;
    public final X4.X_2 pendingPaymentView;

    public final X4.E entitlementState;

    public final X4.X_2 tokenState;
    public final X4.X_2 tokenStateView;

    public boolean syncing = false;

    /**
     * Only entitlementCache.state is kept, and the cache itself is not stored.
     */
    public SubscriptionViewModel(AuthStore tokenStore, ApiClient apiClient, SubscriptionRepository subscriptionRepository, EntitlementCache entitlementCache, RecurringRepository recurringRepo, ConsentStore consentStore) {
        super();
        K4.k_2.e(tokenStore, "tokenStore");
        K4.k_2.e(apiClient, "apiClient");
        K4.k_2.e(subscriptionRepository, "subscriptionRepository");
        K4.k_2.e(entitlementCache, "entitlementCache");
        K4.k_2.e(recurringRepo, "recurringRepo");
        K4.k_2.e(consentStore, "consentStore");
        this.tokenStore = tokenStore;
        this.apiClient = apiClient;
        this.subscriptionRepository = subscriptionRepository;
        this.recurringRepo = recurringRepo;
        this.consentStore = consentStore;

        this.errorState = X4.J_2.c(null);
        this.errorStateView = errorState;

        this.messageState = X4.J_2.c(null);
        this.messageStateView = messageState;

        // Initial value comes from the stored "skip" preference
        PrefsHolder prefs = consentStore.prefs;
        // When the "skip" key is absent, the value read is false.
        this.promoState = X4.J_2.c(((SharedPreferences) prefs.preferences).getBoolean("skip", false));
        this.promoStateView = promoState;

        this.recurringPlans = recurringRepo.state;

        this.pendingPayment = X4.J_2.c(null);
        this.pendingPaymentView = pendingPayment;

        this.entitlementState = entitlementCache.state;

        // The public id is read once here. A later change in tokenStore does not update tokenState
        // by itself.
        this.tokenState = X4.J_2.c(tokenStore.getPublicId());
        this.tokenStateView = tokenState;
    }

    public final void refresh() {
        // Runs in the view model scope, so the refresh is cancelled when the view model is
        // cleared.
        U4.z_2.u(androidx.lifecycle.ViewModelKt.getViewModelScope(this), null, 0, new RefreshCoroutine(this, null), 3);
    }
}
