package app.vpn;

import com.drarirel.app.vpn.XrayVpnService;

/**
 * Keeps the local state of a suspended XrayVpnService.connect, including the retry and attempt
 * counters. f records the resumed value and calls connect again with itself.
 */
public final class XrayConnectContinuation extends C4.c_2 {
    public Object config;
    public XrayRemote remote;
    public String serverName;
    public XrayVpnService vpnService;
    public final XrayVpnService xrayService;
    public int label;
    public VpnProtocol protocol;
    public Object result;
    public int retry;
    public int attempt;

    public XrayConnectContinuation(XrayVpnService xrayVpnService, A4.d_2 continuation) {
        super(continuation);
        this.xrayService = xrayVpnService;
    }

    @Override
    public final Object f(Object obj) {
        this.result = obj;
        // Sign bit marks that connect() is being resumed rather than entered fresh
        this.label |= Integer.MIN_VALUE;
        return this.xrayService.connect(this);
    }
}
