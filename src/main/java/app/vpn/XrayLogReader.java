package app.vpn;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import com.drarirel.app.vpn.XrayVpnService;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/** Forwards every output line of the xray process to the service log. */
public final class XrayLogReader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final XrayVpnService $service;
    public final Process $this_apply;

    public XrayLogReader(Process process, XrayVpnService xrayVpnService, Continuation completion) {
        super(2, completion);
        this.$this_apply = process;
        this.$service = xrayVpnService;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new XrayLogReader(this.$this_apply, this.$service, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // a binds a fresh copy to the completion, then f runs the body once on that copy.
        return ((XrayLogReader) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(this.$this_apply.getInputStream()));
            try {
                // readLine blocks until the process writes a line or closes its output. null means
                // end of stream and ends the loop.
                for (String readLine = bufferedReader.readLine(); readLine != null; readLine = bufferedReader.readLine()) {
                    this.$service.logXrayLine(readLine);
                }
            } catch (Throwable th) {
                // Closes the reader with the pending error attached, then rethrows it so the outer
                // catch decides what happens.
                CloseableKt.closeFinally(bufferedReader, th);
                throw th;
            }
            CloseableKt.closeFinally(bufferedReader, null);
        } catch (Exception e) {
        }
        // Any Exception from reading or closing is swallowed, so forwarding simply stops. Errors
        // still propagate.
        return Unit.INSTANCE;
    }
}
