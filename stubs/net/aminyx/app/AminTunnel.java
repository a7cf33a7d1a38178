// Stand-in for the Aminyx native tunnel binding (net.aminyx.app.AminTunnel): the native library
// can't load on the JVM/Robolectric, so this plain-Java version is written from its callers.
package net.aminyx.app;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries raw packets between the TUN interface and the exit server over one UDP socket, with no
 * encryption. The config is the Aminyx JSON: "server" ("host:port") and "credential". On start it
 * sends the credential as its first datagram. Every datagram from the exit
 * is written to the interface and counted. The session ends on stop() or when the socket fails,
 * for example when nothing answers at the exit's address.
 */
public final class AminTunnel {
    private final String server;
    private final byte[] credential;
    private volatile DatagramSocket socket;
    private volatile boolean running;
    private volatile long bytesFromExit;
    private volatile long bytesToExit;

    public AminTunnel(String configJson) throws JSONException {
        JSONObject config = new JSONObject(configJson);
        this.server = config.getString("server");
        this.credential = config.optString("credential").getBytes(StandardCharsets.UTF_8);
    }

    public synchronized void start(FileDescriptor tun) throws IOException {
        int colon = server.lastIndexOf(':');
        if (colon <= 0) throw new IOException("bad server address: " + server);
        DatagramSocket s = new DatagramSocket();
        s.connect(new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))));
        socket = s;
        running = true;
        s.send(new DatagramPacket(credential, credential.length));
        bytesToExit += credential.length;
        daemon(() -> fromExit(s, tun), "aminyx-from-exit");
        daemon(() -> toExit(s, tun), "aminyx-to-exit");
    }

    private static void daemon(Runnable body, String name) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void fromExit(DatagramSocket s, FileDescriptor tun) {
        // The streams are not closed here: the interface belongs to the caller.
        FileOutputStream out = new FileOutputStream(tun);
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        try {
            while (socket == s) {
                s.receive(packet);
                bytesFromExit += packet.getLength();
                out.write(packet.getData(), 0, packet.getLength());
            }
        } catch (IOException e) {
            if (socket == s) running = false;
        }
    }

    private void toExit(DatagramSocket s, FileDescriptor tun) {
        FileInputStream in = new FileInputStream(tun);
        byte[] buffer = new byte[2048];
        try {
            for (int n = in.read(buffer); n >= 0 && socket == s; n = in.read(buffer)) {
                s.send(new DatagramPacket(buffer, n));
                bytesToExit += n;
            }
        } catch (IOException ignored) {
            // the interface or the socket was closed
        }
    }

    public synchronized void stop() {
        running = false;
        DatagramSocket s = socket;
        socket = null;
        if (s != null) s.close();
    }

    public boolean isRunning() {
        return running;
    }

    public long getBytesFromExit() {
        return bytesFromExit;
    }

    public long getBytesToExit() {
        return bytesToExit;
    }
}
