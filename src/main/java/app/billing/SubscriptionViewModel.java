/*
 * Holds the subscription screen's dependencies and exposes its state as flows. Error, message and
 * pending payment start as null, the promo flag starts from a stored preference, and the token
 * flow starts from the auth store's public id. Recurring plans and entitlements come straight from
 * the repository and the cache. refresh() starts a RefreshCoroutine in the ViewModel's scope.
 */
package app.billing;

import androidx.lifecycle.ViewModelKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import app.account.EntitlementCache;
import app.account.EntitlementManager;
import app.api.SomonApiClient;
import app.connect.AuthStore;
import app.storage.PrefsHolder;
import app.subscription.ConsentStore;
import app.subscription.RecurringRepository;

public final class SubscriptionViewModel extends androidx.lifecycle.ViewModel {
    public final AuthStore tokenStore;
    public final SomonApiClient apiClient;
    public final EntitlementManager subscriptionRepository;
    public final RecurringRepository recurringRepo;
    public final ConsentStore consentStore;

    public final MutableStateFlow errorState;
    public final MutableStateFlow errorStateView;

    public final MutableStateFlow messageState;
    public final MutableStateFlow messageStateView;

    public final MutableStateFlow promoState;
    public final MutableStateFlow promoStateView;

    public final StateFlow recurringPlans;

    public final MutableStateFlow pendingPayment;
    public final MutableStateFlow pendingPaymentView;

    public final StateFlow entitlementState;

    public final MutableStateFlow tokenState;
    public final MutableStateFlow tokenStateView;

    public boolean syncing = false;

    public SubscriptionViewModel(AuthStore tokenStore, SomonApiClient apiClient, EntitlementManager subscriptionRepository, EntitlementCache entitlementCache, RecurringRepository recurringRepo, ConsentStore consentStore) {
        super();
        // All six dependencies are required; entitlementCache is used only to take its state flow
        // and is not kept.
        Intrinsics.checkNotNullParameter(tokenStore, "tokenStore");
        Intrinsics.checkNotNullParameter(apiClient, "apiClient");
        Intrinsics.checkNotNullParameter(subscriptionRepository, "subscriptionRepository");
        Intrinsics.checkNotNullParameter(entitlementCache, "entitlementCache");
        Intrinsics.checkNotNullParameter(recurringRepo, "recurringRepo");
        Intrinsics.checkNotNullParameter(consentStore, "consentStore");
        this.tokenStore = tokenStore;
        this.apiClient = apiClient;
        this.subscriptionRepository = subscriptionRepository;
        this.recurringRepo = recurringRepo;
        this.consentStore = consentStore;

        this.errorState = StateFlowKt.MutableStateFlow(null);
        // Each *View field is the same MutableStateFlow instance as its pair, not a read-only
        // wrapper, so writes through either name are seen through both.
        this.errorStateView = errorState;

        this.messageState = StateFlowKt.MutableStateFlow(null);
        this.messageStateView = messageState;

        // Initial value comes from the stored "skip" preference
        PrefsHolder prefs = consentStore.prefs;
        // The preference is read once, during construction.
        this.promoState = StateFlowKt.MutableStateFlow(prefs.preferences.getBoolean("skip", false));
        this.promoStateView = promoState;

        // Shared with the repository, so this view model sees whatever the repository emits.
        this.recurringPlans = recurringRepo.state;

        this.pendingPayment = StateFlowKt.MutableStateFlow(null);
        this.pendingPaymentView = pendingPayment;

        this.entitlementState = entitlementCache.state;

        this.tokenState = StateFlowKt.MutableStateFlow(tokenStore.getPublicId());
        this.tokenStateView = tokenState;
    }

    public final void refresh() {
        // Each call launches a new coroutine without checking for one already running;
        // viewModelScope cancels it when the ViewModel is cleared.
        BuildersKt.launch(ViewModelKt.getViewModelScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RefreshCoroutine(this, null));
    }
}
