/*
 * Runs the push connection as a sticky service. Each start intent's action goes to
 * CommandDispatcher, and one daemon connection thread running CommandProcessor is started per
 * service object; the static methods here (start, stop, keepAlive, reconnect, restart and the
 * connectivity checks) are the connection work, and restart checks which thread it is on. connect
 * opens a TLS socket to the endpoint PushManager looks up and sends CONNECT; a separate reader
 * thread then delivers each PUSH as a package-local broadcast and acknowledges it. socket, out and
 * state change together under the service's monitor, while SERVICE_ON in the push settings
 * outlives the process, so a sticky restart or connectivity change can bring the connection back.
 */
package com.dorrevex.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.internals.CommandDispatcher;
import com.dorrevex.internals.CommandProcessor;
import com.dorrevex.internals.ConnectionState;
import com.dorrevex.internals.ConnectivityReceiver;
import com.dorrevex.internals.HostnameSSLSocketFactory;
import com.dorrevex.internals.Logger;
import com.dorrevex.internals.PushCommand;
import com.dorrevex.internals.PushManager;
import com.dorrevex.internals.ServerEndpoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Keeps the push connection: a TLS socket to the push server that lookupRegistration names for the
 * device's anId. Intents with the actions AN.START, AN.STOP, AN.KEEP_ALIVE, AN.RECONNECT, AN.RESTART,
 * AN.CHECK_START and AN.CONNECTIVITY_CHANGED go through CommandDispatcher to the connection thread
 * (CommandProcessor). The socket speaks lines: CONNECT key anId / OK, INFO agent, PING / PONG,
 * PUSH id silent payload / ACK id, BYE. Each push is broadcast to the app as ACTION_MESSAGE.
 */
public class PushService extends Service {
    public static String LOG_TAG = "AnPushService";
    /** Broadcast to the app's package for each push: EXTRA_PAYLOAD (JSON text), EXTRA_SILENT. */
    public static final String ACTION_MESSAGE = "com.dorrevex.push.MESSAGE";
    public static final String EXTRA_PAYLOAD = "payload";
    public static final String EXTRA_SILENT = "silent";
    /** Setting kept while the app wants the connection (a START not yet followed by a STOP). */
    private static final String SERVICE_ON = "SERVICE_ON";

    /**
     * Set in onCreate and cleared by onDestroy or release, so it is null while no service instance
     * is alive.
     */
    private static volatile PushService instance;

    /**
     * A single slot, not a queue: a value written before the connection thread takes the previous
     * one replaces it.
     */
    private volatile PushCommand pendingCommand = PushCommand.NONE;
    /**
     * Set at most once per service object, in onStartCommand under the service's monitor; restart
     * compares the current thread with it.
     */
    private volatile Thread connectionThread;
    private ConnectivityReceiver connectivityReceiver;
    private PushManager manager;

    private volatile ConnectionState state = ConnectionState.Disconnect;
    /**
     * True from start until shutdownConnection; unlike SERVICE_ON it is lost with the process.
     */
    private volatile boolean running;
    /**
     * Set through setChecking while an AN.CHECK_START is handled; any other action clears it in
     * onStartCommand, and so does a finished start.
     */
    private volatile boolean checking;
    private volatile SSLSocket socket;
    /**
     * The writer of the current socket; it is null whenever there is no connection, which send
     * reports as false.
     */
    private Writer out;
    /**
     * Remembered so that every new connection sends it again right after CONNECT.
     */
    private volatile String clientInfo;

    public static PushService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        manager = new PushManager(this);
        connectivityReceiver = new ConnectivityReceiver(this);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart comes without an intent: it only checks whether to start again. The
        // command is in the slot before a new connection thread first looks at it.
        String action = intent != null && intent.getAction() != null ? intent.getAction() : "AN.CHECK_START";
        if (!"AN.CHECK_START".equals(action)) {
            // Any explicit command ends checking mode, so a later connect failure no longer stops
            // the service.
            checking = false;
        }
        new CommandDispatcher(this, action).run();
        // The monitor keeps two start commands arriving together from creating two connection
        // threads; this class never resets connectionThread, so one thread is started per service
        // object.
        synchronized (this) {
            if (connectionThread == null) {
                connectionThread = new Thread(new CommandProcessor(this), "anpush-connection");
                connectionThread.setDaemon(true);
                connectionThread.start();
            }
        }
        // START_STICKY has the system recreate the service after its process is killed and call
        // onStartCommand with a null intent, which becomes AN.CHECK_START above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers reach the service through intents only.
        return null;
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered first, so no connectivity change arrives while the
        // connection and the thread are being shut down.
        unregisterReceiver(connectivityReceiver);
        shutdownConnection();
        quit(this);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Closes the connection and the connection thread and stops the shared service; getInstance is null after. */
    public static void release() {
        // instance is cleared first, so getInstance already returns null while the service stops,
        // and onDestroy then finds nothing of its own to clear.
        PushService service = instance;
        instance = null;
        if (service != null) {
            quit(service);
            service.stopSelf();
        }
    }

