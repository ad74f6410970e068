/*
 * Runs a failover loop that tries VPN servers one after another, stepping through each server's
 * protocols before moving to the next server. connect() advances a generation counter and prepares
 * copies of the candidate servers. It then either passes them straight to connectServers() or
 * fetches a fresh list first with VpnUtils.fetchServerList and a SelectionCallback.
 * connectServers() filters the usable servers, opens a telemetry flow on the shared
 * VpnConnectionObservability, picks a start position and calls tryNextServer(), which posts a
 * ServerConnectAction for each attempt. The halted flag stops the loop; onConnected, markBlocked,
 * onPermissionDenied, disconnect and list exhaustion set it, while connect and resume clear it.
 */
package app.teltetor;

import android.content.Context;
import android.os.SystemClock;

import app.authflow.AuthInfo;
import app.billing.FlagSupplier;
import app.callbacks.VpnUtils;
import app.index.ServerIndexMap;
import app.network.NetworkInfo;
import app.tasks.TaskQueue;
import app.remote2.NetworkHostResolver;
import app.server.ServerListHelper;
import app.session.SessionInfo;
import app.telemetry.FailureMapper;
import app.proxy.ProxyProfile;
import app.telemetry.FlowContext;
import app.telemetry.GeoInfo;
import app.telemetry.ServerProfile;
import app.telemetry.Telemetry;
import app.telemetry.TrafficRecord;
import app.ui2.HaloCallbacks;
import app.vpn.action.DisconnectAction;
import app.vpn.action.ServerConnectAction;
import app.session.SessionStep;

