package app.vpn;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Keeps the state of a suspended Hysteria2Runner.stop call. f records the resumed value and
 * calls stop again.
 */
public final class TunnelStopContinuation extends ContinuationImpl {
    public Object result;
    public final Hysteria2Runner runner;
    public int label;

    public TunnelStopContinuation(Hysteria2Runner hysteria2RunnerImpl, Continuation continuation) {
        super(continuation);
        this.runner = hysteria2RunnerImpl;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sign bit marks that stop() is being resumed rather than entered fresh
        this.label |= Integer.MIN_VALUE;
        return this.runner.stop(this);
    }
}
