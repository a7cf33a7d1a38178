/*
 * Holds the suspended state of SmartConnectEngine.connect. Its fields keep the engine, a boolean,
 * a String, a Serializable and an Object across each suspension. invokeSuspend stores the resumed
 * result, sets the top bit of label and calls connect again with this object as its continuation.
 */
package app.vpn;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import com.drarirel.app.vpn.SmartConnectEngine;

import java.io.Serializable;

import kotlin.coroutines.Continuation;

/** Suspension state of SmartConnectEngine.connect. */
public final class SmartConnectContinuation extends ContinuationImpl {
    public boolean Z$0;
    public SmartConnectEngine L$0;
    public Object L$1;
    public Serializable L$2;
    public String L$3;
    public int label;
    public Object result;
    public final SmartConnectEngine engine;

    public SmartConnectContinuation(SmartConnectEngine smartConnectEngine, Continuation completion) {
        super(completion);
        this.engine = smartConnectEngine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.engine.connect(null, null, null, false, this);
    }
}
