/*
 * Holds the suspended state of SmartConnectEngine.attemptProfile. Its fields keep the engine, a
 * ServerProfile, a String, a ProtocolRunner and two longs across each suspension. invokeSuspend
 * stores the resumed result, sets the top bit of label and calls attemptProfile again with this
 * object as its continuation.
 */
package app.vpn;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import com.drarirel.app.vpn.SmartConnectEngine;

import app.connect.ServerProfile;

import kotlin.coroutines.Continuation;

/** Suspension state of SmartConnectEngine.attemptProfile. */
public final class SmartConnectAttemptContinuation extends ContinuationImpl {
    public SmartConnectEngine L$0;
    public ServerProfile L$1;
    public String L$2;
    public ProtocolRunner L$3;
    public long J$0;
    public long J$1;
    public int label;
    public Object result;
    public final SmartConnectEngine engine;

    public SmartConnectAttemptContinuation(SmartConnectEngine smartConnectEngine, Continuation completion) {
        super(completion);
        this.engine = smartConnectEngine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.engine.attemptProfile(null, this);
    }
}
