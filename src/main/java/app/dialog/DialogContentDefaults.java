package app.dialog;

import kotlin.jvm.functions.Function2;

/** What a DialogLayout shows before its content is set: nothing. */
final class DialogContentDefaults {
    static final Function2 initialContent = new DialogContentRestarter(0, 0, null);

    private DialogContentDefaults() {
    }
}
