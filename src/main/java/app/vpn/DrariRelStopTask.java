/*
 * Coroutine body that drops DrariRelService from the foreground and then asks it to stop for the
 * start id it was built with.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import android.app.Service;

import com.drarirel.app.vpn.DrariRelService;

public final class DrariRelStopTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DrariRelService service;
    public final int startId;

    public DrariRelStopTask(DrariRelService drariRelService, int startId, Continuation continuation) {
        super(2, continuation);
        this.service = drariRelService;
        this.startId = startId;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Builds a fresh task with the same service and startId, bound to the new completion.
        return new DrariRelStopTask(this.service, this.startId, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows a failure carried by the resume result, so nothing is stopped.
        ResultKt.throwOnFailure(result);
        this.service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        // With an id, stopSelf is ignored if the service has since been started again with a later
        // id.
        this.service.stopSelf(this.startId);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((DrariRelStopTask) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }
}
