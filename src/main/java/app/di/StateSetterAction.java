/*
 * Handles a picked string by writing two Compose states in order. Kind 0 stores a code and moves
 * the step to "id_login". Any other kind normalises a plan name with
 * SubscriptionPlans.normalizePlan, stores it and switches the page to SubscriptionPage.PAYMENT. A
 * null argument throws before either state changes.
 */
package app.di;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import app.billing.SubscriptionPlans;

public final class StateSetterAction implements Function1 {
    public final int kind;
    /**
     * For any nonzero kind, this holds the normalised plan rather than a code.
     */
    public final MutableState codeState;
    public final MutableState stepState;

    @Override
    public final Object invoke(Object value) {
        switch (kind){
            case 0 : {
                String code = (String) value;
                Intrinsics.checkNotNullParameter(code, "code");
                this.codeState.setValue(code);
                this.stepState.setValue("id_login");
                return Unit.INSTANCE;
            }
            default: {
                String plan = (String) value;
                Intrinsics.checkNotNullParameter(plan, "plan");
                this.codeState.setValue(SubscriptionPlans.normalizePlan(plan));
                this.stepState.setValue(SubscriptionPage.PAYMENT);
                return Unit.INSTANCE;
            }
        }
    }

    public StateSetterAction(MutableState codeState, MutableState stepState, int kind) {
        this.kind = kind;
        this.codeState = codeState;
        this.stepState = stepState;
    }
}
