package app.vpn;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import com.drarirel.app.vpn.XrayVpnService;

/**
 * Keeps the local state of a suspended XrayVpnService.connect, including the retry and attempt
 * counters. invokeSuspend records the resumed value and calls connect again with itself.
 */
public final class XrayConnectContinuation extends ContinuationImpl {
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

    public XrayConnectContinuation(XrayVpnService xrayVpnService, Continuation continuation) {
        super(continuation);
        this.xrayService = xrayVpnService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks that connect() is being resumed rather than entered fresh
        this.label |= Integer.MIN_VALUE;
        return this.xrayService.connect(this);
    }
}
