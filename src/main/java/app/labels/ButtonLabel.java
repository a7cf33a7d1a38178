package app.labels;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/** The buy button's label (kind 2): the action state's text, or the plain buy text. */
public final class ButtonLabel implements Function3<Object, Object, Object, Object> {
    public final MutableState actionState;
    public final int kind;

    public ButtonLabel(MutableState actionState, int kind) {
        this.actionState = actionState;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object rowScope, Object composer, Object changed) {
        LabelsKt.ActionLabel(this.actionState, (Composer) composer, 0);
        return Unit.INSTANCE;
    }
}
