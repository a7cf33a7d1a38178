package app.billing;

import app.screens.Screens;
import app.sheets.Sheets;

/**
 * selector 0 draws Screens.screenContent. Any other value draws Sheets.sheetContent with the same
 * arguments.
 */
public final class ComposableSlot implements J4.e_2 {

    public final J4.c_2 modifier;
    public final J4.a_2 contentProvider;
    public final int changed;

    public final int selector;

    public ComposableSlot(
            J4.c_2 modifier,
            J4.a_2 contentProvider,
            int changed,
            int selector
    ) {
        this.modifier = modifier;
        this.contentProvider = contentProvider;
        this.changed = changed;
        this.selector = selector;
    }

    @Override
    public final Object j(Object composer, Object parameter) {
        int flags = ((Integer) parameter).intValue();
        J.o_2 composerLocal = (J.o_2) composer;
        // Sets the lowest bit of changed before it reaches J.d_2.U. For example, changed 6 becomes
        // 7.
        int safeFlags = J.d_2.U(changed | 1);
        switch (selector) {
            case 0: {
                Screens.screenContent(this.modifier, this.contentProvider, composerLocal, safeFlags);
                return v4.o_2.a;
            }
            default: {
                Sheets.sheetContent(this.modifier, this.contentProvider, composerLocal, safeFlags);
                return v4.o_2.a;
            }
        }
    }
}
