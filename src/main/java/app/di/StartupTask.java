/*
 * A hand-written suspend state machine for the activity's start-up work. It sets startupRunning,
 * calls MainActivity.startup, and when that returns, whether directly or on resume, clears the
 * flag and writes startup's result into startupError.
 */
package app.di;

import android.content.Context;

import androidx.compose.runtime.MutableState;

import com.drarirel.app.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * The activity's start-up work. startupRunning is true while it runs; startupError gets the error text
 * when it fails, or null.
 */
public final class StartupTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final Context context;
    public final MutableState startupRunning;
    public final MutableState startupError;
    /**
     * Is 0 before the first run and 1 once startup has been called. A resume after suspension
     * arrives with label 1 and goes straight to the finishing lines.
     */
    public int label;

    public StartupTask(MainActivity activity, Context context, MutableState startupRunning, MutableState startupError, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.context = context;
        this.startupRunning = startupRunning;
        this.startupError = startupError;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new StartupTask(this.activity, this.context, this.startupRunning, this.startupError, completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((StartupTask) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // On a resume, label is already 1 and result holds startup's return value, so this block
        // is skipped.
        if (this.label == 0) {
            this.startupRunning.setValue(true);
            this.label = 1;
            result = this.activity.startup(this.context, this);
            // If startup suspends, the marker is returned and startupRunning stays true until the
            // coroutine is resumed with the result.
            if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return result;
            }
        }
        this.startupRunning.setValue(false);
        // Startup's return value is stored as it is, so null reads as no error. If startup throws
        // instead, the exception propagates before these two lines run.
        this.startupError.setValue(result);
        return Unit.INSTANCE;
    }
}
