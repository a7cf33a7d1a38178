/*
 * Continuation object that HeadlessConnector.run receives so it can suspend and later resume. It
 * keeps the delivered result and a label between resumptions.
 */
package app.connect;

import app.vpn.HeadlessConnector;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendingContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final HeadlessConnector owner;

    public SuspendingContinuation(HeadlessConnector connectTask, ContinuationImpl completion) {
        super(completion);
        this.owner = connectTask;
    }

    // Resumes the owner's suspended call with the delivered result.
    @Override
    public final Object invokeSuspend(Object result) {
        // Stores the result and sets the top bit of label while keeping its lower bits. It then
        // re-enters the owner's run with this same object and returns whatever run returns.
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.run(this);
    }
}
