/*
 * Holds one snapshot of subscription screen data, from premium status and plan to prices, and
 * gives it value semantics. equals, hashCode and toString cover all ten fields, so two snapshots
 * with the same contents compare equal and hash alike.
 */
package app.billing;

import kotlin.jvm.internal.Intrinsics;

import app.subscription.EntitlementState;

import java.util.Map;

public final class SubscriptionUiState {
    public final boolean isPremium;
    public final EntitlementState entitlementState;
    public final boolean entitlementSynced;
    public final String plan;
    public final long expiresAtMs;
    public final boolean loading;
    public final String message;
    public final boolean promoApplied;
    public final boolean awaitingPayment;
    /**
     * Kept by reference; equality and hash follow the map's current contents, so the map must not
     * change after construction for hashing to stay stable.
     */
    public final Map serverPrices;

    public SubscriptionUiState(
            boolean isPremium,
            EntitlementState entitlementState,
            boolean entitlementSynced,
            String plan,
            long expiresAtMs,
            boolean loading,
            String message,
            boolean promoApplied,
            boolean awaitingPayment,
            Map serverPrices
    ) {
        // plan, entitlementState and serverPrices go through Intrinsics.checkNotNullParameter with their names. message
        // does not and may be null.
        Intrinsics.checkNotNullParameter(entitlementState, "entitlementState");
        Intrinsics.checkNotNullParameter(plan, "plan");
        Intrinsics.checkNotNullParameter(serverPrices, "serverPrices");
        this.isPremium = isPremium;
        this.entitlementState = entitlementState;
        this.entitlementSynced = entitlementSynced;
        this.plan = plan;
        this.expiresAtMs = expiresAtMs;
        this.loading = loading;
        this.message = message;
        this.promoApplied = promoApplied;
        this.awaitingPayment = awaitingPayment;
        this.serverPrices = serverPrices;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SubscriptionUiState)) {
            return false;
        }
        SubscriptionUiState that = (SubscriptionUiState) other;
        if (isPremium != that.isPremium) return false;
        // entitlementState is compared by reference, unlike plan, message and serverPrices, which
        // use equals through Intrinsics.areEqual.
        if (entitlementState != that.entitlementState) return false;
        if (entitlementSynced != that.entitlementSynced) return false;
        if (!Intrinsics.areEqual(plan, that.plan)) return false;
        if (expiresAtMs != that.expiresAtMs) return false;
        if (loading != that.loading) return false;
        // areEqual tolerates null, so two states that both lack a message compare equal here.
        if (!Intrinsics.areEqual(message, that.message)) return false;
        if (promoApplied != that.promoApplied) return false;
        if (awaitingPayment != that.awaitingPayment) return false;
        if (!Intrinsics.areEqual(serverPrices, that.serverPrices)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Each field is mixed in as 31 * result plus its hash, in declaration order, matching the
        // fields equals checks.
        int result = Boolean.hashCode(isPremium);
        // No null check is needed here because the constructor rejects a null entitlementState.
        result = 31 * result + entitlementState.hashCode();
        result = 31 * result + Boolean.hashCode(entitlementSynced);
        result = 31 * result + plan.hashCode();
        // Long.hashCode folds the high and low 32 bits by XOR, so 4294967296 and 1 both hash to 1.
        result = 31 * result + Long.hashCode(expiresAtMs);
        result = 31 * result + Boolean.hashCode(loading);
        // A null message contributes 0, so hashing never dereferences it.
        result = 31 * result + ((message == null) ? 0 : message.hashCode());
        result = 31 * result + Boolean.hashCode(promoApplied);
        result = 31 * result + Boolean.hashCode(awaitingPayment);
        result = 31 * result + serverPrices.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        // A missing message prints as message=null.
        return "SubscriptionUiState(isPremium=" + isPremium + ", entitlementState=" + entitlementState + ", entitlementSynced=" + entitlementSynced + ", plan=" + plan + ", expiresAtMs=" + expiresAtMs + ", loading=" + loading + ", message=" + message + ", promoApplied=" + promoApplied + ", awaitingPayment=" + awaitingPayment + ", serverPrices=" + serverPrices + ")";
    }
}
