/*
 * Writes one value into a single Compose state when invoked, chosen by kind: booleans, step names
 * such as "done", "id_login" and "welcome", SubscriptionPage values, or null. Kinds 16 and 23
 * instead read the current value and write back a derived one. Kinds 18, 22 and 24 pass the work
 * to helper setters. The state's value type must match the kind, because the casts happen only
 * inside invoke.
 */
package app.di;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.ui.StateSetters;
import app.util.UiActions;

public final class StateUpdateAction implements Function0 {
    public final int kind;
    public final MutableState state;

    @Override
    public final Object invoke() {
        switch (kind){
            case 0: {
                state.setValue(true);
                return Unit.INSTANCE;
            }
            case 1: {
                state.setValue("done");
                return Unit.INSTANCE;
            }
            case 2: {
                state.setValue("id_login");
                return Unit.INSTANCE;
            }
            case 3: {
                state.setValue("welcome");
                return Unit.INSTANCE;
            }
            case 4: {
                state.setValue(Boolean.valueOf(false));
                return Unit.INSTANCE;
            }
            case 5: {
                state.setValue(Boolean.valueOf(false));
                return Unit.INSTANCE;
            }
            case 6: {
                state.setValue(Boolean.valueOf(false));
                return Unit.INSTANCE;
            }
            case 7: {
                state.setValue(SubscriptionPage.PAYMENT);
                return Unit.INSTANCE;
            }
            case 8: {
                state.setValue(SubscriptionPage.MONTHLY);
                return Unit.INSTANCE;
            }
            case 9: {
                state.setValue(SubscriptionPage.QUARTERLY);
                return Unit.INSTANCE;
            }
            case 10: {
                state.setValue(true);
                return Unit.INSTANCE;
            }
            case 11: {
                state.setValue(SubscriptionPage.PAYMENT);
                return Unit.INSTANCE;
            }
            case 12: {
                state.setValue(true);
                return Unit.INSTANCE;
            }
            case 13: {
                state.setValue(SubscriptionPage.PLANS);
                return Unit.INSTANCE;
            }

            case 14: {
                state.setValue(null);
                return Unit.INSTANCE;
            }
            case 15: {
                state.setValue(SubscriptionPage.PLANS);
                return Unit.INSTANCE;
            }
            case 16: {
                // Increments the stored number: for example, 2 becomes 3. A non-numeric value
                // fails the cast, and null fails on unboxing. At Integer.MAX_VALUE the increment
                // wraps to Integer.MIN_VALUE.
                state.setValue((Object) (((Number) state.getValue()).intValue() + 1));
                return Unit.INSTANCE;
            }
            case 17: {
                state.setValue(SubscriptionPage.PAYMENT);
                return Unit.INSTANCE;
            }
            case 18: {
                // Kinds 18 and 22 set visibility through StateSetters, while kind 24 uses
                // UiActions.setVisible.
                StateSetters.setVisible(state, true);
                return Unit.INSTANCE;
            }
            case 19: {
                state.setValue(null);
                return Unit.INSTANCE;
            }
            case 20: {
                state.setValue(null);
                return Unit.INSTANCE;
            }
            case 21: {
                state.setValue(null);
                return Unit.INSTANCE;
            }
            case 22: {
                StateSetters.setVisible(state, false);
                return Unit.INSTANCE;
            }
            case 23: {
                // Flips the stored boolean, so true becomes false. A null value throws on
                // unboxing.
                state.setValue((Object) (!((boolean) state.getValue())));
                return Unit.INSTANCE;
            }
            case 24: {
                UiActions.setVisible(state, false);
                return Unit.INSTANCE;
            }
            case 25: {
                state.setValue(false);
                return Unit.INSTANCE;
            }
            case 26: {
                state.setValue(false);
                return Unit.INSTANCE;
            }
            case 27: {
                state.setValue(true);
                return Unit.INSTANCE;
            }
            case 28: {
                state.setValue(false);
                return Unit.INSTANCE;
            }
            // Any kind outside 0 to 28 also writes false, just like kinds 25, 26 and 28.
            default: {
                state.setValue(false);
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * The kind is not checked here; an unknown value only shows up as the default write of false.
     */
    public StateUpdateAction(MutableState state, int kind) {
        this.kind = kind;
        this.state = state;
    }
}
