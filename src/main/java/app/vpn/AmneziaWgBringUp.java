/*
 * Runs as a coroutine body that brings the AmneziaWG tunnel up. It asks the GoBackend to move the
 * runner's tunnel to UP with the given Config, then clears the runner's underlying networks.
 * create copies the three captured values onto a new instance for each completion, and invoke runs
 * that copy's body once.
 */
package app.vpn;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import com.drarirel.app.vpn.AmneziaWgRunner;

import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.backend.Tunnel;
import org.amnezia.awg.config.Config;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/** Brings the AmneziaWG tunnel up with the given config. */
public final class AmneziaWgBringUp extends SuspendLambda implements Function2<Object, Object, Object> {
    public final GoBackend backend;
    public final Config config;
    public final AmneziaWgRunner runner;

    public AmneziaWgBringUp(GoBackend backend, AmneziaWgRunner runner, Config config, Continuation completion) {
        super(2, completion);
        this.backend = backend;
        this.runner = runner;
        this.config = config;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new AmneziaWgBringUp(this.backend, this.runner, this.config, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((AmneziaWgBringUp) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failure handed in from the previous step is thrown here, before any backend call is
        // made.
        ResultKt.throwOnFailure(result);
        try {
            this.backend.setState(this.runner.tunnel, Tunnel.State.UP, this.config);
        } catch (Exception e) {
            // setState can throw checked exceptions; rethrow passes them on unwrapped, so callers
            // see the original exception type and not a RuntimeException.
            throw AmneziaWgBringUp.<RuntimeException>rethrow(e);
        }
        // Reached only when setState returned without throwing, so the networks are cleared only
        // after the tunnel was set to UP.
        this.runner.clearAmneziaUnderlyingNetworks();
        return Unit.INSTANCE;
    }

    /** Rethrows a checked exception unchanged, as the calling Kotlin code expects. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
