package app.di;

import J.a0_2;
import J4.c_2;
import K4.k_2;
import v4.o_2;

import app.billing.SubscriptionPlans;

/**
 * One-argument action that writes two states together. The first gets the argument, and the second
 * gets the step that follows.
 */
public final class StateSetterAction implements c_2 {
    public final int kind;
    public final a0_2 codeState;
    public final a0_2 stepState;

    @Override
    public final Object invoke(Object obj) {
        switch (kind){
            case 0 : {
                String string = (String) obj;
                k_2.e(string, "code");
                this.codeState.setValue(string);
                this.stepState.setValue("id_login");
                return o_2.a;
            }
            default: {
                // Any kind other than 0 stores the normalized plan rather than the raw text, then
                // moves to the payment page.
                String plan = (String) obj;
                k_2.e(plan, "plan");
                this.codeState.setValue(SubscriptionPlans.normalizePlan(plan));
                this.stepState.setValue(SubscriptionPage.PAYMENT);
                return o_2.a;
            }
        }
    }

    public StateSetterAction(a0_2 codeState, a0_2 stepState, int kind) {
        this.kind = kind;
        this.codeState = codeState;
        this.stepState = stepState;
    }
}
