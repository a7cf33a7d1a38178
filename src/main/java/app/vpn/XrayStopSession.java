package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import android.app.Service;

import com.drarirel.app.vpn.XrayVpnService;

/**
 * Task that stops this service's foreground state, then stops the service for the start request
 * that startId names.
 */
public final class XrayStopSession extends SuspendLambda implements Function2<Object, Object, Object> {
    public final XrayVpnService service;
    public final int startId;

    public XrayStopSession(XrayVpnService xrayVpnService, int startId, Continuation continuation) {
        super(2, continuation);
        this.service = xrayVpnService;
        this.startId = startId;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new XrayStopSession(this.service, this.startId, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        Service service = this.service;
        // Flag 1 also removes the notification. stopSelf(startId) is ignored once a newer start
        // request has arrived.
        service.stopForeground(1);
        service.stopSelf(this.startId);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((XrayStopSession) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }
}
