/*
 * Holds the suspended state of SmartConnectEngine.connectLocked across suspensions. Its fields
 * keep the engine, a NetworkType, a Ref.BooleanRef, a boolean, two ints and several Serializable
 * and Object values. On resume, invokeSuspend stores the result, sets the top bit of label and
 * calls connectLocked again with this object as its continuation.
 */
package app.vpn;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import com.drarirel.app.vpn.SmartConnectEngine;

import java.io.Serializable;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Ref;

/** Suspension state of SmartConnectEngine.connectLocked. */
public final class ConnectLockedContinuation extends ContinuationImpl {
    public SmartConnectEngine L$0;
    public NetworkType L$1;
    public Serializable L$2;
    public Serializable L$3;
    public Object L$4;
    public Object L$5;
    public Serializable L$6;
    /**
     * A Ref.BooleanRef is a shared mutable box, so changes made through it while suspended are
     * still seen after resuming.
     */
    public Ref.BooleanRef L$7;
    public Serializable L$8;
    public Serializable L$9;
    public Object L$10;
    public Object L$11;
    public Object L$12;
    public Object L$13;
    public boolean Z$0;
    public int I$0;
    public int I$1;
    public int label;
    public Object result;
    public final SmartConnectEngine engine;

    public ConnectLockedContinuation(SmartConnectEngine smartConnectEngine, Continuation completion) {
        super(completion);
        this.engine = smartConnectEngine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.engine.connectLocked(null, null, null, false, this);
    }
}
