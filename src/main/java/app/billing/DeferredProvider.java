package app.billing;

import app.vpn.ErrorReporter;
import com.drarirel.app.vpn.SmartConnectEngine;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Returns a value picked by selector, building a fresh object on every call. Any selector other
 * than 0 to 14 falls to the default branch.
 */
public final class DeferredProvider implements J4.a_2 {

    public final int selector;

    public DeferredProvider(int selector) {
        this.selector = selector;
    }

    @Override
    public final Object c() {
        try {
            // Selectors 0–2 and 6–10 wrap false, 11 wraps true, 3 and 4 wrap "yearly", and 5 wraps
            // a null string.
            switch (selector) {
                case 0: {
                    Boolean b = false;
                    J.a0_2 a0 = J.d_2.J(b, J.U_2.l);
                    return a0;
                }
                case 1: {
                    Boolean b = false;
                    J.a0_2 a0 = J.d_2.J(b, J.U_2.l);
                    return a0;
                }
                case 2: {
                    Boolean b = false;
                    J.a0_2 a0 = J.d_2.J(b, J.U_2.l);
                    return a0;
                }
                case 3: {
                    String s = "yearly";
                    J.a0_2 a0 = J.d_2.J(s, J.U_2.l);
                    return a0;
                }
                case 4: {
                    String s = "yearly";
                    J.a0_2 a0 = J.d_2.J(s, J.U_2.l);
                    return a0;
                }
                case 5: {
                    String s = null;
                    J.a0_2 a0 = J.d_2.J(s, J.U_2.l);
                    return a0;
                }
                case 6: {
                    Boolean b = false;
                    J.a0_2 a0 = J.d_2.J(b, J.U_2.l);
                    return a0;
                }
                case 7: {
                    Boolean b = false;
                    J.a0_2 a0 = J.d_2.J(b, J.U_2.l);
                    return a0;
                }
                case 8: {
                    Boolean b = false;
                    J.a0_2 a0 = J.d_2.J(b, J.U_2.l);
                    return a0;
                }
                case 9: {
                    Boolean b = false;
                    J.a0_2 a0 = J.d_2.J(b, J.U_2.l);
                    return a0;
                }
                case 10: {
                    Boolean b = false;
                    J.a0_2 a0 = J.d_2.J(b, J.U_2.l);
                    return a0;
                }
                case 11: {
                    Boolean b = true;
                    J.a0_2 a0 = J.d_2.J(b, J.U_2.l);
                    return a0;
                }
                case 12: {
                    v4.l_2 lRef = ErrorReporter.instance;
                    return null;
                }
                case 13: {
                    e5.t_2 tB = new e5.t_2(); TimeUnit sS = TimeUnit.SECONDS; tB.b(4L, sS); tB.d(6L, sS); e5.u_2 cl = new e5.u_2(tB);
                    e5.p_2 dB = new e5.p_2();
                    // The endpoint host is an IP literal, so reaching it needs no earlier name
                    // lookup.
                    dB.d(null, "https://8.8.8.8/dns-query");
                    e5.q_2 gQ = dB.b();
                    // getByName on an IP literal only parses the text and sends no DNS query. It
                    // still declares UnknownHostException, which reaches rethrow below.
                    List dN = w4.k_2.u(new InetAddress[]{
                            InetAddress.getByName("8.8.8.8"),
                            InetAddress.getByName("8.8.4.4"),
                            InetAddress.getByName("1.1.1.1")
                    });
                    e5.t_2 cB = cl.a(); e5.s_2 dnsConstant = f5.b_2.e; cB.c(new f5.a_2(gQ.d, dN));
                    // Each call builds its own client and resolver, and nothing here caches them.
                    e5.u_2 finalClient = new e5.u_2(cB);
                    f5.b_2 dns = new f5.b_2(finalClient, gQ, false);
                    return dns;
                }
                case 14: {
                    return SmartConnectEngine.isInitialized();
                }
                default: {
                    return SmartConnectEngine.initFlag();
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, leaves c() as the same object, unwrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as UnknownHostException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
