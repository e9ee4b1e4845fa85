// Stub: stands in for the gomobile-bound Bridge of the Go tunnel engine (package mobile). It joins
// the stub hub (stubs/server/PeerStubServer.java, protocol documented there) over plain TCP,
// proves its exit through NetBinder.dialExitTCP, echoes the hub's DATA and reconnects after breaks.
// Reports breaks in the engine's words: onClosed(null) for the hub's BYE, else "unexpected EOF",
// "INVALID_TOKEN" (hub refused the token), "timeout: ..." or the socket's own error.
// Reading socket fds needs: --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED
package mobile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

public class Bridge {
    private volatile boolean running;
    private volatile boolean paused;
    private volatile boolean connected;
    private volatile String sessionId = "";
    private volatile String lastDisconnect = "";
    private volatile long pingMs;
    private volatile long sessionStart;
    private volatile long reconnects;
    private final AtomicLong activeStreams = new AtomicLong();
    private volatile SocketChannel channel;
    private volatile OutputStream out;
    private volatile Thread thread;
    private volatile TunnelCallback cb;

    public Bridge() {
    }

    /** Returns at once; the session runs on its own thread and reconnects after breaks until stop(). */
    public void start(String hubUrl, String token, String deviceId, NetBinder binder, TunnelCallback cb)
            throws Exception {
        if (running) throw new IllegalStateException("bridge already started");
        URI u = new URI(hubUrl);
        if (!"tcp".equals(u.getScheme()) || u.getHost() == null || u.getPort() <= 0) {
            throw new IllegalArgumentException("bad hub url: " + hubUrl);
        }
        this.cb = cb;
        running = true;
        Thread t = new Thread(() -> loop(u.getHost(), u.getPort(), token, deviceId, binder), "bridge");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    public void pause(boolean paused) {
        this.paused = paused;
        log(paused ? "pause" : "resume");
        OutputStream o = out;
        if (o != null) {
            try {
                send(o, paused ? "PAUSE" : "RESUME", null);
            } catch (IOException e) {
                log("pause send failed: " + e.getMessage());
            }
        }
    }

    public void stop() {
        running = false;
        closeChannel();
        Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public DiagSnapshot diag() {
        boolean c = connected;
        return new DiagSnapshot(pingMs, c, sessionId, c ? System.currentTimeMillis() - sessionStart : 0,
                activeStreams.get(), reconnects, lastDisconnect);
    }

    private void loop(String host, int port, String token, String deviceId, NetBinder binder) {
        while (running) {
            String err = null; // stays null when the hub ends the session with BYE
            try {
                session(host, port, token, deviceId, binder);
            } catch (SocketTimeoutException e) {
                err = "timeout: " + e.getMessage();
            } catch (Exception e) {
                err = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            connected = false;
            sessionId = "";
            out = null;
            closeChannel();
            if (!running) break;
            lastDisconnect = err != null ? err : "BYE";
            log("disconnected: " + lastDisconnect);
            cb.onClosed(err);
            if (!running) break;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
            if (!running) break;
            reconnects++;
            log("reconnect #" + reconnects);
        }
        lastDisconnect = "stopped";
        log("stopped");
        cb.onClosed(null);
    }

    private void session(String host, int port, String token, String deviceId, NetBinder binder) throws Exception {
        SocketChannel ch = SocketChannel.open();
        channel = ch;
        long fd = fdOf(ch);
        if (fd < 0) log("hub socket fd unavailable (reflection failed), passing -1 to bindHub");
        binder.bindHub(fd);
        ch.connect(new InetSocketAddress(host, port));
        Socket s = ch.socket();
        s.setTcpNoDelay(true);
        s.setSoTimeout(30_000);
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream o = s.getOutputStream();
        send(o, "HELLO " + token + " " + deviceId, null);
        String line = readLine(in);
        if (line == null) throw new EOFException("unexpected EOF during HELLO");
        if (line.startsWith("ERR unauthorized")) throw new IOException("INVALID_TOKEN (hub: " + line + ")");
        if (!line.startsWith("SESSION ")) throw new IOException("hub: " + line);
        String sid = line.substring(8).trim();
        sessionId = sid;
        sessionStart = System.currentTimeMillis();
        connected = true;
        out = o;
        log("online session=" + sid);
        cb.onOnline(sid);
        if (paused) send(o, "PAUSE", null);
        Thread pinger = new Thread(() -> {
            try {
                while (running && ch.isOpen()) {
                    send(o, "PING " + System.nanoTime(), null);
                    Thread.sleep(5000);
                }
            } catch (Exception ignored) {
                // session over
            }
        }, "bridge-ping");
        pinger.setDaemon(true);
        pinger.start();
        try {
            while (true) {
                try {
                    line = readLine(in);
                } catch (SocketException e) {
                    throw new EOFException("unexpected EOF (" + e.getMessage() + ")");
                }
                if (line == null) throw new EOFException("unexpected EOF");
                String[] w = line.trim().split(" ");
                switch (w[0]) {
                    case "BYE":
                        return;
                    case "CHECK_EXIT": {
                        String h = w[1];
                        long p = Long.parseLong(w[2]);
                        Thread t = new Thread(() -> checkExit(binder, h, p, sid), "bridge-exit");
                        t.setDaemon(true);
                        t.start();
                        break;
                    }
                    case "STATUS":
                        log(line);
                        cb.onStatus(Boolean.parseBoolean(w[1]), w[2], w.length > 3 && !w[3].equals("-") ? w[3] : "");
                        break;
                    case "PING":
                        send(o, "PONG " + (w.length > 1 ? w[1] : ""), null);
                        break;
                    case "PONG":
                        // At least 1 ms: a loopback round trip is under a millisecond, and 0 reads as no answer.
                        pingMs = Math.max(1L, (System.nanoTime() - Long.parseLong(w[1])) / 1_000_000L);
                        break;
                    case "DATA": {
                        int n = Integer.parseInt(w[1]);
                        activeStreams.incrementAndGet();
                        try {
                            byte[] b = in.readNBytes(n);
                            if (b.length < n) throw new EOFException("hub closed inside DATA");
                            send(o, "DATA " + n, b);
                        } finally {
                            activeStreams.decrementAndGet();
                        }
                        break;
                    }
                    case "ERR":
                        throw new IOException("hub: " + line);
                    default:
                        log("hub: " + line);
                }
            }
        } finally {
            pinger.interrupt();
        }
    }

    /** Resolves and dials the exit through the binder and writes the session id on that connection. */
    private void checkExit(NetBinder binder, String host, long port, String sid) {
        activeStreams.incrementAndGet();
        try {
            String ip = binder.lookupExit(host).split(",")[0].trim();
            long fd = binder.dialExitTCP(ip, port);
            FileDescriptor fdo = new FileDescriptor();
            setFdInt(fdo, (int) fd);
            try (FileOutputStream fos = new FileOutputStream(fdo)) { // closing it closes the fd we own
                fos.write((sid + "\n").getBytes(StandardCharsets.UTF_8));
            }
            log("exit check sent via " + ip + ":" + port + " fd=" + fd);
        } catch (Exception e) {
            log("exit check failed: " + e);
        } finally {
            activeStreams.decrementAndGet();
        }
    }

    private static void send(OutputStream o, String line, byte[] data) throws IOException {
        byte[] head = (line + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] all = head;
        if (data != null) {
            all = new byte[head.length + data.length];
            System.arraycopy(head, 0, all, 0, head.length);
            System.arraycopy(data, 0, all, head.length, data.length);
        }
        synchronized (o) {
            o.write(all);
            o.flush();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) return b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private void closeChannel() {
        SocketChannel ch = channel;
        if (ch != null) {
            try {
                ch.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private void log(String line) {
        TunnelCallback c = cb;
        if (c != null) c.onLog(line);
    }

    /** The int fd of a SocketChannel (sun.nio.ch.SocketChannelImpl "fdVal", else its "fd"), or -1. */
    private static long fdOf(SocketChannel ch) {
        try {
            Field f = ch.getClass().getDeclaredField("fdVal");
            f.setAccessible(true);
            return f.getInt(ch);
        } catch (Exception ignored) {
            // try the FileDescriptor field
        }
        try {
            Field f = ch.getClass().getDeclaredField("fd");
            f.setAccessible(true);
            FileDescriptor fd = (FileDescriptor) f.get(ch);
            return fdField(fd).getInt(fd);
        } catch (Exception e) {
            return -1;
        }
    }

    private static void setFdInt(FileDescriptor fd, int value) throws Exception {
        fdField(fd).setInt(fd, value);
    }

    /** java.io.FileDescriptor's private int field: "fd" on the JDK, "descriptor" on Android. */
    private static Field fdField(FileDescriptor fd) throws Exception {
        Field f;
        try {
            f = FileDescriptor.class.getDeclaredField("fd");
        } catch (NoSuchFieldException e) {
            f = FileDescriptor.class.getDeclaredField("descriptor");
        }
        f.setAccessible(true);
        return f;
    }
}
