// Stand-in for the executables the app ships as native libraries and runs as child processes:
// the proxy cores libxray.so and libsingbox.so and the fake-TCP client libudp2raw.so. Native code
// can't run on the JVM/Robolectric, so each runs here as a thread behind a java.lang.Process.
package nativebin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Starts a command line the way ProcessBuilder would, picking the program by the file name of the
 * first element. A proxy core reads its JSON config ("run -c FILE"), opens its SOCKS5 inbound, prints
 * what it serves and a "started" line, then serves the inbound until destroyed: each CONNECT is
 * relayed straight to its destination (the stand-in can't speak the outbound's protocol) and
 * printed as "socks connect HOST:PORT". The udp2raw client binds its
 * local UDP address ("-l HOST:PORT"), prints "ready" and counts the bytes it receives there.
 * Problems print a FATAL line and exit with 1, an unknown program exits with 127.
 */
public final class NativeExecutables {
    private NativeExecutables() {}

    private interface Program {
        int run(List<String> args, PrintStream out, CountDownLatch destroyed) throws Exception;
    }

    public static Process start(List<String> command) throws IOException {
        String name = new File(command.get(0)).getName();
        Program program;
        switch (name) {
            case "libxray.so":
            case "libsingbox.so":
                program = NativeExecutables::proxyCore;
                break;
            case "libudp2raw.so":
                program = NativeExecutables::udp2raw;
                break;
            default:
                program = (args, out, destroyed) -> {
                    out.println(name + ": not found");
                    return 127;
                };
        }
        return new ThreadProcess(name, program, command.subList(1, command.size()));
    }

    private static String option(List<String> args, String flag) {
        int i = args.indexOf(flag);
        if (i < 0 || i + 1 >= args.size()) throw new IllegalArgumentException("missing " + flag);
        return args.get(i + 1);
    }

    private static int proxyCore(List<String> args, PrintStream out, CountDownLatch destroyed) throws Exception {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(option(args, "-c")).toPath()), StandardCharsets.UTF_8));
        JSONObject inbound = config.getJSONArray("inbounds").getJSONObject(0);
        JSONObject outbound = config.getJSONArray("outbounds").getJSONObject(0);
        int port = outbound.getInt("server_port");
        if (outbound.getString("server").isEmpty() || port <= 0 || port > 65535) throw new IllegalArgumentException("outbound has no server");
        String listen = inbound.optString("listen", "127.0.0.1");
        int listenPort = inbound.getInt("listen_port");
        try (ServerSocket socks = new ServerSocket(listenPort, 50, InetAddress.getByName(listen))) {
            out.println("inbound " + inbound.getString("type") + " " + listen + ":" + listenPort
                    + ", outbound " + outbound.getString("type") + " " + outbound.getString("server") + ":" + port);
            out.println("core started");
            closeWhenDestroyed(destroyed, socks);
            while (destroyed.getCount() > 0) {
                Socket client;
                try {
                    client = socks.accept();
                } catch (IOException closed) {
                    break;
                }
                try {
                    out.println("socks connect " + relaySocksConnect(client));
                } catch (IOException e) {
                    client.close();
                }
            }
        }
        return 0;
    }

    /** Answers one SOCKS5 CONNECT (no authentication), then relays both ways; returns HOST:PORT. */
    private static String relaySocksConnect(Socket client) throws IOException {
        client.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream reply = client.getOutputStream();
        if (in.readUnsignedByte() != 5) throw new IOException("not SOCKS5");
        in.readNBytes(in.readUnsignedByte());
        reply.write(new byte[] {5, 0});
        byte[] request = in.readNBytes(4);
        if (request.length < 4 || request[1] != 1) throw new IOException("not a CONNECT");
        String host;
        if (request[3] == 1 || request[3] == 4) {
            host = InetAddress.getByAddress(in.readNBytes(request[3] == 1 ? 4 : 16)).getHostAddress();
        } else {
            host = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.US_ASCII);
        }
        int port = in.readUnsignedShort();
        Socket remote;
        try {
            remote = new Socket(host, port);
        } catch (IOException e) {
            reply.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
            throw e;
        }
        reply.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        client.setSoTimeout(0);
        relay(client, remote);
        relay(remote, client);
        return host + ":" + port;
    }

    /** Copies one direction on a daemon thread and closes both sockets when it ends. */
    private static void relay(Socket from, Socket to) {
        daemon(() -> {
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException ignored) {
            }
        });
    }

    private static void closeWhenDestroyed(CountDownLatch destroyed, Closeable closeable) {
        daemon(() -> {
            try {
                destroyed.await();
                closeable.close();
            } catch (InterruptedException | IOException ignored) {
            }
        });
    }

    private static void daemon(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }

    private static int udp2raw(List<String> args, PrintStream out, CountDownLatch destroyed) throws Exception {
        String local = option(args, "-l");
        option(args, "-r");
        int colon = local.lastIndexOf(':');
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(local.substring(0, colon), Integer.parseInt(local.substring(colon + 1))))) {
            out.println("udp2raw client ready on " + local);
            closeWhenDestroyed(destroyed, socket);
            long received = 0;
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            while (destroyed.getCount() > 0) {
                try {
                    socket.receive(packet);
                    received += packet.getLength();
                } catch (IOException closed) {
                    break;
                }
            }
            out.println("udp2raw received " + received + " bytes");
        }
        return 0;
    }

    /** A Program on its own thread; its output is this process's input stream. */
    private static final class ThreadProcess extends Process {
        private final PipedInputStream output = new PipedInputStream(8192);
        private final CountDownLatch destroyed = new CountDownLatch(1);
        private final CountDownLatch exited = new CountDownLatch(1);
        private volatile int exitCode;

        ThreadProcess(String name, Program program, List<String> args) throws IOException {
            PrintStream out = new PrintStream(new PipedOutputStream(output), true, StandardCharsets.UTF_8);
            Thread thread = new Thread(() -> {
                int code;
                try {
                    code = program.run(args, out, destroyed);
                } catch (Exception e) {
                    out.println(name + ": FATAL " + e);
                    code = 1;
                }
                exitCode = destroyed.getCount() == 0 ? 143 : code;
                out.close();
                exited.countDown();
            }, name);
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public OutputStream getOutputStream() {
            return OutputStream.nullOutputStream();
        }

        @Override
        public InputStream getInputStream() {
            return output;
        }

        @Override
        public InputStream getErrorStream() {
            return InputStream.nullInputStream();
        }

        @Override
        public int waitFor() throws InterruptedException {
            exited.await();
            return exitCode;
        }

        @Override
        public int exitValue() {
            if (exited.getCount() > 0) throw new IllegalThreadStateException("process has not exited");
            return exitCode;
        }

        @Override
        public void destroy() {
            destroyed.countDown();
        }
    }
}
