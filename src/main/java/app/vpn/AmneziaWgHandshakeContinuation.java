/*
 * Holds the suspended state of AmneziaWgRunner.waitForHandshake, keeping a long and the runner
 * across each suspension. invokeSuspend stores the resumed result, sets the top bit of label and
 * calls waitForHandshake again with this object as its continuation.
 */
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
    public final AmneziaWgRunner runner;

    public AmneziaWgHandshakeContinuation(AmneziaWgRunner amneziaWgRunner, Continuation completion) {
        super(completion);
        this.runner = amneziaWgRunner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.runner.waitForHandshake(this);
    }
}