    /**
     * Sets QUIT in the slot, then notifies every thread waiting on the "COMMAND_LOCKER" literal;
     * string literals are interned, so any code synchronizing on the same literal shares this
     * monitor.
     */
    private static void quit(PushService service) {
        synchronized ("COMMAND_LOCK") {
            setPendingCommand(service, PushCommand.QUIT);
        }
        synchronized ("COMMAND_LOCKER") {
            "COMMAND_LOCKER".notifyAll();
        }
    }

    // ---- what the connection thread does ----

    public static void start(PushService service) {
        // Saved first, so hasPendingStart stays true across process restarts even if this connect
        // fails.
        service.manager.saveSetting(SERVICE_ON, "true");
        service.running = true;
        // A live connection is kept; only a missing or closed one is reopened.
        if (!isConnected(service)) {
            // Blocks this thread until the handshake and the CONNECT reply succeed or fail.
            service.connect();
        }
        // Reached after connect returns either way; a failure while checking has already called
        // stopSelf inside connect.
        service.checking = false;
    }

    public static void stop(PushService service) {
        // Cleared before the connection is closed, so a later connectivity change or sticky
        // restart does not bring it back.
        service.manager.clearSetting(SERVICE_ON);
        // When already disconnected, send returns false and BYE is simply not sent.
        service.send("BYE");
        service.shutdownConnection();
    }

    public static void keepAlive(PushService service) {
        // A failed write, or no writer at all, counts as a dead connection and reconnects at once.
        if (!service.send("PING")) {
            reconnect(service);
        }
    }

    public static void reconnect(PushService service) {
        // The old socket and writer are dropped before connect, so the new connection starts from
        // a clean slate.
        service.close(ConnectionState.Disconnecting);
        service.connect();
    }

    /**
     * Starts the connection over if the app wants it. Off the connection thread (the connectivity
     * receiver, a dropped connection) it is queued as AN.RESTART instead, so no network work runs there.
     */
    public static void restart(PushService service) {
        if (Thread.currentThread() != service.connectionThread) {
            // A command already waiting brings the connection up to date itself.
            if (pendingCommand(service) == PushCommand.NONE) {
                new CommandDispatcher(service, "AN.RESTART").run();
            }
            return;
        }
        // On the connection thread the old socket is always closed, even when nothing will be
        // started again.
        service.close(ConnectionState.Disconnecting);
        // running covers a start made in this process; hasPendingStart covers one made before the
        // process was recreated.
        if (service.running || hasPendingStart(service)) {
            start(service);
        }
    }

    /** Without a network the connection is closed at once; nothing else is done here. */
    public static void checkConnectivity(PushService service) {
        if (!service.networkAvailable()) {
            service.close(ConnectionState.Disconnect);
        }
    }

    public static void handleConnectivityChange(PushService service) {
        checkConnectivity(service);
        // Checks the network again after checkConnectivity and starts only when the app wants the
        // connection and it is not already up: losing wifi closes the socket, and nothing starts
        // until a later change reports a network.
        if (service.networkAvailable() && !isConnected(service) && (service.running || hasPendingStart(service))) {
            start(service);
        }
    }

    public static boolean isConnected(PushService service) {
        // The socket is read into s once, so a concurrent close setting it to null cannot cause a
        // NullPointerException between the two checks.
        SSLSocket s = service.socket;
        return service.state == ConnectionState.Connected && s != null && !s.isClosed();
    }

    /** Whether this service started the connection (and has not stopped it since). */
    public static boolean isRunning(PushService service) {
        return service.running;
    }

    /** Whether a start was asked for and not stopped, also by an earlier run of the process. */
    public static boolean hasPendingStart(PushService service) {
        // Compared with "true", so an absent setting, read as "", means no pending start.
        return "true".equals(service.manager.getSetting(SERVICE_ON));
    }

    /** While checking (AN.CHECK_START), a start that cannot connect stops the service. */
    public static void setChecking(PushService service, boolean checking) {
        service.checking = checking;
    }

    public static void setPendingCommand(PushService service, PushCommand command) {
        service.pendingCommand = command;
    }

    public static PushCommand pendingCommand(PushService service) {
        return service.pendingCommand;
    }

    public static Thread connectionThread(PushService service) {
        return service.connectionThread;
    }

    // ---- the connection ----

    /** Sets the agent sent to the server (now if connected, and on every connect). */
    public void updateClientInfo(String info) {
        // Stored before sending, so when there is no connection and send returns false the info
        // still goes out on the next connect.
        clientInfo = info;
        send("INFO " + info);
    }

