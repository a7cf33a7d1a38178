/*
 * Runs the subscription refresh as a resumable coroutine body. It marks the view model as syncing,
 * waits for the repository's refresh, then clears syncing and sets errorState to null on success
 * or TRUE on failure. The label field records that the refresh has already started, so a
 * resumption goes straight to handling the result.
 */
package app.billing;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Asks the backend for the subscription again. While it runs, syncing is set; a failed refresh
 * leaves TRUE in errorState.
 */
public final class RefreshCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final SubscriptionViewModel viewModel;
    public int label;

    public RefreshCoroutine(SubscriptionViewModel viewModel, Continuation continuation) {
        super(2, continuation);
        this.viewModel = viewModel;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new RefreshCoroutine(this.viewModel, completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((RefreshCoroutine) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // On first entry label is 0; when resumed after suspension it is 1, and result already
        // holds the refresh's Boolean.
        if (this.label == 0) {
            this.viewModel.syncing = true;
            this.label = 1;
            result = this.viewModel.subscriptionRepository.refresh(this);
            // Returning the suspension marker hands control back; the body is entered again later
            // with label 1 and skips the refresh call.
            if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return result;
            }
        }
        this.viewModel.syncing = false;
        // Example: a refresh that returns false leaves errorState at TRUE and syncing at false.
        this.viewModel.errorState.setValue(((Boolean) result) ? null : Boolean.TRUE);
        return Unit.INSTANCE;
    }
}
