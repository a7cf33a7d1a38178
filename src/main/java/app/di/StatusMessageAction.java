/*
 * Opens one of two link resources through the activity's ApkUpdater: kind 0 opens the support
 * link, and any other kind opens the download page link. The URL is read from resources on each
 * invocation, and a null string fails the not-null check before openUrl is called.
 */
package app.di;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import com.drarirel.app.MainActivity;
import com.drarirel.app.R;

import app.update.ApkUpdater;

public final class StatusMessageAction implements Function0 {
    public final int kind;
    public final MainActivity activity;

    @Override
    public final Object invoke() {
        switch (kind){
            case 0: {
                ApkUpdater updater = this.activity.getApkUpdater();

                String url = updater.context.getString(R.string.link_support);
                Intrinsics.checkNotNullExpressionValue(url, "getString(...)");

                updater.openUrl(url);
                return Unit.INSTANCE;
            }
            default: {
                ApkUpdater updater = this.activity.getApkUpdater();

                String url = updater.context.getString(R.string.link_download_page);
                Intrinsics.checkNotNullExpressionValue(url, "getString(...)");

                updater.openUrl(url);
                return Unit.INSTANCE;
            }
        }
    }

    public StatusMessageAction(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
