/*
 * Renders a Material3 Button that is enabled when forceVisible is set or visibleState holds true,
 * and whose label is a ButtonLabel over actionState. The click handler lives in the composer's
 * remembered slot between compositions, inside its own replace group.
 */
package app.billing;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.material3.ButtonKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import app.actions.ButtonAction;
import app.labels.ButtonLabel;

/**
 * Composable body for the billing button. It remembers one ButtonAction for each set of inputs and
 * passes it to ButtonKt.Button with the label.
 */
public final class ScreenContent implements Function2 {

    public final boolean forceVisible;
    public final MutableState visibleState;
    public final MutableState priceState;
    public final Function0 provider;
    public final MutableState planState;
    public final Function1 handler;
    public final MutableState actionState;

    public ScreenContent(
            boolean forceVisible,
            MutableState visibleState,
            MutableState priceState,
            Function0 provider,
            MutableState planState,
            Function1 handler,
            MutableState actionState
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
    public final Object invoke(Object composer, Object parameter) {
        Composer composerLocal = (Composer) composer;
        int flags = ((Number) parameter).intValue();
        // When the low two flag bits are 2 and the composer reports skipping, the body is skipped
        // and the previous output is kept.
        if ((flags & 3) == 2 && composerLocal.getSkipping()) {
            composerLocal.skipToGroupEnd();
        } else {
            State visibility = this.visibleState;
            // visibleState must hold a non-null Boolean, otherwise the cast or the unboxing
            // throws.
            boolean isVisible = ((Boolean) visibility.getValue()).booleanValue();
            boolean show = this.forceVisible || isVisible;
            // This replace group wraps only the remembered handler and must close at
            // endReplaceGroup before Button runs, or the composer's groups go out of balance.
            composerLocal.startReplaceGroup(284844513);
            // Each changed() call compares against the value stored at its slot position, so these
            // six calls must keep their order between compositions.
            boolean visibleChanged = composerLocal.changed(visibility);
            boolean priceChanged = composerLocal.changed(this.priceState);
            boolean providerChanged = composerLocal.changed(this.provider);
            boolean planChanged = composerLocal.changed(this.planState);
            boolean handlerChanged = composerLocal.changed(this.handler);
            boolean actionChanged = composerLocal.changed(this.actionState);
            Object remembered = composerLocal.rememberedValue();
            // Reuse the remembered click action unless one of its inputs changed
            if ((visibleChanged | priceChanged | providerChanged | planChanged | handlerChanged | actionChanged) || remembered == Composer.Companion.getEmpty()) {
                ButtonAction action = new ButtonAction(this.provider, this.handler, this.visibleState, this.priceState, planState, this.actionState);
                composerLocal.updateRememberedValue(action);
                remembered = action;
            }
            // The cast expects the remembered value to be a Function0. Anything else stored in this
            // slot fails here.
            Function0 onClick = (Function0) remembered;
            composerLocal.endReplaceGroup();
            // Since enabled is show, the button is disabled exactly when forceVisible is false and
            // visibleState holds false; the label lambda is remembered under its own fixed key.
            ButtonKt.Button(onClick, null, show, null, null, null, null, null, null, (Function3) ComposableLambdaKt.rememberComposableLambda(-664229852, true, new ButtonLabel(this.actionState, 2), composerLocal, 54), composerLocal, 805306368, 506);
        }
        return Unit.INSTANCE;
    }
}
