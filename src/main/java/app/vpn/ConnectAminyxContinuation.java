/*
 * Holds the suspended state of the static VkTurnNotifier.notifyTurn, keeping only the resumed
 * result and label. invokeSuspend stores the result, sets the top bit of label and calls
 * notifyTurn again with this object.
 */
package app.vpn;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlin.coroutines.Continuation;

/** Suspension state of VkTurnNotifier.notifyTurn. */
public final class ConnectAminyxContinuation extends ContinuationImpl {
    public Object result;
    public int label;

    public ConnectAminyxContinuation(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return VkTurnNotifier.notifyTurn(null, this);
    }
}
