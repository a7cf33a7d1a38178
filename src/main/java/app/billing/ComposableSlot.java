/*
 * Dispatches a Compose content call. When invoked with a Composer and an int, it passes the stored
 * onSelect and contentProvider, plus flags derived from the stored changed value, to
 * Screens.screenContent or Sheets.sheetContent as chosen by selector, then returns Unit.
 */
package app.billing;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import app.screens.Screens;
import app.sheets.Sheets;

public final class ComposableSlot implements Function2 {

    public final Function1 onSelect;
    public final Function0 contentProvider;
    public final int changed;

    /**
     * Only 0 selects the screen branch; any other value, negative or large, goes to the sheet
     * branch.
     */
    public final int selector;

    public ComposableSlot(
            Function1 onSelect,
            Function0 contentProvider,
            int changed,
            int selector
    ) {
        this.onSelect = onSelect;
        this.contentProvider = contentProvider;
        this.changed = changed;
        this.selector = selector;
    }

    @Override
    public final Object invoke(Object composer, Object parameter) {
        int flags = ((Integer) parameter).intValue();
        Composer composerLocal = (Composer) composer;
        // Sets the lowest bit of changed before it reaches RecomposeScopeImplKt.updateChangedFlags.
        // For example, changed 6 becomes 7.
        int safeFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
        // Both branches pass the same arguments, so only the called function differs.
        switch (selector) {
            case 0: {
                Screens.screenContent(this.onSelect, this.contentProvider, composerLocal, safeFlags);
                return Unit.INSTANCE;
            }
            default: {
                Sheets.sheetContent(this.onSelect, this.contentProvider, composerLocal, safeFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
