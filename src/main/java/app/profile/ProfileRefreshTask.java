/*
 * Runs ProfileViewModel.refresh as a suspendable task launched on the view model's scope. invoke
 * makes a fresh copy tied to the given continuation and starts it at label 0.
 */
package app.profile;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/** Refreshes the profile view model, launched on its scope. */
public final class ProfileRefreshTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ProfileViewModel viewModel;
    public int label;

    public ProfileRefreshTask(ProfileViewModel viewModel, Continuation continuation) {
        super(2, continuation);
        this.viewModel = viewModel;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ProfileRefreshTask(this.viewModel, completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ProfileRefreshTask) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // label is set to 1 before refresh is called. A resume after suspension therefore returns
        // Unit rather than refreshing again, and a failure delivered on resume is rethrown by
        // throwOnFailure above.
        if (this.label == 0) {
            this.label = 1;
            Object refreshed = this.viewModel.refresh(this);
            if (refreshed == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return refreshed;
            }
        }
        return Unit.INSTANCE;
    }
}
