/*
 * Creates a new Compose state holder each time it is invoked, with the starting value set by the
 * kind given at construction. The starting values are null, Boolean false, an empty string,
 * SubscriptionPage.PLANS or ListFilter.All. Kinds below 0 or above 28 fall to the default and
 * start at false. Each call returns a separate holder, so two invocations never share state.
 */
package app.di;

import androidx.compose.runtime.SnapshotStateKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.filter.ListFilter;

/**
 * Supplies the starting value for one piece of state, chosen by kind. Every kind except 12 wraps
 * its value the same way, through SnapshotStateKt.mutableStateOf with SnapshotStateKt.structuralEqualityPolicy().
 */
public final class InitialValueSupplier implements Function0 {
    /**
     * The kind is final, so a given supplier always builds the same starting value.
     */
    public final int kind;

    @Override
    public final Object invoke() {
        switch (kind){
            // Kinds 0, 1, 6, 7, 8, 27 and 28 start at null, so their readers must handle null
            // until a value is set. Under the structural equality policy, setting a value equal to
            // the current one does not count as a change.
            case 0: return SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
            case 1: return SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
            case 2: return SnapshotStateKt.mutableStateOf(Boolean.valueOf(false), SnapshotStateKt.structuralEqualityPolicy());
            // Kinds 3 and 17 start as an empty string.
            case 3: return SnapshotStateKt.mutableStateOf("", SnapshotStateKt.structuralEqualityPolicy());
            case 4: return SnapshotStateKt.mutableStateOf(Boolean.valueOf(false), SnapshotStateKt.structuralEqualityPolicy());
            // Kind 5 starts on the plans page. StateUpdateAction kinds 13 and 15 write this same
            // value back.
            case 5: return SnapshotStateKt.mutableStateOf(SubscriptionPage.PLANS, SnapshotStateKt.structuralEqualityPolicy());
            case 6: return SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
            case 7: return SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
            case 8: return SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
            case 9: return SnapshotStateKt.mutableStateOf(Boolean.valueOf(false), SnapshotStateKt.structuralEqualityPolicy());
            case 10: return SnapshotStateKt.mutableStateOf(Boolean.valueOf(false), SnapshotStateKt.structuralEqualityPolicy());
            case 11: return SnapshotStateKt.mutableStateOf(Boolean.valueOf(false), SnapshotStateKt.structuralEqualityPolicy());
            // Kind 12 is the one branch that returns Unit.INSTANCE itself instead of a wrapped value.
            case 12: return Unit.INSTANCE;
            case 13: return SnapshotStateKt.mutableStateOf(Boolean.valueOf(false), SnapshotStateKt.structuralEqualityPolicy());
            case 14: return SnapshotStateKt.mutableStateOf(Boolean.valueOf(false), SnapshotStateKt.structuralEqualityPolicy());
            case 15: return SnapshotStateKt.mutableStateOf(Boolean.valueOf(false), SnapshotStateKt.structuralEqualityPolicy());
            // Kind 16 starts with ListFilter.All, the same type that ActionRunner kind 3 writes.
            case 16: return SnapshotStateKt.mutableStateOf(ListFilter.All, SnapshotStateKt.structuralEqualityPolicy());
            case 17: return SnapshotStateKt.mutableStateOf("", SnapshotStateKt.structuralEqualityPolicy());
            case 18: return SnapshotStateKt.mutableStateOf(Boolean.valueOf(false), SnapshotStateKt.structuralEqualityPolicy());
            case 19: return SnapshotStateKt.mutableStateOf(Boolean.valueOf(false), SnapshotStateKt.structuralEqualityPolicy());
            case 20: return SnapshotStateKt.mutableStateOf(Boolean.valueOf(false), SnapshotStateKt.structuralEqualityPolicy());
            case 21: return SnapshotStateKt.mutableStateOf(Boolean.valueOf(false), SnapshotStateKt.structuralEqualityPolicy());
            case 22: return SnapshotStateKt.mutableStateOf(Boolean.valueOf(false), SnapshotStateKt.structuralEqualityPolicy());
            case 23: return SnapshotStateKt.mutableStateOf(Boolean.valueOf(false), SnapshotStateKt.structuralEqualityPolicy());
            case 24: return SnapshotStateKt.mutableStateOf(Boolean.valueOf(false), SnapshotStateKt.structuralEqualityPolicy());
            case 25: return SnapshotStateKt.mutableStateOf(Boolean.valueOf(false), SnapshotStateKt.structuralEqualityPolicy());
            case 26: return SnapshotStateKt.mutableStateOf(Boolean.valueOf(false), SnapshotStateKt.structuralEqualityPolicy());
            case 27: return SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
            case 28: return SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
            // Any kind outside 0 to 28 also gets a false flag.
            default: return SnapshotStateKt.mutableStateOf(Boolean.valueOf(false), SnapshotStateKt.structuralEqualityPolicy());
        }
    }
    public InitialValueSupplier(int kind) {
        this.kind = kind;
    }
}
