/*
 * The coroutine body behind the banner's dismiss action. It sets the activity's updateRelease
 * state to null and finishes without suspending.
 */
package app.di;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import com.drarirel.app.MainActivity;

import app.release.ReleaseInfo;

/** The banner's dismiss button: hides the release until the next update check. */
public final class UpdateDismissTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    /**
     * Kept only so create can rebuild the task. The body never reads it, so dismissing clears
     * whatever release is shown.
     */
    public final ReleaseInfo release;

    public UpdateDismissTask(MainActivity mainActivity, ReleaseInfo releaseInfo, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.release = releaseInfo;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new UpdateDismissTask(this.activity, this.release, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // The banner comes back only when UpdateCheckTask finds a versionCode above 107 and sets a
        // release again.
        this.activity.getUpdateRelease().setValue(null);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((UpdateDismissTask) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
