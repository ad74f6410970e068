/*
 * Runs the strongSwan connection as an Android VpnService: start commands put a server into the
 * shared ConnectionSlot, a single daemon thread takes each new request and swaps in a fresh
 * CharonDaemon and BuilderAdapter, and charon's callbacks build the tunnel and report state. The
 * slot's monitor guards pending, closed and droppedRequest, while the service's own monitor guards
 * daemon, adapter, current server and generation; initiate nests them as this, then slot. Every
 * state report and foreground change is posted to the main looper with the generation it belongs
 * to, so work for a superseded connection is ignored once the slot has moved on. onDestroy closes
 * the slot, which ends the connection thread.
 */
package org.strongswan.android.logic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.ui.model.HaloServer;

import java.io.IOException;
import java.net.UnknownHostException;

import app.dispatch5.TaskDispatcher;

import org.strongswan.android.logic.VpnStateService.BackendType;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;
import org.strongswan.android.utils.Utils;

import profile.VpnProfileData;

/**
 * The VPN service of the strongSwan backend. A start command (VpnStateService.t: extra
 * action_default_vpn_server) queues the server in the ConnectionSlot; the connection thread (c)
 * hands its profile to charon (CharonDaemon), which configures the interface through the
 * BuilderAdapter and reports its state (updateStatus) back to VpnStateService. DISCONNECT_ACTION
 * ends the connection. The foreground notification (id 1999) follows through ForegroundUpdater.
 */
public class CharonVpnService extends VpnService implements CharonDaemon.Host {
    /**
     * A start command with this action ends the connection and stops that start instead of
     * connecting.
     */
    public static final String DISCONNECT_ACTION = "org.strongswan.android.CharonVpnService.DISCONNECT";

    /** True from a start command until the service is destroyed. */
    public static volatile boolean running;

    /**
     * Shared with the connection thread, which waits on its monitor for a request not yet started.
     */
    private final ConnectionSlot connectionSlot = new ConnectionSlot();
    /**
     * Main-looper handler: state reports and foreground changes run on the main thread in post
     * order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set first in onDestroy and read without a lock by posted reports and delayed start retries,
     * hence volatile.
     */
    private volatile boolean shuttingDown;
    private boolean foregroundStarted;
    private Notification notification;
    private Thread connectionThread;
    private BuilderAdapter builderAdapter;
    private CharonDaemon daemon;
    private HaloServer currentServer;
    /**
     * Generation of the request charon now runs; -1 before any, and kept after disconnect so the
     * stop notice carries it.
     */
    private long currentGeneration = -1L;
    /** The request pending when the connection was last ended; guarded by connectionSlot. */
    private ConnectRequest droppedRequest;
    /**
     * Bound in onCreate; null until connected and after the binding drops, so each use reads it
     * once into a local.
     */
    private VpnStateService stateService;

    private final ServiceConnection stateConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            stateService = ((VpnStateService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            stateService = null;
        }
    };

    public static boolean isShuttingDown(CharonVpnService service) {
        return service.shuttingDown;
    }

    public static ConnectionSlot getConnectionSlot(CharonVpnService service) {
        return service.connectionSlot;
    }

    /**
     * Only a start sets the process-wide flag; onDestroy clears it.
     */
    public static void setForegroundStarted(CharonVpnService service, boolean started) {
        service.foregroundStarted = started;
        if (started) {
            VpnStateService.foregroundActive.set(true);
        }
    }

