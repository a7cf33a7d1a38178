package app.vpn;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import android.content.Context;

import com.drarirel.app.vpn.AminyxRunner;

/**
 * Keeps the state of a suspended AminyxRunner.start call. invokeSuspend records the resumed value and calls
 * start again with itself.
 */
public final class AminyxStartContinuation extends ContinuationImpl {
    public Object config;
    public Context context;
    public long deadline;
    public Object result;
    public final AminyxRunner runner;
    public Object state;
    public long startedAt;
    public int label;

    public AminyxStartContinuation(AminyxRunner aminyxRunner, Continuation continuation) {
        super(continuation);
        this.runner = aminyxRunner;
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
