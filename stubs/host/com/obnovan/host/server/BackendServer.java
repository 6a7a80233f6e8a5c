// Stand-in for the app's HTTP backend (every https://*.example host and http://cloud.dorrevex.com): one server on 127.0.0.1:443 and :80.
//
// stubs/host/hosts maps each host name to 127.0.0.1. The certificate, stubs/host/server.jks (password changeit; the
// tests' trust store and this server's key store), must name every host of that file; remake it after adding one
// (from /work/main):
//   cd stubs/host && SAN=$(awk '!/^#/ && NF>1 {for(i=2;i<=NF;i++) printf "dns:%s,", $i}' hosts)ip:127.0.0.1 \
//     && rm -f server.jks && keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -startdate 2000/01/01 \
//     -validity 36500 -dname "CN=backend.example" -ext "SAN=$SAN" -keystore server.jks -storepass changeit -keypass changeit
package com.obnovan.host.server;

import com.google.gson.JsonObject;
import com.obnovan.host.engine.EngineWorld;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers from the state kept by the route classes (one per area) and the request. Routes are
 * method + optional host + path ("/x/*" matches a prefix); later areas add theirs in register().
 */
public final class BackendServer {

    interface Handler {
        void handle(Req req) throws IOException;
    }

    private static final class Route {
        final String method, host, path;
        final Handler handler;

        Route(String method, String host, String path, Handler handler) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.handler = handler;
        }

        boolean matches(Req req) {
            if (host != null && !host.equals(req.host)) {
                return false;
            }
            return path.endsWith("*") ? req.path.startsWith(path.substring(0, path.length() - 1)) : path.equals(req.path);
        }
    }

    private static final List<Route> routes = new ArrayList<>();
    // path -> {status, body} answered in its route's place until reset(), as a failing server or a proxy does
    private static final Map<String, Object[]> answers = new HashMap<>();
    // Each Robolectric sandbox loads its own copy of this class (and of EngineWorld). The sockets
    // are bound once per JVM; the copy that called start() last answers, over its own state.
    private static final String GLOBAL = "com.obnovan.host.server.handler";
    private static final HttpHandler HANDLER = new HttpHandler() {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            dispatch(exchange);
        }
    };

    static {
        UserRoutes.register();
        UpdateRoutes.register();
        ContentRoutes.register();
        AnalyticsRoutes.register();
        PayRoutes.register();
        WorldRoutes.register();
        GameRoutes.register();
        MeRoutes.register();
        SocialRoutes.register();
        ImRoutes.register();
        PushRoutes.register();
        GroupediaRoutes.register();
        reset();
    }

    private BackendServer() {
    }

    /** host null = any host; a host's own routes are tried first. */
    static void route(String method, String host, String path, Handler handler) {
        Route route = new Route(method, host, path, handler);
        synchronized (routes) {
            routes.add(host != null ? 0 : routes.size(), route);
        }
    }

    /** Binds 127.0.0.1:443 (TLS) and :80 once per JVM; safe to call from every test. */
    @SuppressWarnings("unchecked")
    public static void start() {
        Properties props = System.getProperties();
        synchronized (props) {
            AtomicReference<HttpHandler> current = (AtomicReference<HttpHandler>) props.get(GLOBAL);
            if (current == null) {
                current = new AtomicReference<>(HANDLER);
                listen(current);
                props.put(GLOBAL, current);
            }
            current.set(HANDLER);
        }
    }

    private static void listen(final AtomicReference<HttpHandler> current) {
        HttpHandler root = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                current.get().handle(exchange);
            }
        };
        try {
            final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            for (HttpServer server : new HttpServer[]{https, http}) {
                server.createContext("/", root);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend-server");
                    t.setDaemon(true);
                    return t;
                }));
            }
            // The dispatcher threads take their daemon flag from the thread that starts them.
            Thread starter = new Thread(() -> {
                https.start();
                http.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in backend cannot listen on 127.0.0.1:443/:80", e);
        }
    }

    private static SSLContext sslContext() throws Exception {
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
        return context;
    }

    private static void dispatch(HttpExchange exchange) {
        try {
            Req req = new Req(exchange);
            Object[] answer;
            synchronized (answers) {
                answer = answers.get(req.path);
            }
            if (answer != null) {
                req.send((Integer) answer[0], "text/html; charset=utf-8", ((String) answer[1]).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Route found = null;
            boolean pathKnown = false;
            synchronized (routes) {
                for (Route r : routes) {
                    if (r.matches(req)) {
                        pathKnown = true;
                        if (r.method.equals(req.method)) {
                            found = r;
                            break;
                        }
                    }
                }
            }
            if (found != null) {
                found.handler.handle(req);
            } else {
                req.json(pathKnown ? 405 : 404, result(0, (pathKnown ? "method not allowed: " : "no such path: ") + req.path));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            exchange.close();
        }
    }

    static JsonObject result(int result, String msg) {
        JsonObject json = new JsonObject();
        json.addProperty("result", result);
        if (msg != null) {
            json.addProperty("msg", msg);
        }
        return json;
    }

    /**
     * The user that CommunityUser.getRealUrl signed the URL for (its user_id comes first in the
     * query, before any user_id the caller adds), or null after answering result 0.
     */
    static Long signedIn(Req req) throws IOException {
        long userId = req.longParam("user_id", -1);
        String token = req.param("token");
        if (userId > 0 && token != null && EngineWorld.checkToken(userId, token)) {
            return userId;
        }
        req.json(200, result(0, "登录已失效，请重新登录"));
        return null;
    }

    // ---- for tests and the other stand-ins ----

    /** Until reset(), path answers status and body in place of its route. */
    public static void answer(String path, int status, String body) {
        synchronized (answers) {
            answers.put(path, new Object[]{status, body});
        }
    }

    /** Back to the seeded state of every area. */
    public static synchronized void reset() {
        synchronized (answers) {
            answers.clear();
        }
        UserRoutes.reset();
        UpdateRoutes.reset();
        ContentRoutes.reset();
        AnalyticsRoutes.reset();
        MeRoutes.reset();
        SocialRoutes.reset();
        ImRoutes.reset();
        PushRoutes.reset();
        GroupediaRoutes.reset();
    }

    /** What /android/update.json offers (version codes; the app's is 1). */
    public static void setUpdate(int min, int cur, String desc) {
        UpdateRoutes.set(min, cur, desc);
    }

    /** The bytes /download/&lt;name&gt;.apk serves (name without ".apk"); null removes it. */
    public static void setDownload(String name, byte[] data) {
        UpdateRoutes.setDownload(name, data);
    }

    public static byte[] download(String name) {
        return UpdateRoutes.download(name);
    }

    /** The records /analytics/upload received, in order ({id,type,time,data}). */
    public static List<JsonObject> analyticsRecords() {
        return AnalyticsRoutes.records();
    }

    /** The IM identity /arrownock/login bound for this user, or null. */
    public static UserRoutes.ImIdentity imIdentity(long userId) {
        return UserRoutes.identity(userId);
    }

    /** All bound IM identities. */
    public static List<UserRoutes.ImIdentity> imIdentities() {
        return UserRoutes.identities();
    }

    /** The bytes of a picture /image stored, by the URL it replied with, or null. */
    public static byte[] upload(String url) {
        return ContentRoutes.upload(url);
    }
}
