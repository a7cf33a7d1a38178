package app.vpn;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import android.content.Context;

/**
 * Keeps the state of a suspended Hysteria2Runner.start call. invokeSuspend records the resumed value and
 * calls start again with itself.
 */
public final class TunnelStartContinuation extends ContinuationImpl {
    public ProtocolConfig config;
    public Context context;
    public Object result;
    public final Hysteria2Runner runner;
    public long startedAt;
    public Hysteria2Runner tunnel;
    public int label;

    public TunnelStartContinuation(Hysteria2Runner runner, ContinuationImpl continuation) {
        super(continuation);
        this.runner = runner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks that start() is being resumed rather than entered fresh
        this.label |= Integer.MIN_VALUE;
        // Config and context are null on re-entry, so start has to use the values saved on this
        // object.
        return this.runner.start(null, null, this);
    }
}
