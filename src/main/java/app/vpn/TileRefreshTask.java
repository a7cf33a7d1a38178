/*
 * Coroutine body that asks DrariRelTileService to redraw its tile. invoke creates a fresh instance
 * bound to the given completion and runs invokeSuspend, which has no suspension point.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import com.drarirel.app.vpn.DrariRelTileService;

/**
 * Task that refreshes the tile once.
 */
public final class TileRefreshTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DrariRelTileService service;

    public TileRefreshTask(DrariRelTileService service, Continuation continuation) {
        super(2, continuation);
        this.service = service;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The value argument is ignored; only the service is carried over.
        return new TileRefreshTask(this.service, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failure passed in as the resume result is rethrown, so refreshTile is skipped.
        ResultKt.throwOnFailure(result);
        this.service.refreshTile();
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // The scope argument only reaches create, which does not use it.
        return ((TileRefreshTask) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }
}
