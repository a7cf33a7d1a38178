/*
 * Wraps one LogHub.emit call as a suspendable task, so it can be launched on the hub's scope for a
 * single parsed entry. invoke builds a fresh copy bound to the given continuation and starts it.
 * invokeSuspend then steps through a two-state machine kept in label.
 */
package app.logging;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/** Emits one parsed entry on the hub; launched on the hub's scope for each log line read. */
public final class LogEmitTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LogHub hub;
    public final LogEntry entry;
    private int label;

    public LogEmitTask(LogHub hub, LogEntry entry, Continuation continuation) {
        super(2, continuation);
        this.hub = hub;
        this.entry = entry;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new LogEmitTask(this.hub, this.entry, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // label becomes 1 before emit. If emit suspends and later resumes the task, the entry is
        // not emitted a second time and Unit is returned.
        if (this.label == 0) {
            this.label = 1;
            Object emitted = this.hub.emit(this.entry, this);
            if (emitted == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return emitted;
            }
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((LogEmitTask) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
