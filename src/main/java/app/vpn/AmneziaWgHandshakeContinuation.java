package app.vpn;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import com.drarirel.app.vpn.AmneziaWgRunner;

import kotlin.coroutines.Continuation;

/** Suspension state of AmneziaWgRunner.waitForHandshake. */
public final class AmneziaWgHandshakeContinuation extends ContinuationImpl {
    public long J$0;
    public AmneziaWgRunner L$0;
    public int label;
    public Object result;
    public final AmneziaWgRunner this$0;

    public AmneziaWgHandshakeContinuation(AmneziaWgRunner amneziaWgRunner, Continuation completion) {
        super(completion);
        this.this$0 = amneziaWgRunner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // Re-enters waitForHandshake with this object. The flagged label makes it continue rather
        // than restart.
        return this.this$0.waitForHandshake(this);
    }
}
