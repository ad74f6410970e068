// Stand-in for libv2ray.CoreController of the Xray core (a native gomobile AAR that is not on any registry
// and cannot run on the JVM). It speaks no outbound protocol: startLoop reads the JSON config the app built,
// finds its SOCKS inbound (listen address and port) and serves a plain SOCKS5 proxy there (no auth, CONNECT
// only) that relays each connection directly to the requested host over TCP, so the app's own probes through
// the local SOCKS port run for real. The tun descriptor is not read. stopLoop closes the listener and the open
// connections. queryStats counts the relayed bytes under the tag of the config's first outbound.
package libv2ray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;

public class CoreController {
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final CoreCallbackHandler handler;
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private final AtomicLong uplink = new AtomicLong();
    private final AtomicLong downlink = new AtomicLong();
    private volatile boolean running;
    private ServerSocket listener;
    private String statsTag = "";

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public boolean getIsRunning() {
        return running;
    }

    /**
     * Starts serving the config's SOCKS inbound. Throws when the core already runs, when the config has no
     * SOCKS inbound, or when its address cannot be bound; on success the handler's startup() is called.
     */
    public void startLoop(String config, int tunFd) throws Exception {
        ServerSocket socket;
        String address;
        synchronized (this) {
            if (running) {
                throw new IllegalStateException("core is already running");
            }
            JSONObject root = new JSONObject(config);
            JSONObject inbound = findSocksInbound(root.optJSONArray("inbounds"));
            if (inbound == null) {
                throw new IllegalArgumentException("config has no socks inbound");
            }
            String listen = inbound.optString("listen", "");
            if (listen.isEmpty()) {
                listen = "127.0.0.1";
            }
            int port = Integer.parseInt(String.valueOf(inbound.opt("port")).trim());
            JSONArray outbounds = root.optJSONArray("outbounds");
            JSONObject first = outbounds != null ? outbounds.optJSONObject(0) : null;
            statsTag = first != null ? first.optString("tag", "") : "";
            uplink.set(0);
            downlink.set(0);

            socket = new ServerSocket();
            socket.setReuseAddress(true);
            try {
                socket.bind(new InetSocketAddress(InetAddress.getByName(listen), port));
            } catch (IOException e) {
                socket.close();
                throw e;
            }
            listener = socket;
            running = true;
            address = listen + ":" + socket.getLocalPort();
        }
        final ServerSocket accepting = socket;
        Thread acceptor = new Thread(() -> acceptLoop(accepting), "libv2ray-socks-" + address);
        acceptor.setDaemon(true);
        acceptor.start();
        handler.startup();
        handler.onEmitStatus(0L, "socks listening on " + address);
    }

    /** Closes the listener and every relayed connection, then calls the handler's shutdown(); nothing when stopped. */
    public void stopLoop() throws Exception {
        ServerSocket socket;
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            socket = listener;
            listener = null;
        }
        closeQuietly(socket);
        for (Socket open : openSockets) {
            closeQuietly(open);
        }
        openSockets.clear();
        handler.shutdown();
    }

    /**
     * Bytes relayed since the last query for this link ("uplink": client to host, "downlink": host to client),
     * counted under the first outbound's tag; any other tag or link gives 0. A query resets its counter.
     */
    public long queryStats(String tag, String link) {
        if (tag == null || !tag.equals(statsTag)) {
            return 0L;
        }
        if ("uplink".equals(link)) {
            return uplink.getAndSet(0L);
        }
        if ("downlink".equals(link)) {
            return downlink.getAndSet(0L);
        }
        return 0L;
    }

    private static JSONObject findSocksInbound(JSONArray inbounds) {
        if (inbounds == null) {
            return null;
        }
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "socks".equalsIgnoreCase(inbound.optString("protocol", ""))) {
                return inbound;
            }
        }
        return null;
    }

    private void acceptLoop(ServerSocket socket) {
        while (running && !socket.isClosed()) {
            Socket client;
            try {
                client = socket.accept();
            } catch (IOException e) {
                // Closed by stopLoop.
                return;
            }
            openSockets.add(client);
            Thread worker = new Thread(() -> serve(client), "libv2ray-socks-conn");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /** One SOCKS5 session: no-auth greeting, a CONNECT request, then a two-way relay. */
    private void serve(Socket client) {
        Socket target = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();

            if (in.readUnsignedByte() != 5) {
                return;
            }
            int methodCount = in.readUnsignedByte();
            byte[] methods = new byte[methodCount];
            in.readFully(methods);
            boolean noAuth = false;
            for (byte method : methods) {
                if (method == 0) {
                    noAuth = true;
                }
            }
            if (!noAuth) {
                out.write(new byte[] {5, (byte) 0xFF});
                out.flush();
                return;
            }
            out.write(new byte[] {5, 0});
            out.flush();

            if (in.readUnsignedByte() != 5) {
                return;
            }
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            int addressType = in.readUnsignedByte();
            String host;
            if (addressType == 1) {
                byte[] raw = new byte[4];
                in.readFully(raw);
                host = InetAddress.getByAddress(raw).getHostAddress();
            } else if (addressType == 3) {
                byte[] raw = new byte[in.readUnsignedByte()];
                in.readFully(raw);
                host = new String(raw, StandardCharsets.US_ASCII);
            } else if (addressType == 4) {
                byte[] raw = new byte[16];
                in.readFully(raw);
                host = InetAddress.getByAddress(raw).getHostAddress();
            } else {
                reply(out, 8, null);
                return;
            }
            int port = in.readUnsignedShort();
            if (command != 1) {
                reply(out, 7, null);
                return;
            }

            target = new Socket();
            openSockets.add(target);
            try {
                target.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            } catch (UnknownHostException | NoRouteToHostException | SocketTimeoutException e) {
                reply(out, 4, null);
                return;
            } catch (ConnectException e) {
                reply(out, 5, null);
                return;
            } catch (IOException e) {
                reply(out, 1, null);
                return;
            }
            reply(out, 0, target);

            final Socket upstream = target;
            Thread up = new Thread(() -> pump(in, upstream, uplink), "libv2ray-socks-up");
            up.setDaemon(true);
            up.start();
            // Once the host has finished sending, the session is over and both sockets close.
            pump(upstream.getInputStream(), client, downlink);
        } catch (IOException e) {
            // The session ends; both sockets are closed below.
        } finally {
            closeQuietly(client);
            openSockets.remove(client);
            if (target != null) {
                closeQuietly(target);
                openSockets.remove(target);
            }
        }
    }

    /** The SOCKS5 reply: the status code and the relay socket's local IPv4 address (zeros when there is none). */
    private static void reply(OutputStream out, int status, Socket bound) throws IOException {
        byte[] address = new byte[4];
        int port = 0;
        if (bound != null && bound.getLocalAddress() instanceof Inet4Address) {
            address = bound.getLocalAddress().getAddress();
            port = bound.getLocalPort();
        }
        out.write(new byte[] {5, (byte) status, 0, 1,
                address[0], address[1], address[2], address[3], (byte) (port >> 8), (byte) port});
        out.flush();
    }

    /** Copies from to the socket until end of stream, counting the bytes, then half-closes the socket's output. */
    private static void pump(InputStream from, Socket to, AtomicLong counter) {
        byte[] buffer = new byte[16384];
        try {
            OutputStream out = to.getOutputStream();
            int read;
            while ((read = from.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
                counter.addAndGet(read);
            }
        } catch (IOException e) {
            // The other side went away.
        }
        try {
            to.shutdownOutput();
        } catch (IOException e) {
            // Already closed.
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing left to release.
        }
    }
}
