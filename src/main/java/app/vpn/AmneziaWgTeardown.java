/*
 * Runs as a coroutine body that takes the AmneziaWG tunnel down. It sets the runner's tunnel to
 * DOWN through the GoBackend and passes no config. create copies the backend and runner onto a new
 * instance for each completion, and invoke runs that copy's body once.
 */
package app.vpn;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import com.drarirel.app.vpn.AmneziaWgRunner;

import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.backend.Tunnel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/** Takes the AmneziaWG tunnel down, if a backend exists. */
public final class AmneziaWgTeardown extends SuspendLambda implements Function2<Object, Object, Object> {
    public final GoBackend backend;
    public final AmneziaWgRunner runner;

    public AmneziaWgTeardown(GoBackend backend, AmneziaWgRunner runner, Continuation completion) {
        super(2, completion);
        this.backend = backend;
        this.runner = runner;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new AmneziaWgTeardown(this.backend, this.runner, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((AmneziaWgTeardown) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // The backend is read into a local once, so the null check and the setState call both use
        // the same value.
        GoBackend backend = this.backend;
        try {
            // With a null backend nothing is torn down and the body returns null; otherwise it
            // returns whatever setState returns.
            return backend != null ? backend.setState(this.runner.tunnel, Tunnel.State.DOWN, null) : null;
        } catch (Exception e) {
            // Checked exceptions from setState leave through rethrow unchanged, so the caller sees
            // the original exception type.
            throw AmneziaWgTeardown.<RuntimeException>rethrow(e);
        }
    }

    /** Rethrows a checked exception unchanged, as the calling Kotlin code expects. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
