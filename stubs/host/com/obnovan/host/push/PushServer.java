// Stand-in for the push server (push.dorrevex.com): device tokens, anIds, mute and settings (served over HTTPS by server.PushRoutes) and the TLS socket each device's push connection keeps.
package com.obnovan.host.push;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * State behind one lock. The socket (127.0.0.1, a free port, the certificate of server.jks) speaks
 * lines: CONNECT key anId -> OK | ERROR why; INFO agent; PING -> PONG; BYE; the server sends
 * PUSH id silent payload and the device answers ACK id. A muted device, or one inside its muted
 * window, gets its pushes with silent = 1; a disabled one gets none.
 */
public final class PushServer {

    public static final String HOST = "push.dorrevex.com";
    static final List<String> PROVIDERS = Arrays.asList("android-arrownock", "android-gcm", "android-mipush", "android-deviceid");

    public static final class PushError extends Exception {
        public final int code;

        public PushError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final class Device {
        public final String anId, appKey;
        public String provider, token, name, clientInfo;
        public boolean enabled = true, mute;
        /** Muted window, minutes of the day; -1 when there is none. */
        public int scheduleStart = -1, scheduleEnd = -1;
        public final List<String> acked = new ArrayList<>();
        final List<String> queue = new ArrayList<>();
        Session session;

        Device(String anId, String appKey) {
            this.anId = anId;
            this.appKey = appKey;
        }

        public boolean connected() {
            synchronized (PushServer.class) {
                return session != null;
            }
        }
    }

    private static final Map<String, String> tokens = new HashMap<>(); // token -> app key
    private static final Map<String, Device> devices = new LinkedHashMap<>();
    private static int nextPush;
    private static SSLServerSocket server;

    private PushServer() {
    }

    public static synchronized void reset() {
        for (Device d : devices.values()) {
            if (d.session != null) {
                d.session.close();
            }
        }
        tokens.clear();
        devices.clear();
        nextPush = 0;
    }

    // ---- HTTP side ----

    public static synchronized String issueToken(String appKey) {
        String token = "ant_" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, appKey);
        return token;
    }

    /** The device's anId: found by the anId (or token) given, else by its token, else a new one. */
    public static synchronized String register(String appKey, String token, String provider, String name, String anId) throws PushError {
        if (token == null || token.isEmpty()) {
            throw new PushError(400, "token missing");
        }
        if (!PROVIDERS.contains(provider)) {
            throw new PushError(400, "unknown provider: " + provider);
        }
        if ("android-arrownock".equals(provider) && !appKey.equals(tokens.get(token))) {
            throw new PushError(410, "RELOAD_DEVICE_TOKEN");
        }
        Device d = anId == null ? null : find(appKey, anId);
        if (d == null) {
            d = find(appKey, token);
        }
        if (d == null) {
            d = new Device(UUID.randomUUID().toString().replace("-", ""), appKey);
            devices.put(d.anId, d);
        }
        d.token = token;
        d.provider = provider;
        d.name = name;
        return d.anId;
    }

    /** The port of the push socket for this device. */
    public static synchronized int lookup(String appKey, String anId) throws PushError {
        device(appKey, anId);
        return port();
    }

    public static synchronized Device mute(String appKey, String anId, boolean mute) throws PushError {
        Device d = device(appKey, anId);
        d.mute = mute;
        return d;
    }

    /** start == end clears the window. */
    public static synchronized Device schedule(String appKey, String anId, int start, int end) throws PushError {
        if (start < 0 || start >= 1440 || end < 0 || end >= 1440) {
            throw new PushError(400, "window out of the day: " + start + "-" + end);
        }
        Device d = device(appKey, anId);
        d.scheduleStart = start == end ? -1 : start;
        d.scheduleEnd = start == end ? -1 : end;
        return d;
    }

    public static synchronized Device setEnabled(String appKey, String anId, boolean enabled) throws PushError {
        Device d = device(appKey, anId);
        d.enabled = enabled;
        return d;
    }

    /** The device of this app, by anId or by token. */
    public static synchronized Device device(String appKey, String anId) throws PushError {
        Device d = anId == null ? null : find(appKey, anId);
        if (d == null) {
            throw new PushError(404, "unknown device: " + anId);
        }
        return d;
    }

    private static Device find(String appKey, String idOrToken) {
        Device d = devices.get(idOrToken);
        if (d != null && d.appKey.equals(appKey)) {
            return d;
        }
        for (Device each : devices.values()) {
            if (each.appKey.equals(appKey) && idOrToken.equals(each.token)) {
                return each;
            }
        }
        return null;
    }

    // ---- for tests ----

    /** The server no longer knows this token (the device must fetch a new one). */
    public static synchronized void revokeToken(String token) {
        tokens.remove(token);
    }

    public static synchronized Device device(String anId) {
        return devices.get(anId);
    }

    /** Sends now or when the device connects; null (dropped) for a disabled or unknown device. */
    public static synchronized String push(String anId, String payload) {
        Device d = devices.get(anId);
        if (d == null || !d.enabled) {
            return null;
        }
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        boolean inWindow = d.scheduleStart >= 0 && (d.scheduleStart < d.scheduleEnd
                ? minute >= d.scheduleStart && minute < d.scheduleEnd
                : minute >= d.scheduleStart || minute < d.scheduleEnd);
        String id = "p" + (++nextPush);
        String line = "PUSH " + id + " " + (d.mute || inWindow ? 1 : 0) + " " + payload.replace('\n', ' ');
        if (d.session == null || !d.session.send(line)) {
            d.queue.add(line);
        }
        return id;
    }

    // ---- the socket ----

    private static int port() {
        if (server == null) {
            try {
                String path = System.getProperty("javax.net.ssl.trustStore", "stubs/host/server.jks");
                char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(new File(path))) {
                    keyStore.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, password);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(kmf.getKeyManagers(), null, null);
                server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            } catch (Exception e) {
                throw new IllegalStateException("push socket cannot listen", e);
            }
            final SSLServerSocket listening = server;
            daemon("push-accept", () -> {
                while (true) {
                    try {
                        Socket s = listening.accept();
                        daemon("push-session", () -> new Session(s).run());
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        }
        return server.getLocalPort();
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    static final class Session {
        private final Socket socket;
        private Writer out;
        private Device device;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                String[] hello = String.valueOf(in.readLine()).split(" ");
                synchronized (PushServer.class) {
                    Device d = hello.length == 3 && hello[0].equals("CONNECT") ? devices.get(hello[2]) : null;
                    if (d == null || !d.appKey.equals(hello[1])) {
                        send("ERROR unknown device");
                        close();
                        return;
                    }
                    if (d.session != null) {
                        d.session.close();
                    }
                    d.session = this;
                    device = d;
                    send("OK");
                    for (String line : d.queue) {
                        send(line);
                    }
                    d.queue.clear();
                }
                for (String line; (line = in.readLine()) != null && !line.equals("BYE"); ) {
                    synchronized (PushServer.class) {
                        if (line.startsWith("INFO ")) {
                            device.clientInfo = line.substring(5);
                        } else if (line.startsWith("ACK ")) {
                            device.acked.add(line.substring(4));
                        } else if (line.equals("PING")) {
                            send("PONG");
                        }
                    }
                }
            } catch (IOException e) {
                // the device went away
            }
            synchronized (PushServer.class) {
                if (device != null && device.session == this) {
                    device.session = null;
                }
            }
            close();
        }

        synchronized boolean send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
