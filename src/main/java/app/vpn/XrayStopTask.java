package app.vpn;

import android.app.Service;

import com.drarirel.app.vpn.XrayVpnService;

/**
 * Task that leaves the foreground and stops this service, limited to the start request that
 * startId identifies.
 */
public final class XrayStopTask extends C4.j_2 implements J4.e_2 {
    public final XrayVpnService service;
    public final int startId;

    public XrayStopTask(XrayVpnService xrayVpnService, int startId, A4.d_2 continuation) {
        super(2, continuation);
        this.service = xrayVpnService;
        this.startId = startId;
    }

    @Override
    public final A4.d_2 a(A4.d_2 continuation, Object obj) {
        return new XrayStopTask(this.service, this.startId, continuation);
    }

    @Override
    public final Object f(Object obj) {
        s4.c_2.f(obj);
        Service service = this.service;
        // Flag 1 also removes the notification. stopSelf(startId) is a no-op if a later start
        // request is pending.
        service.stopForeground(1);
        service.stopSelf(this.startId);
        return v4.o_2.a;
    }

    @Override
    public final Object j(Object obj, Object obj2) {
        return ((XrayStopTask) a((A4.d_2) obj2, (U4.y_2) obj)).f(v4.o_2.a);
    }
}
