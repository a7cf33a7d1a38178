package app.vpn;

import android.app.Service;

import com.drarirel.app.vpn.DrariRelService;

/**
 * Task that takes this service out of the foreground and stops it for the start request identified
 * by startId.
 */
public final class DrariRelStopSession extends C4.j_2 implements J4.e_2 {
    public final DrariRelService service;
    public final int startId;

    public DrariRelStopSession(DrariRelService drariRelService, int startId, A4.d_2 continuation) {
        super(2, continuation);
        this.service = drariRelService;
        this.startId = startId;
    }

    @Override
    public final A4.d_2 a(A4.d_2 continuation, Object obj) {
        return new DrariRelStopSession(this.service, this.startId, continuation);
    }

    @Override
    public final Object f(Object obj) {
        s4.c_2.f(obj);
        Service service = this.service;
        // Flag 1 also removes the notification. stopSelf(startId) stops the service only if no
        // newer start request has arrived since.
        service.stopForeground(1);
        service.stopSelf(this.startId);
        return v4.o_2.a;
    }

    @Override
    public final Object j(Object obj, Object obj2) {
        return ((DrariRelStopSession) a((A4.d_2) obj2, (U4.y_2) obj)).f(v4.o_2.a);
    }
}
