package app.billing;

import J.Y0_2;
import app.actions.ButtonAction;
import app.labels.ButtonLabel;

/**
 * Composable body for the billing button. It remembers one ButtonAction for each set of inputs and
 * passes it to G.A0_2.e with the label.
 */
public final class ScreenContent implements J4.e_2 {

    public final boolean forceVisible;
    public final J.a0_2 visibleState;
    public final J.a0_2 priceState;
    public final J4.a_2 provider;
    public final J.a0_2 planState;
    public final J4.c_2 handler;
    public final J.a0_2 actionState;

    public ScreenContent(
            boolean forceVisible,
            J.a0_2 visibleState,
            J.a0_2 priceState,
            J4.a_2 provider,
            J.a0_2 planState,
            J4.c_2 handler,
            J.a0_2 actionState
    ) {
        this.forceVisible = forceVisible;
        this.visibleState = visibleState;
        this.priceState = priceState;
        this.provider = provider;
        this.planState = planState;
        this.handler = handler;
        this.actionState = actionState;
    }

    @Override
    public final Object j(Object composer, Object parameter) {
        J.o_2 composerLocal = (J.o_2) composer;
        int flags = ((Number) parameter).intValue();
        if ((flags & 3) == 2 && composerLocal.C()) {
            composerLocal.Q();
        } else {
            Y0_2 vRef = this.visibleState;
            boolean isVisible = ((Boolean) vRef.getValue()).booleanValue();
            // forceVisible shows the button even when visibleState holds false.
            boolean show = this.forceVisible || isVisible;
            composerLocal.V(284844513);
            boolean isSub = composerLocal.f(vRef);
            boolean isSub2 = composerLocal.f(this.priceState);
            boolean isSub3 = composerLocal.f(this.provider);
            // planState is checked too, because it is handed to the action.
            boolean isSub4 = composerLocal.f(this.planState);
            boolean isSub5 = composerLocal.f(this.handler);
            boolean isSub6 = composerLocal.f(this.actionState);
            Object itRef = composerLocal.L();
            // Reuse the remembered click action unless one of its inputs changed
            if ((isSub | isSub2 | isSub3 | isSub4 | isSub5 | isSub6) || itRef == J.k_2.a) {
                J.a0_2 vCall = this.visibleState;
                J.a0_2 pBuy = this.priceState;
                J4.a_2 fCall = this.provider;
                J4.c_2 hCall = this.handler;
                J.a0_2 aCall = this.actionState;
                ButtonAction sObj = new ButtonAction(fCall, hCall, vCall, pBuy, planState, aCall);
                composerLocal.f0(sObj);
                itRef = sObj;
            }
            // The cast expects the remembered value to be a J4.a_2. Anything else stored in this
            // slot fails here.
            J4.a_2 regActive = (J4.a_2) itRef;
            composerLocal.p(false);
            // The label reads actionState, the same state the action receives.
            G.A0_2.e(regActive, null, show, null, null, null, null, null, null, R.g_2.b(-664229852, new ButtonLabel(this.actionState, 2), composerLocal), composerLocal, 805306368, 506);
        }
        return v4.o_2.a;
    }
}
