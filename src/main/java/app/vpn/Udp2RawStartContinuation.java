/*
 * Holds the suspended state of Udp2RawWgRunner.start. Its fields keep the runner, the
 * Udp2RawParams, a Context and an Object across each suspension. invokeSuspend stores the resumed
 * result, sets the top bit of label and calls start again with this object as its continuation.
 */
package app.vpn;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import android.content.Context;

import com.drarirel.app.vpn.Udp2RawWgRunner;

import kotlin.coroutines.Continuation;

/** Suspension state of Udp2RawWgRunner.start. */
public final class Udp2RawStartContinuation extends ContinuationImpl {
    public Udp2RawWgRunner L$0;
    public Udp2RawParams L$1;
    public Context L$2;
    public Object L$3;
    public int label;
    public Object result;
    public final Udp2RawWgRunner runner;

    public Udp2RawStartContinuation(Udp2RawWgRunner udp2RawWgRunner, Continuation completion) {
        super(completion);
        this.runner = udp2RawWgRunner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.runner.start(null, null, this);
    }
}
