package app.vpn;

import com.drarirel.app.vpn.DrariRelTileService;

/**
 * Task that refreshes the tile. Unlike the stop tasks, j casts its first argument to VpnAction.
 */
public final class TileRefreshTask extends C4.j_2 implements J4.e_2 {
    public final DrariRelTileService service;

    public TileRefreshTask(DrariRelTileService drariRelTileService, A4.d_2 continuation) {
        super(2, continuation);
        this.service = drariRelTileService;
    }

    @Override
    public final A4.d_2 a(A4.d_2 continuation, Object obj) {
        return new TileRefreshTask(this.service, continuation);
    }

    @Override
    public final Object f(Object obj) {
        s4.c_2.f(obj);
        this.service.refreshTile();
        return v4.o_2.a;
    }

    @Override
    public final Object j(Object obj, Object obj2) {
        return ((TileRefreshTask) a((A4.d_2) obj2, (VpnAction) obj)).f(v4.o_2.a);
    }
}
