/*
 * Holds the suspended state of SmartConnectEngine.connectAminyxOnly. Its fields keep the engine, a
 * NetworkType, a Function3, two iterators and two ints across each suspension. On resume,
 * invokeSuspend records the result, sets the top bit of label and calls connectAminyxOnly again
 * with this object as its continuation.
 */
package app.vpn;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import com.drarirel.app.vpn.SmartConnectEngine;

import java.util.Iterator;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function3;

/** Suspension state of SmartConnectEngine.connectAminyxOnly. */
public final class AminyxConnectContinuation extends ContinuationImpl {
    public SmartConnectEngine L$0;
    public NetworkType L$1;
    public Function3 L$2;
    public Iterator L$3;
    public Iterator L$4;
    public int I$0;
    public int label;
    public Object result;
    public final SmartConnectEngine engine;

    public AminyxConnectContinuation(SmartConnectEngine smartConnectEngine, Continuation completion) {
        super(completion);
        this.engine = smartConnectEngine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.engine.connectAminyxOnly(null, null, false, null, this);
    }
}