    public static Notification getNotification(CharonVpnService service) {
        return service.notification;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, VpnStateService.class), stateConnection, Context.BIND_AUTO_CREATE);
        // A daemon thread, so it never keeps the process alive; it runs the request loop in c.
        connectionThread = new Thread(new TaskDispatcher(this, 11), "CharonConnection");
        connectionThread.setDaemon(true);
        connectionThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set even for a disconnect command.
        running = true;
        if (intent != null && DISCONNECT_ACTION.equals(intent.getAction())) {
            disconnect();
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A missing extra, or one that is not a HaloServer, yields null and this start stops
        // without connecting.
        HaloServer server = intent != null && intent.getSerializableExtra("action_default_vpn_server") instanceof HaloServer
                ? (HaloServer) intent.getSerializableExtra("action_default_vpn_server") : null;
        if (server == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Built before the request is queued so the posted ForegroundUpdater finds it.
        notification = buildNotification(server.getShowName());
        long generation;
        // The generation is read under the slot lock so it matches the request just queued; a
        // later connect moves it on.
        synchronized (connectionSlot) {
            connectionSlot.connect(server, -1L, false);
            generation = connectionSlot.generation;
        }
        handler.post(new ForegroundUpdater(this, generation, 0));
        return START_NOT_STICKY;
    }

    /** Retries a start command (DelayedStartTask) unless the service shuts down or the deadline passed. */
    public static void b(CharonVpnService service, int startId, SwanApplication application, long deadline, Intent intent, int flags) {
        if (service.shuttingDown) {
            return;
        }
        // Once the elapsed-realtime deadline is reached, this start is given up instead of
        // retried.
        if (SystemClock.elapsedRealtime() >= deadline) {
            service.stopSelf(startId);
            return;
        }
        service.onStartCommand(intent, flags, startId);
    }

    /**
     * The connection thread: waits for the next request in the slot and initiates it, until the
     * slot is closed.
     */
    public static void c(CharonVpnService service) {
        ConnectionSlot slot = service.connectionSlot;
        while (true) {
            ConnectRequest request;
            synchronized (slot) {
                // Loops over spurious wakeups; a request already marked started, taken here or
                // dropped by disconnect, is not taken again, so each request is initiated at most
                // once.
                while (!slot.closed && (slot.pending == null || slot.pending.started)) {
                    try {
                        slot.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread like a closed slot.
                        return;
                    }
                }
                if (slot.closed) {
                    return;
                }
                request = slot.pending;
                request.started = true;
            }
            // Runs outside the slot lock so new connect requests are not blocked while charon
            // starts.
            service.initiate(request);
        }
    }

    /** Ends the current connection and hands its profile to a new charon. */
    private void initiate(ConnectRequest request) {
        // The profile is built before any lock is taken.
        VpnProfileData profile = VpnProfileData.fromServer(request.server);
        VpnConfigurator.applyAppSelection(profile);
        synchronized (this) {
            synchronized (connectionSlot) {
                // Catches a request that disconnect dropped after this thread had already taken
                // it; the comparison is by identity.
                if (connectionSlot.closed || droppedRequest == request) {
                    return;
                }
            }
            // The old charon and interface end first, so at most one of each exists at a time.
            terminate();
            currentServer = request.server;
            currentGeneration = request.generation;
            // The adapter exists before charon starts, so its configuration callbacks find it.
            builderAdapter = new BuilderAdapter(this, profile);
            daemon = new CharonDaemon(profile, this);
            daemon.initiate();
        }
    }

    /** Stops charon and closes the interface; the service leaves the foreground. */
    private void disconnect() {
        long generation;
        synchronized (connectionSlot) {
            // A request the connection thread has not initiated yet is dropped.
            if (connectionSlot.pending != null) {
                // Keeps c from taking it; if c already took it, droppedRequest stops initiate
                // instead.
                connectionSlot.pending.started = true;
            }
            droppedRequest = connectionSlot.pending;
        }
        synchronized (this) {
            terminate();
            currentServer = null;
            // ForegroundUpdater acts with this generation, so a connect queued since then is not
            // undone.
            generation = currentGeneration;
        }
        handler.post(new ForegroundUpdater(this, generation, 1));
    }

    private synchronized void terminate() {
        // The field is cleared first, so a repeated call finds nothing to terminate.
        CharonDaemon current = daemon;
        daemon = null;
        if (current != null) {
            current.terminate();
        }
        if (builderAdapter != null) {
            builderAdapter.close();
            builderAdapter = null;
        }
    }

    @Override
    public synchronized boolean addAddress(String address, int prefixLength) {
        // After terminate there is no adapter, so late calls from charon report failure.
        return builderAdapter != null && builderAdapter.addAddress(address, prefixLength);
    }

    @Override
    public synchronized boolean addRoute(String address, int prefixLength) {
        return builderAdapter != null && builderAdapter.addRoute(address, prefixLength);
    }

    @Override
    public synchronized boolean addDnsServer(String address) {
        return builderAdapter != null && builderAdapter.addDnsServer(address);
    }

    @Override
    public synchronized int establish() {
        // -1 tells charon no interface was made.
        return builderAdapter != null ? builderAdapter.establish() : -1;
    }

    /** A state reported by charon, applied on the main looper while its connection is current. */
    @Override
    public void updateStatus(int status) {
        // Server and generation are taken at report time, so the posted task judges the connection
        // that reported.
        HaloServer server;
        long generation;
        synchronized (this) {
            server = currentServer;
            generation = currentGeneration;
        }
        handler.post(() -> {
            VpnStateService service = stateService;
            // A report is dropped once a newer request has replaced its connection or the service
            // is shutting down.
            if (service == null || shuttingDown || !connectionSlot.isCurrent(generation)) {
                return;
            }
            switch (status) {
                case CharonDaemon.STATE_CHILD_SA_UP:
                    service.updateState(BackendType.STRONGSWAN, State.CONNECTED, ErrorState.NO_ERROR, server, null);
                    break;
                case CharonDaemon.STATE_CHILD_SA_DOWN:
                    // A down only disables a strongSwan connection that was connected; a down in
                    // any other state changes nothing.
                    if (service.backendType == BackendType.STRONGSWAN && service.currentState == State.CONNECTED) {
                        service.updateState(BackendType.STRONGSWAN, State.DISABLED, ErrorState.NO_ERROR, server, null);
                    }
                    break;
                // Lookup and unreachable errors share one reason, authentication and certificate
                // errors another, and any other status is a generic error.
                case CharonDaemon.STATE_LOOKUP_ERROR:
                case CharonDaemon.STATE_UNREACHABLE_ERROR:
                    service.failConnection(32, server, "ike_unreachable");
                    break;
                case CharonDaemon.STATE_AUTH_ERROR:
                case CharonDaemon.STATE_PEER_AUTH_ERROR:
                case CharonDaemon.STATE_CERTIFICATE_UNAVAILABLE:
                    service.failConnection(32, server, "ike_auth_failed");
                    break;
                default:
                    service.failConnection(32, server, "ike_generic_error");
                    break;
            }
        });
    }

    private Notification buildNotification(String serverName) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("RAY_CH_ID_FOREGROUND", "Background Service", NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Without a launch intent the notification has no tap action.
        PendingIntent action = launch != null
                ? PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : null;
        return new NotificationCompat.Builder(this, "RAY_CH_ID_FOREGROUND")
                .setSmallIcon(getApplicationInfo().icon)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentTitle(serverName)
                .setOngoing(true)
                .setContentIntent(action)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onRevoke() {
        // When the system revokes the VPN, a bound state service stops the backend; otherwise the
        // connection is ended here.
        VpnStateService service = stateService;
        if (service != null) {
            service.stopBackend(false);
        } else {
            disconnect();
        }
    }

    @Override
    public void onDestroy() {
        // Set before anything else so posted reports and start retries already see the shutdown.
        shuttingDown = true;
        synchronized (connectionSlot) {
            connectionSlot.closed = true;
            // Wakes the connection thread so it sees closed and returns.
            connectionSlot.notifyAll();
        }
        terminate();
        if (foregroundStarted) {
            foregroundStarted = false;
            stopForeground(true);
        }
        VpnStateService.foregroundActive.set(false);
        running = false;
        // Unbinding throws IllegalArgumentException when the binding is not registered; that is
        // only logged.
        try {
            unbindService(stateConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Builds the VPN interface from what charon configures (VpnConfigurator) and, once it is
     * established, drops the packets read from it (TunReader): no IKE stack forwards them here.
     */
    public static final class BuilderAdapter {
        private final CharonVpnService service;
        private final VpnProfileData profile;
        private final VpnConfigurator configurator;
        /**
         * Owns the packet-reading thread of the established interface.
         */
        private final TunReader reader = new TunReader(this);
        private ParcelFileDescriptor established;

        public BuilderAdapter(CharonVpnService service, VpnProfileData profile) {
            this.service = service;
            this.profile = profile;
            this.configurator = new VpnConfigurator(service, profile);
        }

        public static VpnConfigurator getConfigurator(BuilderAdapter adapter) {
            return adapter.configurator;
        }

        /**
         * Always accepted: the configurator keeps addresses and routes until establish applies
         * them.
         */
        public synchronized boolean addAddress(String address, int prefixLength) {
            configurator.addAddress(prefixLength, address);
            return true;
        }

        public synchronized boolean addRoute(String address, int prefixLength) {
            configurator.addRoute(prefixLength, address);
            return true;
        }

        public synchronized boolean addDnsServer(String address) {
            try {
                // An address that does not parse is reported to charon as failure.
                configurator.dnsServers.add(Utils.parseInetAddress(address));
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /** Establishes the interface; its descriptor, or -1 when the system refused it. */
        public synchronized int establish() {
            // An inner Builder of this service, as VpnService requires.
            VpnService.Builder builder = service.new Builder();
            builder.setSession(profile.name != null ? profile.name : "strongSwan");
            ParcelFileDescriptor fd;
            try {
                configurator.configure(builder);
                fd = builder.establish();
            } catch (RuntimeException e) {
                e.printStackTrace();
                return -1;
            }
            if (fd == null) {
                return -1;
            }
            // The previous interface and reader close only after the new one is up, so a failed
            // establish leaves them running.
            close();
            established = fd;
            reader.tunDescriptor = fd;
            reader.readerThread = new Thread(reader, "TunReader");
            reader.readerThread.setDaemon(true);
            reader.readerThread.start();
            // Only the number goes to charon; the adapter keeps the descriptor and closes it in
            // close.
            return fd.getFd();
        }

        public synchronized void close() {
            if (reader.readerThread != null) {
                // The reader is interrupted before its descriptor is closed.
                reader.readerThread.interrupt();
                reader.readerThread = null;
            }
            if (established != null) {
                try {
                    established.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                established = null;
            }
        }
    }
}
