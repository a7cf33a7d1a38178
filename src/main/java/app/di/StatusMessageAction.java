package app.di;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import com.drarirel.app.MainActivity;

import app.update.ApkUpdater;

/**
 * Opens a URL read from a string resource through the activity's updater. Kind 0 and every other
 * kind read different resources. The updater's context does the lookup, so the updater must
 * already exist.
 */
public final class StatusMessageAction implements Function0 {
    public final int kind;
    public final MainActivity activity;

    @Override
    public final Object invoke() {
        switch (kind){
            case 0: {
                ApkUpdater updater = this.activity.getApkUpdater();

                String string = updater.context.getString(2131624010);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");

                updater.openUrl(string);
                return Unit.INSTANCE;
            }
            default: {
                ApkUpdater updater = this.activity.getApkUpdater();

                String string = updater.context.getString(2131624013);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");

                updater.openUrl(string);
                return Unit.INSTANCE;
            }
        }
    }

    public StatusMessageAction(MainActivity activity, int n) {
        this.kind = n;
        this.activity = activity;
    }
}
