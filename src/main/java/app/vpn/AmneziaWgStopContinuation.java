/*
 * Holds the suspended state of AmneziaWgRunner.stop, keeping the runner and a GoBackend across
 * each suspension. invokeSuspend stores the resumed result, sets the top bit of label and calls
 * stop again with this object as its continuation.
 */
package app.vpn;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import com.drarirel.app.vpn.AmneziaWgRunner;

import org.amnezia.awg.backend.GoBackend;

import kotlin.coroutines.Continuation;

/** Suspension state of AmneziaWgRunner.stop. */
public final class AmneziaWgStopContinuation extends ContinuationImpl {
    public AmneziaWgRunner L$0;
    public GoBackend L$1;
    public int label;
    public Object result;
    public final AmneziaWgRunner runner;

    public AmneziaWgStopContinuation(AmneziaWgRunner amneziaWgRunner, Continuation completion) {
        super(completion);
        this.runner = amneziaWgRunner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.runner.stop(this);
    }
}
