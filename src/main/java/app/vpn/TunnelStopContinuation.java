package app.vpn;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Keeps the state of a suspended Hysteria2Runner.stop call. invokeSuspend records the resumed value and
 * calls stop again.
 */
public final class TunnelStopContinuation extends ContinuationImpl {
    public Object result;
    public final Hysteria2Runner runner;
    public int label;

    public TunnelStopContinuation(Hysteria2Runner runner, Continuation continuation) {
        super(continuation);
        this.runner = runner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks that stop() is being resumed rather than entered fresh
        this.label |= Integer.MIN_VALUE;
        return this.runner.stop(this);
    }
}
