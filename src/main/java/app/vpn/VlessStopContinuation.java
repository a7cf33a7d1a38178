/*
 * Holds the suspended state of VlessRunner.stop, which keeps nothing besides the result and label.
 * invokeSuspend stores the result, sets the top bit of label and calls stop again with this
 * object.
 */
package app.vpn;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import com.drarirel.app.vpn.VlessRunner;

import kotlin.coroutines.Continuation;

/** Suspension state of VlessRunner.stop. */
public final class VlessStopContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final VlessRunner runner;

    public VlessStopContinuation(VlessRunner vlessRunner, Continuation completion) {
        super(completion);
        this.runner = vlessRunner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.runner.stop(null, this);
    }
}
