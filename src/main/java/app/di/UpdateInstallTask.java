package app.di;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import com.drarirel.app.MainActivity;

import app.release.ReleaseInfo;

/**
 * The banner's install button: installs the APK the updater holds ready, as PendingInstallTask
 * does. The release only names what the banner showed.
 */
public final class UpdateInstallTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public final ReleaseInfo release;

    public UpdateInstallTask(MainActivity mainActivity, ReleaseInfo releaseInfo, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.release = releaseInfo;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new UpdateInstallTask(this.activity, this.release, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // PendingInstallTask never suspends, so its body runs here directly.
        return new PendingInstallTask(this.activity, null).invokeSuspend(result);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((UpdateInstallTask) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
