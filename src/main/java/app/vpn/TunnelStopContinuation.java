package app.vpn;

/**
 * Keeps the state of a suspended Hysteria2RunnerImpl.stop call. f records the resumed value and
 * calls stop again.
 */
public final class TunnelStopContinuation extends C4.c_2 {
    public Object result;
    public final Hysteria2RunnerImpl runner;
    public int label;

    public TunnelStopContinuation(Hysteria2RunnerImpl hysteria2RunnerImpl, A4.d_2 continuation) {
        super(continuation);
        this.runner = hysteria2RunnerImpl;
    }

    @Override
    public final Object f(Object obj) {
        this.result = obj;
        // Sign bit marks that stop() is being resumed rather than entered fresh
        this.label |= Integer.MIN_VALUE;
        return this.runner.stop(this);
    }
}
