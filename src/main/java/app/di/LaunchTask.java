/*
 * Starts an update coroutine for one release in the given scope: kind 0 launches
 * UpdateInstallTask, and any other kind launches UpdateDismissTask. Both pass the same activity
 * and release. invoke returns as soon as the coroutine is launched, without waiting for it to
 * finish.
 */
package app.di;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;

import com.drarirel.app.MainActivity;

import app.release.ReleaseInfo;

public final class LaunchTask implements Function0 {
    /**
     * Only 0 is checked; every other value selects dismissal.
     */
    public final int kind;
    public final CoroutineScope scope;
    public final MainActivity activity;
    public final ReleaseInfo release;

    @Override
    public final Object invoke() {
        switch (kind){
            case 0: {
                BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UpdateInstallTask(this.activity, this.release, null));
                return Unit.INSTANCE;
            }
            default: {
                BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UpdateDismissTask(this.activity, this.release, null));
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * The third argument is the release info, and it is kept in the field named release.
     */
    public LaunchTask(CoroutineScope scope, MainActivity activity, ReleaseInfo release, int kind)
    {
        this.kind = kind;
        this.scope = scope;
        this.activity = activity;
        this.release = release;
    }
}
