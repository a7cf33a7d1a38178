/*
 * Holds the suspended state of Udp2RawWgRunner.stop, keeping only the runner across a suspension.
 * invokeSuspend stores the resumed result, sets the top bit of label and calls stop again with
 * this object as its continuation.
 */
package app.vpn;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import com.drarirel.app.vpn.Udp2RawWgRunner;

import kotlin.coroutines.Continuation;

/** Suspension state of Udp2RawWgRunner.stop. */
public final class Udp2RawStopContinuation extends ContinuationImpl {
    public Udp2RawWgRunner L$0;
    public int label;
    public Object result;
    public final Udp2RawWgRunner runner;

    public Udp2RawStopContinuation(Udp2RawWgRunner udp2RawWgRunner, Continuation completion) {
        super(completion);
        this.runner = udp2RawWgRunner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.runner.stop(this);
    }
}
