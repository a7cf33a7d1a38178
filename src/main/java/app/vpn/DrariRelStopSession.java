/*
 * Coroutine body that takes DrariRelService out of the foreground and stops it for one start id;
 * invoke builds a fresh copy through create and runs it straight through.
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

public final class DrariRelStopSession extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DrariRelService service;
    public final int startId;

    public DrariRelStopSession(DrariRelService drariRelService, int startId, Continuation continuation) {
        super(2, continuation);
        this.service = drariRelService;
        this.startId = startId;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The scope value is ignored; the copy keeps service and startId.
        return new DrariRelStopSession(this.service, this.startId, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume result is rethrown before the service is touched.
        ResultKt.throwOnFailure(result);
        this.service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        // stopSelf with an id stops the service only when startId is the latest start it received,
        // so a newer start keeps it running.
        this.service.stopSelf(this.startId);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((DrariRelStopSession) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }
}
