/*
 * Adapts a Kotlin Function0 into a java.lang.Runnable, so the function can be passed to APIs that
 * take a Runnable; run discards whatever the function returns.
 */
package app.dialog;

import kotlin.jvm.functions.Function0;


public final class ActionRunnable implements Runnable {
    public final int mode;
    public final Function0 action;

    public ActionRunnable(Function0 action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every mode, including unknown values, calls action.invoke() exactly once.
        switch (this.mode) {
            case 0:
                this.action.invoke();
                return;
            default:
                this.action.invoke();
                return;
        }
    }
}