    public void shutdownConnection() {
        // Clearing running first leaves restart and handleConnectivityChange relying only on
        // SERVICE_ON afterwards.
        running = false;
        close(ConnectionState.Disconnect);
    }

    private void connect() {
        state = ConnectionState.Connecting;
        try {
            // Network and registration problems are thrown into the same catch as socket errors,
            // so every failure ends in Problematic and, while checking, in stopSelf.
            if (!networkAvailable()) {
                throw new IOException("No network.");
            }
            String anId = manager.getSetting("ANID");
            if (anId.isEmpty()) {
                throw new ArrownockException("Device is not registered.", 3101);
            }
            // A blocking HTTPS request on this thread; its exception lands in the catch below.
            ServerEndpoint<String, Integer> endpoint = manager.lookupRegistration(anId);
            SSLSocket s = (SSLSocket) new HostnameSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory())
                    .createSocket(endpoint.host, endpoint.port);
            SSLParameters params = s.getSSLParameters();
            // The HTTPS endpoint identification algorithm makes the handshake check the server
            // certificate against the host name, which a plain SSLSocket does not do by default.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            s.setSSLParameters(params);
            // A 30-second limit for the handshake and the CONNECT reply; a silent server throws
            // SocketTimeoutException into the catch.
            s.setSoTimeout(30000);
            s.startHandshake();
            Writer w = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            w.write("CONNECT " + manager.getSetting("APP_KEY") + " " + anId + "\n");
            w.flush();
            String reply = in.readLine();
            // Anything but the exact line OK is a refusal, including null at the end of the
            // stream.
            if (!"OK".equals(reply)) {
                s.close();
                throw new IOException("Push server refused: " + reply);
            }
            // Reads block without a limit from here, since pushes may be far apart; a dead link
            // then shows only when a write such as keepAlive's PING fails or the stream ends.
            s.setSoTimeout(0);
            // Published under the same monitor that send and close hold, so neither of them sees
            // socket, writer and state half updated.
            synchronized (this) {
                socket = s;
                out = w;
                state = ConnectionState.Connected;
            }
            if (clientInfo != null) {
                send("INFO " + clientInfo);
            }
            // read returns as soon as the reader thread has started, which frees the connection
            // thread for the next command.
            read(s, in);
        } catch (Exception e) {
            Logger.getInstance().error(LOG_TAG, "Push connection failed: " + e.getMessage());
            // Problematic marks a failed attempt; shutdownConnection uses Disconnect instead.
            close(ConnectionState.Problematic);
            // During AN.CHECK_START a failed connect stops the whole service rather than leaving
            // it running without a connection.
            if (checking) {
                stopSelf();
            }
        }
    }

    /** Reads what the server sends until the socket closes; a drop it did not ask for restarts. */
    private void read(final SSLSocket s, final BufferedReader in) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        if (line.startsWith("PUSH ")) {
                            // A limit of 4 keeps the spaces inside the payload: "PUSH 17 1 {"a":
                            // 1}" gives id 17, silent true and payload {"a": 1}.
                            String[] parts = line.split(" ", 4);
                            deliver(parts[3], "1".equals(parts[2]));
                            // Acknowledged once deliver has posted the broadcast, not once the app
                            // has handled it.
                            send("ACK " + parts[1]);
                        }
                    }
                } catch (IOException e) {
                    // closed or timed out
                }
                // Only a drop of the socket that is still current restarts; after close or
                // reconnect has cleared or replaced socket, the old reader just ends.
                if (socket == s) {
                    Log.d(LOG_TAG, "Push connection dropped.");
                    close(ConnectionState.Problematic);
                    // Runs off the connection thread, so restart only queues AN.RESTART.
                    restart(PushService.this);
                }
            }
        }, "anpush-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void deliver(String payload, boolean silent) {
        Calendar now = Calendar.getInstance();
        // setPackage limits delivery to this app's own package.
        final Intent intent = new Intent(ACTION_MESSAGE).setPackage(getPackageName())
                .putExtra(EXTRA_PAYLOAD, payload)
                .putExtra(EXTRA_SILENT, silent || manager.isLocallyMuted(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)));
        // The broadcast is sent from the main thread rather than from the reader thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Shares the monitor with connect's publish and close, so a line is never written while the
     * writer is being replaced; an IOException only returns false and leaves cleanup to the caller
     * or the reader.
     */
    private synchronized boolean send(String line) {
        if (out == null) {
            return false;
        }
        try {
            out.write(line + "\n");
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Can run any number of times: with no socket it only sets the state and clears out.
     */
    private synchronized void close(ConnectionState newState) {
        state = newState;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        socket = null;
        out = null;
    }

    private boolean networkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // An active network that is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }
}
