package app.di;

import J.a0_2;
import J4.a_2;
import v4.o_2;

import app.ui.StateSetters;
import app.util.UiActions;

/**
 * Zero-argument action that writes one fixed value into a single state. Kind selects the value,
 * and many kinds write the same one.
 */
public final class StateUpdateAction implements a_2 {
    public final int kind;
    public final a0_2 state;

    @Override
    public final Object c(){
        switch (kind){
            case 0: {
                state.setValue(true);
                return o_2.a;
            }
            case 1: {
                state.setValue("done");
                return o_2.a;
            }
            case 2: {
                state.setValue("id_login");
                return o_2.a;
            }
            case 3: {
                state.setValue("welcome");
                return o_2.a;
            }
            case 4: {
                state.setValue(Boolean.valueOf(false));
                return o_2.a;
            }
            case 5: {
                state.setValue(Boolean.valueOf(false));
                return o_2.a;
            }
            case 6: {
                state.setValue(Boolean.valueOf(false));
                return o_2.a;
            }
            case 7: {
                SubscriptionPage currentStep = SubscriptionPage.PAYMENT;
                state.setValue((Object) currentStep);
                return o_2.a;
            }
            case 8: {
                SubscriptionPage monthly = SubscriptionPage.MONTHLY;
                state.setValue((Object) monthly);
                return o_2.a;
            }
            case 9: {
                SubscriptionPage quarterly = SubscriptionPage.QUARTERLY;
                state.setValue((Object) quarterly);
                return o_2.a;
            }
            case 10: {
                state.setValue(true);
                return o_2.a;
            }
            case 11: {
                SubscriptionPage payment = SubscriptionPage.PAYMENT;
                state.setValue((Object) payment);
                return o_2.a;
            }
            case 12: {
                state.setValue(true);
                return o_2.a;
            }
            case 13: {
                SubscriptionPage plans = SubscriptionPage.PLANS;
                state.setValue((Object) plans);
                return o_2.a;
            }

            case 14: {
                state.setValue(null);
                return o_2.a;
            }
            case 15: {
                SubscriptionPage plans = SubscriptionPage.PLANS;
                state.setValue((Object) plans);
                return o_2.a;
            }
            case 16: {
                // The state must hold a Number. One is added and the result is stored as an
                // Integer even if another Number type was held, so 2 becomes 3.
                state.setValue((Object) (((Number) state.getValue()).intValue() + 1));
                return o_2.a;
            }
            case 17: {
                SubscriptionPage payment = SubscriptionPage.PAYMENT;
                state.setValue((Object) payment);
                return o_2.a;
            }
            case 18: {
                // Goes through StateSetters rather than setting the value directly.
                StateSetters.setVisible(state, true);
                return o_2.a;
            }
            case 19: {
                state.setValue(null);
                return o_2.a;
            }
            case 20: {
                state.setValue(null);
                return o_2.a;
            }
            case 21: {
                state.setValue(null);
                return o_2.a;
            }
            case 22: {
                StateSetters.setVisible(state, false);
                return o_2.a;
            }
            case 23: {
                // Toggle. The state must hold a non-null Boolean, or unboxing throws.
                state.setValue((Object) (!((boolean) state.getValue())));
                return o_2.a;
            }
            case 24: {
                // Uses UiActions.setVisible, unlike kinds 18 and 22, which use StateSetters.
                UiActions.setVisible(state, false);
                return o_2.a;
            }
            case 25: {
                state.setValue(false);
                return o_2.a;
            }
            case 26: {
                state.setValue(false);
                return o_2.a;
            }
            case 27: {
                state.setValue(true);
                return o_2.a;
            }
            case 28: {
                state.setValue(false);
                return o_2.a;
            }
            // Negative kinds and kinds above 28 also store false.
            default: {
                state.setValue(false);
                return o_2.a;
            }
        }
    }

    public StateUpdateAction(a0_2 state, int kind) {
        this.kind = kind;
        this.state = state;
    }
}
