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

    public TileRefreshTask(DrariRelTileService drariRelTileService, Continuation continuation) {
        super(2, continuation);
        this.service = drariRelTileService;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new TileRefreshTask(this.service, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        this.service.refreshTile();
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((TileRefreshTask) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }
}
