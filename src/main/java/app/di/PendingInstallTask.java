/*
 * Runs the install step for a downloaded update as a coroutine body that never suspends. It reads
 * the ApkUpdater's state, and only when that is ReadyToInstall does it build a view intent for the
 * APK's content URI. It either starts the system installer at once or, without the install
 * permission, hands the intent back to the updater and moves the updater's state and prompt on.
 */
package app.di;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.drarirel.app.MainActivity;

import app.update.ApkUpdater;
import app.update.NeedsPermission;
import app.update.PermissionPrompt;
import app.update.ReadyToInstall;

/**
 * Starts the system installer for the APK the updater holds ready. Without the permission to
 * install apps, the intent is kept for the activity's next start and the permission prompt is
 * posted instead.
 */
public final class PendingInstallTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    /**
     * Arity 2 matches invoke(scope, continuation). The continuation may be null when the body is
     * run directly, as UpdateInstallTask does.
     */
    public PendingInstallTask(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new PendingInstallTask(this.activity, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows a failure the coroutine was resumed with, before any updater state is read.
        ResultKt.throwOnFailure(result);
        ApkUpdater updater = this.activity.getApkUpdater();
        Object state = updater.state.getValue();
        // Any state other than ReadyToInstall ends the task with no side effects.
        if (!(state instanceof ReadyToInstall)) {
            return Unit.INSTANCE;
        }
        Context context = updater.context;
        // The cache's updates directory is shared through the FileProvider "<package>.updates".
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".updates", ((ReadyToInstall) state).file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start the installer. The read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // True only when the user has allowed this app to install packages.
        if (context.getPackageManager().canRequestPackageInstalls()) {
            context.startActivity(intent);
        } else {
            // The intent is stored before the state changes, so anything that reacts to
            // NeedsPermission finds it already set.
            updater.pendingInstallIntent = intent;
            updater.state.setValue(NeedsPermission.INSTANCE);
            updater.promptState.setValue(PermissionPrompt.INSTANCE);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((PendingInstallTask) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
