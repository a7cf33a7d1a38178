/*
 * Coroutine body that takes XrayVpnService out of the foreground, removing its notification, and
 * then requests a stop tied to one start id. invoke runs a fresh copy straight through.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import android.app.Service;

import com.drarirel.app.vpn.XrayVpnService;

public final class XrayStopSession extends SuspendLambda implements Function2<Object, Object, Object> {
    public final XrayVpnService service;
    public final int startId;

    public XrayStopSession(XrayVpnService service, int startId, Continuation continuation) {
        super(2, continuation);
        this.service = service;
        this.startId = startId;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The copy keeps service and startId and reports to the new completion; the scope value is
        // ignored.
        return new XrayStopSession(this.service, this.startId, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows a failure carried by the resume result before any stop call.
        ResultKt.throwOnFailure(result);
        this.service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        // The service stops only if startId is still the most recent start id it has seen.
        this.service.stopSelf(this.startId);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((XrayStopSession) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }
}
