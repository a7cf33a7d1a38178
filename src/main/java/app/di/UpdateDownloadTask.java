/*
 * The coroutine body for the download action. It passes the release's download URL, version code
 * and minimum supported version to ApkUpdater.checkForUpdate and waits for that call to finish,
 * producing no result of its own.
 */
package app.di;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import com.drarirel.app.MainActivity;

import app.release.ReleaseInfo;

/**
 * Gets the release's APK through the updater; the updater's state shows the progress and ends as
 * ReadyToInstall or Failed.
 */
public final class UpdateDownloadTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public final ReleaseInfo release;

    /**
     * Is 0 before checkForUpdate is called and 1 afterwards. A resume with label 1 only checks for
     * failure and finishes.
     */
    public int label;

    public UpdateDownloadTask(MainActivity mainActivity, ReleaseInfo releaseInfo, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.release = releaseInfo;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new UpdateDownloadTask(this.activity, this.release, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.label) {
            case 0: {
                ResultKt.throwOnFailure(result);
                // label is set before the call so that, if checkForUpdate suspends, the resume
                // enters case 1.
                this.label = 1;
                Object outcome = this.activity.getApkUpdater().checkForUpdate(this.release.downloadUrl,
                        this.release.versionCode, this.release.minSupported, this);
                if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return outcome;
                }
                // checkForUpdate's return value is discarded. Callers follow the updater's state,
                // not this task.
                break;
            }
            case 1:
                // A failure thrown inside checkForUpdate is rethrown here on resume to the
                // launching scope. UpdateCheckTask, by contrast, catches and logs its failures.
                ResultKt.throwOnFailure(result);
                break;
            default:
                // Reached only if invokeSuspend is called while label is neither 0 nor 1.
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((UpdateDownloadTask) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
