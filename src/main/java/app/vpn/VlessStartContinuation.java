/*
 * Holds the suspended state of VlessRunner.start. Its fields keep two Objects, a Context and a
 * long across each suspension. invokeSuspend stores the resumed result, sets the top bit of label
 * and calls start again with this object as its continuation.
 */
package app.vpn;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import android.content.Context;

import com.drarirel.app.vpn.VlessRunner;

import kotlin.coroutines.Continuation;

/** Suspension state of VlessRunner.start. */
public final class VlessStartContinuation extends ContinuationImpl {
    public Object L$0;
    public Object L$1;
    public Context L$2;
    public long J$0;
    public int label;
    public Object result;
    public final VlessRunner runner;

    public VlessStartContinuation(VlessRunner vlessRunner, Continuation completion) {
        super(completion);
        this.runner = vlessRunner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.runner.start(null, null, this);
    }
}
