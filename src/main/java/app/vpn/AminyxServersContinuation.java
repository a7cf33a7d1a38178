package app.vpn;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import com.drarirel.app.vpn.SmartConnectEngine;

import java.util.List;

import kotlin.coroutines.Continuation;

/** Suspension state of SmartConnectEngine.connectAminyxOnly$aminyxServers. */
public final class AminyxServersContinuation extends ContinuationImpl {
    public List L$0;
    public int label;
    public Object result;

    public AminyxServersContinuation(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // Static target, so only the saved list, result and label carry across resumptions.
        return SmartConnectEngine.connectAminyxOnly$aminyxServers(null, null, this);
    }
}
