// Stand-in for the native tun2socks library (libtun2socks.so) behind Tun2SocksEngine: the JNI library
// can't load on the JVM/Robolectric, so this plain-Java version is written from its callers.
package tun2socks;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the packets the system routes into the TUN interface and counts them as sent. Nothing
 * reaches the SOCKS proxy and nothing is written back, so the received counter stays 0. Reading
 * ends when the interface is closed or gives end of file.
 */
public final class Tun2Socks {
    private static volatile Session session;

    private Tun2Socks() {}

    private static final class Session implements Runnable {
        final FileDescriptor tun;
        final int mtu;
        volatile long sent;
        volatile long received;

        Session(FileDescriptor tun, int mtu) {
            this.tun = tun;
            this.mtu = mtu;
        }

        @Override
        public void run() {
            byte[] packet = new byte[mtu];
            // Not closed here: the interface belongs to the caller.
            FileInputStream in = new FileInputStream(tun);
            try {
                for (int n = in.read(packet); n >= 0 && session == this; n = in.read(packet)) sent += n;
            } catch (IOException ignored) {
                // the interface was closed
            }
        }
    }

    /** Starts moving packets from the TUN interface towards the proxy at socksAddress (host:port). */
    public static synchronized void start(FileDescriptor tun, String socksAddress, int mtu) {
        if (socksAddress.lastIndexOf(':') <= 0) throw new IllegalArgumentException("bad proxy address: " + socksAddress);
        Session next = new Session(tun, mtu);
        session = next;
        Thread thread = new Thread(next, "tun2socks");
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized void stop() {
        session = null;
    }

    /** [0] bytes sent, [1] bytes received; null while stopped. */
    public static long[] getStats() {
        Session s = session;
        return s == null ? null : new long[] {s.sent, s.received};
    }
}
