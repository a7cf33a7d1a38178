package app.di;

import J4.a_2;
import K4.k_2;
import v4.o_2;

import com.drarirel.app.MainActivity;

import app.update.ApkUpdater;

/**
 * Opens a URL read from a string resource through the activity's updater. Kind 0 and every other
 * kind read different resources. The updater's context does the lookup, so the updater must
 * already exist.
 */
public final class StatusMessageAction implements a_2 {
    public final int kind;
    public final MainActivity activity;

    @Override
    public final Object c() {
        switch (kind){
            case 0: {
                ApkUpdater updater = this.activity.getApkUpdater();

                String string = updater.context.getString(2131624010);
                k_2.d(string, "getString(...)");

                updater.openUrl(string);
                return o_2.a;
            }
            default: {
                ApkUpdater updater = this.activity.getApkUpdater();

                String string = updater.context.getString(2131624013);
                k_2.d(string, "getString(...)");

                updater.openUrl(string);
                return o_2.a;
            }
        }
    }

    public StatusMessageAction(MainActivity activity, int n) {
        this.kind = n;
        this.activity = activity;
    }
}
