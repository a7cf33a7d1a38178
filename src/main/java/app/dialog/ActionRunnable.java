package app.dialog;

import J4.a_2;

public final class ActionRunnable implements Runnable {
    public final int mode;
    public final a_2 action;

    public ActionRunnable(a_2 action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every mode, including unknown values, calls action.c() exactly once.
        switch (this.mode) {
            case 0:
                this.action.c();
                return;
            default:
                this.action.c();
                return;
        }
    }
}