import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager;
import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public final class ServerSwitcher {

    /**
     * Both connect and disconnect increment this and copy the new value into activeGeneration, so
     * each call gets a distinct id; the counter starts at 1, so the first connect returns 2.
     */
    public final AtomicLong generationCounter = new AtomicLong(1L);
    /**
     * Checked first in tryNextServer; while true, no further connect attempt is posted.
     */
    public volatile boolean halted;
    /**
     * Filtered list built by filterServers; currentIndex and nextIndex are positions in this list,
     * not in the caller's candidate list.
     */
    public List servers;
    /**
     * originalIndices.get(position) turns a position in servers back into the index in the
     * candidate list, which is what VpnManager's connState.serverIndex stores.
     */
    public ServerIndexMap serverIndexMap;
    public int currentIndex;
    /**
     * Position of the next server to try; tryNextServer increments it after each server it picks.
     */
    public int nextIndex;
    public HaloServer currentServer;
    public final org.apache.commons.lang3.stream.a_2 serverAdjuster;
    public final HaloCallbacks host;
    public final FlagSupplier policy;
    public final VpnConnectionObservability tracker;
    public final TaskQueue taskQueue;
    /**
     * Cap on server attempts for one flow; tryNextServer stops once attemptCount reaches it.
     */
    public int serverCount;
    public int attemptCount;
    public long activeGeneration;
    public long latency;
    public String pendingError;
    /**
     * Set when the list runs out or VPN permission is denied; the next connectServers reads it to
     * label its flow "retry", then clears it.
     */
    public boolean retrying;
    /**
     * True while connect waits on a server-list fetch; connectServers clears it.
     */
    public boolean starting;


    /**
     * The switcher starts with an empty list and no current server; -1 in currentIndex and latency
     * means none yet.
     */
    public ServerSwitcher(HaloCallbacks host) {
        VpnConnectionObservability telemetry = Telemetry.TELEMETRY;
        org.apache.commons.lang3.stream.a_2 adjuster = new org.apache.commons.lang3.stream.a_2(1);
        FlagSupplier flagSupplier = new FlagSupplier(2);

        this.activeGeneration = 0L;
        this.halted = false;
        this.servers = Collections.EMPTY_LIST;
        // An index map over the empty list lets later code find an object here even before the
        // first filterServers call.
        this.serverIndexMap = new ServerIndexMap(this.servers);
        this.currentIndex = -1;
        this.nextIndex = 0;
        this.attemptCount = 0;
        this.serverCount = 0;
        this.currentServer = null;
        this.latency = -1L;
        this.pendingError = null;
        this.retrying = false;
        this.host = host;
        this.tracker = telemetry;
        this.serverAdjuster = adjuster;
        this.policy = flagSupplier;
        this.taskQueue = new TaskQueue(2);
    }

    /**
     * Null entries are kept in their slots, so the copy's indices match the source's; a null
     * source gives an empty list.
     */
    public static ArrayList copyServers(List source) {
        ArrayList copies = new ArrayList();
        if (source != null) {
            java.util.Iterator iterator = source.iterator();

            while (iterator.hasNext()) {
                HaloServer server = (HaloServer) iterator.next();
                HaloServer copy;
                if (server == null) {
                    copy = null;
                } else {
                    copy = server.copy();
                }

                copies.add(copy);
            }
        }

        return copies;
    }

    public static boolean isServiceStartFailure(String reason) {
        if (reason == null) {
            return false;
        } else {
            // Locale.US keeps the lowercasing independent of the device language, so the substring
            // checks behave the same everywhere. For example, "Foreground_Service_Start_Failed"
            // returns true while the app is in the background and false while it is in the
            // foreground, and a null reason returns false.
            reason = reason.toLowerCase(Locale.US);
            // Background service failures always count, while the foreground ones count only while
            // the app is not in the foreground (CountryRules.appForeground).
            if (!reason.contains("background_dead_service") && !reason.contains("keepalive_start_service_failed_background")) {
                if (CountryRules.getInstance().appForeground.get()) {
                    return false;
                }

                if (!reason.contains("foreground_service_start_exception") && !reason.contains("foreground_service_start_failed") && !reason.contains("foreground_start_failed")) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * When both servers have a non-empty nodeUid, only the uids decide, so differing uids give
     * false even if the IPs match. Otherwise the servers match when both IP and domain are equal,
     * and two null values count as equal. A null argument gives false.
     */
    public static boolean isSameServer(HaloServer first, HaloServer second) {
        if (first != null && second != null) {
            if (first.nodeUid != null && !first.nodeUid.isEmpty() && second.nodeUid != null && !second.nodeUid.isEmpty()) {
                return first.nodeUid.equals(second.nodeUid);
            } else if (Objects.equals(first.serverIp, second.serverIp) && Objects.equals(first.serverDomain, second.serverDomain)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds one log line and shows the protocol index one-based: index 0 with a three-entry queue
     * prints "index=1/3". A null queue prints as "[]" with size 0.
     */
    public static String describeServer(HaloServer server) {
        if (server == null) {
            return "null";
        } else {
            String protocol = server.getCurrentProtocol();
            String queue;
            if (server.supportedProtocolQueue != null) {
                queue = server.supportedProtocolQueue.toString();
            } else {
                queue = "[]";
            }

            int queueSize;
            if (server.supportedProtocolQueue != null) {
                queueSize = server.supportedProtocolQueue.size();
            } else {
                queueSize = 0;
            }

            StringBuilder builder = new StringBuilder();
            builder.append(server.serverIp);
            builder.append(" domain=");
            builder.append(server.serverDomain);
            builder.append(" protocol=");
            builder.append(protocol);
            builder.append(" index=");
            builder.append(server.currentProtocolIndex + 1);
            builder.append("/");
            builder.append(queueSize);
            builder.append(" queue=");
            builder.append(queue);
            return builder.toString();
        }
    }

    /**
     * Starts a new attempt flow. It saves the candidates into VpnManager, filters them, opens
     * telemetry, chooses where to start and hands off to tryNextServer.
     */
    public void connectServers(long generation, ArrayList candidates, boolean userInitiated) {
        this.starting = false;
        HaloCallbacks callbacks = this.host;
        ArrayList copies = copyServers(candidates);
        callbacks.getClass();
        VpnManager manager = VpnManager.getInstance();
        synchronized (manager) {
            // A second copyServers pass gives VpnManager a list separate from the one filtered
            // below; a later automatic connect reads this list back as its saved servers.
            manager.extraServers = copyServers(copies);
        }
        this.filterServers(candidates);
        String trigger;
        // retrying takes precedence over userInitiated, so a user tap right after a failure is
        // still labelled "retry".
        if (this.retrying) {
            trigger = "retry";
        } else if (userInitiated) {
            trigger = "user";
        } else {
            trigger = "auto_reconnect";
        }

        // Cleared here so that only the first flow after a failure carries the retry label.
        this.retrying = false;
        VpnConnectionObservability observability = this.tracker;
        List activeServers = this.servers;
        // All flow and session state is changed under this object's lock, which markBlocked,
        // cancelByUser, onPermissionDenied and onConnected also take.
        synchronized (observability) {
            List profiles;
            if (activeServers != null && !activeServers.isEmpty()) {
                ArrayList profileList = new ArrayList(activeServers.size());
                Iterator iterator = activeServers.iterator();

                while (iterator.hasNext()) {
                    HaloServer server = (HaloServer) iterator.next();
                    if (server != null) {
                        profileList.add(ServerProfile.fromServer(server, (String) null, (ProxyProfile) null));
                    }
                }

                profiles = Collections.unmodifiableList(profileList);
            } else {
                profiles = Collections.EMPTY_LIST;
            }

            FlowContext previousFlow = observability.activeFlow;
            // An earlier flow that never connected is closed as aborted, and an open session is
            // ended, before the new flow replaces them.
            if (previousFlow != null && !previousFlow.connected) {
                observability.terminateFlow("aborted", new AuthInfo("teardown", "superseded_by_new_intent", "user_intent", 1));
            }

            SessionStep session = observability.activeSession;
            if (session != null && !session.ended) {
                observability.endSession("superseded_by_new_intent");
            }

            GeoInfo geoInfo = observability.probeNetwork();
            try {
                VpnConnectionObservability telemetry = Telemetry.TELEMETRY;
            } catch (Throwable ignored) {
                // failures here do not stop the flow
            }

            // The rate is clamped into 0..100; the constant used here leaves it at 5.
            int sampleRate = Math.max(0, Math.min(100, 5));
            observability.clock.getClass();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long startedRealtime = observability.startedRealtime;
            // A start time of -1 (the reset value set below) or one ahead of the clock falls back
            // to now, giving a wait of 0. A start at 1000 ms with the clock at 1600 ms gives 600.
            if (startedRealtime < 0L || startedRealtime > elapsedRealtime) {
                startedRealtime = elapsedRealtime;
            }

            long waited = Math.max(0L, elapsedRealtime - startedRealtime);
            // Reset so that the next flow does not measure its wait from this flow's start.
            observability.startedRealtime = -1L;
            String flowId = observability.newFlowId();
            boolean sampled = VpnConnectionObservability.shouldSample(sampleRate, flowId);
            // Any trigger other than retry, auto_reconnect or system is recorded as "user"; the
            // three triggers chosen above pass through unchanged.
            String reason = !"retry".equals(trigger) && !"auto_reconnect".equals(trigger) && !"system".equals(trigger) ? "user" : trigger;
            observability.clock.getClass();
            long startedMillis = System.currentTimeMillis();
            FlowContext flow = observability.activeFlow = new FlowContext(flowId, reason, geoInfo, profiles, startedRealtime, startedMillis, waited, sampled, sampleRate);

            if (observability.appContext != null) {
                int connectStep = VpnManager.getInstance().connectStep;
                // A server with a positive openFixCache makes the source "fixed" whatever the
                // connect step is; an empty or null list makes it "none".
                String source = "fixed";
                if (activeServers != null && !activeServers.isEmpty()) {
                    boolean hasFixCache = false;
                    Iterator iterator = activeServers.iterator();

                    while (iterator.hasNext()) {
                        HaloServer server = (HaloServer) iterator.next();
                        if (server != null && server.openFixCache > 0) {
                            hasFixCache = true;
                            break;
                        }
                    }

                    // without a fixed-cache server the source follows the connect step
                    if (!hasFixCache) {
                        if (connectStep == 1) {
                            source = "api";
                        } else if (connectStep == 4) {
                            source = "cache";
                        } else if (connectStep == 3) {
                            source = "fixed";
                        } else {
                            source = "unknown";
                        }
                    }
                } else {
                    source = "none";
                }

                flow.nodeListSource = source;
                FlowContext durationFlow = observability.activeFlow;
                observability.clock.getClass();
                long nowMillis = System.currentTimeMillis();
                long lastTimestamp = TimeUtils.getLastSyncTime();
                // This is whole seconds since the server list was last synced, or -1 when it never
                // was; now 125000 ms and last 5000 ms give 120.
                durationFlow.nodeListAgeSeconds = lastTimestamp <= 0L ? -1L : Math.max(0L, nowMillis - lastTimestamp) / 1000L;
                FlowContext labelFlow = observability.activeFlow;
                Context context = observability.appContext;
                NetworkHostResolver resolver = NetworkHostResolver.instance;
                boolean networkReady = NetworkHostResolver.isNetworkReady();
                boolean vpnActive = NetworkHostResolver.isVpnActive(context);
                labelFlow.clientAsn = resolver.getCachedResult(NetworkHostResolver.getActiveNetworkId(context), networkReady, vpnActive);
            }

            // The plan is emitted for every flow, but the candidate list only for sampled flows;
            // the flow is persisted after both.
            observability.emitPlan(observability.activeFlow);
            if (sampled) {
                observability.emitCandidates(observability.activeFlow);
            }

            observability.persistFlow();
        }

        this.servers.size();
        // A user-initiated flow starts at the top of the list. An automatic one starts at the
        // host's selected server, mapped from candidate index to filtered position.
        if (userInitiated) {
            this.nextIndex = 0;
        } else {
            this.host.getClass();
            int selectedIndex = HaloCallbacks.getSelectedServerIndex();
            this.nextIndex = 0;
            if (selectedIndex >= 0) {
                this.host.getClass();
                // getAndSet reads and clears the started flag in one step. When the flag was set,
                // the selected index is shifted down by one: selected 3 with started set looks up
                // positionOf(2).
                int startedOffset = VpnManager.getInstance().started.getAndSet(false) ? 1 : 0;
                this.nextIndex = this.serverIndexMap.positionOf(selectedIndex - startedOffset);
            }
            // A negative position from the lookup falls back to the first server.
            if (this.nextIndex < 0) {
                this.nextIndex = 0;
            }

            // An automatic flow with nothing usable halts and marks retrying without any attempt;
            // a user-initiated flow leaves that check to tryNextServer.
            if (this.servers.isEmpty() || this.nextIndex >= this.servers.size()) {
                this.halted = true;
                this.retrying = true;
                this.tracker.exhaustRetryQueue();
                this.host.onConnectRequested();
                return;
            }
        }

        // Counters are reset so that the attempt cap equals the size of the filtered list.
        this.attemptCount = 0;
        this.serverCount = this.servers.size();
        this.currentServer = null;
        this.latency = -1L;
        this.pendingError = null;
        this.currentIndex = -1;
        this.tryNextServer("startFlow");
    }

    /**
     * Moving the generation on makes activeGeneration differ from every value an earlier connect
     * returned. halted is set before cancelByUser, and then the host gets state 4 with the current
     * server.
     */
    public synchronized void disconnect(String reason) {
        ServerListHelper.nextId.incrementAndGet();
        this.generationCounter.incrementAndGet();
        this.activeGeneration = this.generationCounter.get();
        this.halted = true;
        this.cancelByUser(reason);
        ((MainActivity) this.host.target).actionBus.postAction(new DisconnectAction());
        this.host.onStateChanged(4, this.currentServer);
    }

    /**
     * Stops the loop without marking a retry. An unconnected flow is terminated with the failure
     * it already recorded, if any, and otherwise with the failure mapped from reason.
     */
    public void markBlocked(String reason) {
        describeServer(this.currentServer);
        this.halted = true;
        this.retrying = false;
        VpnConnectionObservability observability = this.tracker;
        synchronized (observability) {
            FlowContext flow = observability.activeFlow;
            if (flow != null && !flow.connected) {
                AuthInfo failure;
                if (flow.lastFailure != null) {
                    failure = flow.lastFailure;
                } else {
                    failure = FailureMapper.map(reason);
                }

                observability.terminateFlow("blocked", failure);
            }
        }

        this.host.onDisconnected(reason);
    }

    /**
     * reason must not be null because it is lowercased. A reason containing "switch", "replace" or
     * "new connection" is treated as a superseding connect: the flow is left to onSupersede
     * instead of being cancelled. For example, "User switched server" lowercases to text
     * containing "switch".
     */
    public void cancelByUser(String reason) {
        this.retrying = false;
        reason = reason.toLowerCase(Locale.US);
        if (!reason.contains("switch") && !reason.contains("replace") && !reason.contains("new connection")) {
            VpnConnectionObservability observability = this.tracker;
            synchronized (observability) {
                FlowContext flow = observability.activeFlow;
                if (flow != null && !flow.connected) {
                    observability.terminateFlow("cancelled", new AuthInfo("teardown", "user_cancelled", "user_intent", 1));
                }

                // The session is ended on this path whether or not a flow was active.
                observability.endSession("user_disconnect");
            }
        } else {
            this.tracker.onSupersede();
        }

    }

    /**
     * Halts the loop but sets retrying, so the next connectServers labels its flow "retry".
     */
    public synchronized void onPermissionDenied() {
        this.halted = true;
        this.retrying = true;
        VpnConnectionObservability observability = this.tracker;
        synchronized (observability) {
            FlowContext flow = observability.activeFlow;
            if (flow != null && !flow.connected) {
                observability.terminateFlow("exhausted", new AuthInfo("permission", "permission_denied", "vpn_permission", 1));
            }

        }
    }

    /**
     * A success ends the loop. The telemetry attempt is reported as connected only when the last
     * attempt recorded "success" and a connection id.
     */
    public void onConnected(HaloServer server, String message) {
        this.halted = true;
        this.retrying = false;
        VpnConnectionObservability observability = this.tracker;
        synchronized (observability) {
            FlowContext flow = observability.activeFlow;
            if (flow != null && !flow.connected) {
                TrafficRecord record = flow.lastAttempt;
                if (record != null && "success".equals(record.result) && record.connectionId != null) {
                    observability.onAttemptConnected(record, record.connectionId);
                }
            }
        }

        // Records the candidate-list index of the connected server and resets the retry count;
        // this is skipped when no server was picked from the list.
        if (this.currentIndex >= 0) {
            int originalIndex = (Integer) this.serverIndexMap.originalIndices.get(this.currentIndex);
            this.host.getClass();
            VpnManager.getInstance().connState.serverIndex = originalIndex;
            VpnManager.getInstance().connState.retryCount = 0;
        }

        HaloCallbacks callbacks = this.host;
        if (server == null) {
            server = this.currentServer;
        }

        callbacks.onStateChanged(6, server);
    }

    /**
     * Only clears halted; the indexes and counters are kept, so a following tryNextServer
     * continues from where the list stopped.
     */
    public synchronized void resume() {
        ServerListHelper.nextId.incrementAndGet();
        this.halted = false;
    }

    /**
     * Returns the new generation. An automatic call (neither userInitiated nor forceRefresh)
     * reuses the last connected server and VpnManager.extraServers when present, and those saved
     * servers replace serverList.
     */
    public long connect(boolean userInitiated, boolean forceRefresh, List serverList) {
        ServerListHelper.nextId.incrementAndGet();
        long generation = this.generationCounter.incrementAndGet();
        this.activeGeneration = generation;
        this.halted = false;
        ArrayList prepared = new ArrayList();
        HaloServer lastServer = null;
        if (!userInitiated && !forceRefresh) {
            this.host.getClass();
            lastServer = VpnManager.getInstance().connState.server;
        }

        List savedServers = null;
        if (!userInitiated && !forceRefresh) {
            this.host.getClass();
            VpnManager manager = VpnManager.getInstance();
            synchronized (manager) {
                ArrayList extraServers = manager.extraServers;
                if (extraServers != null) {
                    savedServers = copyServers(extraServers);
                }
            }
        }

        if (savedServers != null) {
            serverList = savedServers;
        }

        if (serverList != null) {
            for (int index = 0; index < serverList.size(); ++index) {
                HaloServer server = (HaloServer) serverList.get(index);
                if (server == null) {
                    prepared.add((Object) null);
                } else {
                    HaloServer copy = server.copy();
                    boolean locked = false;
                    if (server.isVipServer()) {
                        this.policy.getClass();
                        // A VIP server without a valid grant cache stays in the list as a copy
                        // with an empty protocol queue, so filterServers drops it later while
                        // later indices keep their slots.
                        if (!VpnAccessGrantManager.INSTANCE.hasValidGrantCache()) {
                            copy.supportedProtocolQueue = Collections.EMPTY_LIST;
                            locked = true;
                        }
                    }

                    if (!locked) {
                        // keep the protocol progress of the last used server
                        if (isSameServer(copy, lastServer)) {
                            if (lastServer.supportedProtocolQueue == null) {
                                copy.supportedProtocolQueue = null;
                            } else {
                                // The queue goes into a new ArrayList, so advancing protocols on
                                // the copy does not change the list held by lastServer.
                                copy.supportedProtocolQueue = new ArrayList(lastServer.supportedProtocolQueue);
                            }

                            copy.currentProtocolIndex = lastServer.currentProtocolIndex;
                        }

                        // Saved servers skip serverAdjuster; only copies of a list passed in or
                        // fetched go through it.
                        if (savedServers == null) {
                            this.serverAdjuster.accept(copy, userInitiated);
                        }
                    }

                    prepared.add(copy);
                }
            }
        }

        this.currentServer = null;
        this.latency = -1L;
        this.pendingError = null;
        this.currentIndex = -1;
        // An automatic call goes straight to connectServers. Otherwise starting is set, the old
        // flow is superseded, and a fresh list is fetched with a callback that carries this
        // generation and the prepared copies.
        if (!userInitiated && !forceRefresh) {
            this.connectServers(generation, prepared, userInitiated);
        } else {
            this.host.getClass();
            VpnManager.getInstance().getClass();
            this.starting = true;
            this.tracker.onSupersede();
            TaskQueue queue = this.taskQueue;
            SelectionCallback callback = new SelectionCallback(this, generation, prepared, userInitiated);
            queue.getClass();
            SessionInfo session = NetworkInfo.refreshSession();
            VpnUtils.fetchServerList(prepared, session, callback);
        }

        return generation;
    }

    /**
     * Each call makes at most one attempt. It tries the current server's next protocol first, then
     * the next server in the list; when neither is possible it halts and exhausts the retry queue.
     */
    public void tryNextServer(String reason) {
        if (this.halted) {
            return;
        }

        int count;
        if (servers == null) {
            count = 0;
        } else {
            count = servers.size();
        }

        describeServer(this.currentServer);
        if (servers != null && !servers.isEmpty()) {
            HaloServer current = this.currentServer;
            // A further protocol on the same server is tried without counting it against
            // attemptCount.
            if (current != null && current.nextProtocol()) {
                describeServer(this.currentServer);
                int index = this.currentIndex;
                if (index < 0) {
                    // With no current position, the position just before nextIndex is used,
                    // wrapping around: four servers with nextIndex 0 give 3, and with nextIndex 2
                    // give 1.
                    index = (servers.size() + this.nextIndex - 1) % servers.size();
                }

                int position = index >= 0 ? index : 0;
                int originalIndex = (Integer) serverIndexMap.originalIndices.get(position);
                host.getClass();
                VpnManager.getInstance().setServer(this.currentServer);
                VpnManager.getInstance().connState.serverIndex = originalIndex;
                HaloServer server = this.currentServer;
                int protocolIndex = server.currentProtocolIndex;
                List<String> protocolQueue = server.supportedProtocolQueue;
                if (protocolQueue != null) {
                    protocolQueue.size();
                }
                host.onStateChanged(5, server);
                ((MainActivity) host.target).actionBus.postAction(new ServerConnectAction(this.currentServer, "nextProtocol"));
                // The posted connect writes its session start here (DispatchHolder) once it runs.
                this.latency = -1L;
                return;
            }

            // Three checks end the list. The attempt cap is reached, the current server is the
            // last position, or nextIndex has moved past the end.
            if (attemptCount >= serverCount) {
                host.onConnectRequested();
                this.halted = true;
                this.retrying = true;
                this.tracker.exhaustRetryQueue();
                return;
            }

            if (this.currentServer != null && count > 0 && currentIndex == count - 1) {
                host.onConnectRequested();
                this.halted = true;
                this.retrying = true;
                this.tracker.exhaustRetryQueue();
                return;
            }

            if (nextIndex >= count) {
                host.onConnectRequested();
                this.halted = true;
                this.retrying = true;
                this.tracker.exhaustRetryQueue();
                return;
            }

            // The modulo and sign fix only matter for out-of-range values; when nextIndex is in
            // 0..count-1, position equals nextIndex.
            int position = nextIndex % count;
            if (position < 0) {
                position += count;
            }

            if (position >= count) {
                host.onConnectRequested();
                this.halted = true;
                this.retrying = true;
                this.tracker.exhaustRetryQueue();
                return;
            }

            currentServer = (HaloServer) servers.get(position);
            // The protocol index is reset only after the first attempt, so the first server keeps
            // any protocol progress carried over in connect.
            if (currentServer != null && attemptCount > 0) {
                currentServer.resetProtocolIndex();
            }

            this.currentIndex = position;
            int originalIndex = (Integer) serverIndexMap.originalIndices.get(position);
            host.getClass();
            VpnManager.getInstance().setServer(this.currentServer);
            VpnManager.getInstance().connState.serverIndex = originalIndex;
            // The attempt is counted before the connect is posted, and nextIndex moves on so that
            // the next fallback picks the following server.
            attemptCount++;
            describeServer(this.currentServer);
            host.onStateChanged(5, this.currentServer);
            ((MainActivity) host.target).actionBus.postAction(new ServerConnectAction(this.currentServer, reason));
            // The posted connect writes its session start here (DispatchHolder) once it runs.
            this.latency = -1L;
            ++this.nextIndex;
            return;
        }

        // A null or empty list ends the flow the same way as exhaustion.
        host.onConnectRequested();
        this.halted = true;
        this.retrying = true;
        this.tracker.exhaustRetryQueue();
    }

    /**
     * Keeps non-null servers that have a non-empty protocol queue, dropping VIP servers without a
     * valid grant cache, and records each kept server's candidate index. For example, candidates
     * [A, null, B with empty queue, C] give servers [A, C] and originalIndices [0, 3].
     */
    public void filterServers(ArrayList candidates) {
        // servers is replaced with a new list rather than cleared, so a reference taken earlier,
        // like activeServers in connectServers, keeps the previous contents.
        this.servers = new ArrayList();
        ArrayList originalIndices = new ArrayList();

        for (int index = 0; index < candidates.size(); ++index) {
            HaloServer server = (HaloServer) candidates.get(index);
            if (server != null && server.supportedProtocolQueue != null && !server.supportedProtocolQueue.isEmpty()) {
                boolean locked = false;
                if (server.isVipServer()) {
                    this.policy.getClass();
                    if (!VpnAccessGrantManager.INSTANCE.hasValidGrantCache()) {
                        locked = true;
                    }
                }

                if (locked) {
                    continue;
                }

                this.servers.add(server);
                originalIndices.add(index);
            }
        }

        this.serverIndexMap = new ServerIndexMap(originalIndices);
    }
}
