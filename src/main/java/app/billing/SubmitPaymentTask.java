/*
 * Creates a payment for the request as a resumable coroutine body, then publishes the payment URL
 * into pendingPayment or the caller-supplied failedText into errorState. Cancellation is rethrown
 * untouched; every other exception becomes the same failedText.
 */
package app.billing;

import app.api.PaymentCreated;
import app.payment.PaymentRequest;

import java.util.concurrent.CancellationException;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Creates the payment on the backend. Its page lands in pendingPayment; any refusal or failure
 * puts failedText into errorState.
 */
public final class SubmitPaymentTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final SubscriptionViewModel viewModel;
    public final PaymentRequest request;
    public final String failedText;
    public int label;

    public SubmitPaymentTask(SubscriptionViewModel viewModel, PaymentRequest request, String failedText, Continuation continuation) {
        super(2, continuation);
        this.viewModel = viewModel;
        this.request = request;
        this.failedText = failedText;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new SubmitPaymentTask(this.viewModel, this.request, this.failedText, completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((SubmitPaymentTask) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            // Throws if the resumed value carries a failure, and the catch below turns that into
            // failedText.
            ResultKt.throwOnFailure(result);
            if (this.label == 0) {
                // Cleared before the request so an error left from an earlier attempt is not shown
                // while this one runs.
                this.viewModel.errorState.setValue(null);
                this.label = 1;
                // The slot id is widened to long for the call. This coroutine is passed as the
                // continuation, so a suspension resumes here with label 1.
                result = this.viewModel.apiClient.createPlategaPayment(this.request.getPackageId(),
                        (long) this.request.getSlotId(), this.request.getSlotToken(), this);
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return result;
                }
            }
            // Any other result, such as PaymentCreateFailed, takes the else branch.
            if (result instanceof PaymentCreated) {
                this.viewModel.pendingPayment.setValue(((PaymentCreated) result).getPaymentUrl());
            } else {
                this.viewModel.errorState.setValue(this.failedText);
            }
        } catch (CancellationException e) {
            // Rethrown so that cancelling the scope still stops the coroutine instead of being
            // shown as a payment failure.
            throw e;
        } catch (Exception e) {
            this.viewModel.errorState.setValue(this.failedText);
        }
        return Unit.INSTANCE;
    }
}
