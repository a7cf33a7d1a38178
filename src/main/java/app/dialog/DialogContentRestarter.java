package app.dialog;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Recomposes a DialogLayout with the flags it was first composed with; without a layout it composes nothing. */
final class DialogContentRestarter implements Function2<Composer, Integer, Unit> {
    public final int changed;
    public final int kind;
    public final DialogLayout layout;

    DialogContentRestarter(int changed, int kind, DialogLayout layout) {
        this.changed = changed;
        this.kind = kind;
        this.layout = layout;
    }

    @Override
    public final Unit invoke(Composer composer, Integer changed) {
        if (this.layout != null) {
            this.layout.Content(composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
        }
        return Unit.INSTANCE;
    }
}
