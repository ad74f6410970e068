/*
 * Drives a VPN connection attempt across a list of servers, trying each supported protocol of a
 * server before moving on to the next server. startFlow copies the list, picks a start index and
 * calls tryNextServer, which asks the FlowListener to start a connection and records the
 * connection id it returns. onEvent then receives the outcome: failures lead to the next attempt,
 * and success ends the flow. All mutable state is shared through synchronized methods, and the
 * cancelled flag stops any further attempts once the flow ends by success, final failure or user
 * action.
 */
package com.fenrivel.haloswan.global;

import com.fenrivel.haloswan.ui.model.HaloServer;

import logging.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class VpnConnectFlowManager {

    public enum Evt {
        INIT_OK, INIT_FAIL,
        PROBE_OK, PROBE_FAIL,
        CONNECTED, DISCONNECTED,
        UNREACHABLE
    }

    public interface FlowListener {

        int getSavedPosition();      // 获取保存连接位置

        void saveConnectedPosition(int pos);

        void startConnect(HaloServer server, String reason);   // 开始连接    VPN 启动
        long newConnectionId();                                // 回调连接id

        void disconnect(String reason);        // 停止连接

        void showStatus(int status, HaloServer server, String vpnStatus);  // 更新连接状态

        void notifyFinalFail(HaloServer last, String reason);   // 最终失败

        void onServerSelected(HaloServer server, int position);   // 选择服务器
    }

    /**
     * Starts at 1, so the first flow id handed out is 2; cancelling also advances it.
     */
    private final AtomicLong flowIdCounter = new AtomicLong(1);
    /**
     * Stays 0 until startFlow or a cancel runs, and onEvent ignores every event while it is 0.
     */
    private long activeFlowId = 0;

    /**
     * Volatile so isCancelled can read it without taking the lock.
     */
    private volatile boolean cancelled = false;

    private List<HaloServer> serverList = Collections.emptyList();
    /**
     * Index of the next server to try; it grows by one after each server is started.
     */
    private int selectPosition = 0;
    private int triedCount = 0;
    /**
     * Set to the list size, so each flow starts at most that many servers.
     */
    private int maxTries = 0;
    private HaloServer currentServer = null;
    /**
     * -1 accepts events with any id, 0 adopts the first positive id it sees, and any other value
     * must match the event exactly.
     */
    private long connectionId = -1;

    /**
     * List index of currentServer, or -1 before one is chosen in this flow.
     */
    private int connectedPosition = -1;

    public List<HaloServer> getServers() {
        synchronized(this){
            // Returns a copy so callers cannot change the list that the flow is iterating.
            return serverList.isEmpty() ? Collections.emptyList() : new ArrayList<>(serverList);
        }

    }

    public boolean isCancelled() {
        return cancelled;
    }

    private final FlowListener listener;

    public VpnConnectFlowManager(FlowListener listener) {
        this.listener = listener;
    }

    public synchronized void clearCancelled() {
        cancelled = false;
    }

    public synchronized void setConnectionId(long connectionId) {
        this.connectionId = connectionId;
    }

    /**
     * Resets all attempt state and starts the first attempt at once; the returned id only
     * identifies the flow.
     */
    public synchronized long startFlow(List<HaloServer> servers, boolean resetIndex) {

        long thisFlowId = flowIdCounter.incrementAndGet();
        activeFlowId = thisFlowId;
        cancelled = false;

        serverList = servers == null ? Collections.emptyList() : new ArrayList<>(servers);
        AppLogger.log("VpnConnectFlowManager", "startFlow listSize=" + serverList.size() + " resetIndex=" + resetIndex);

        if (resetIndex) {
            selectPosition = 0;
        } else {

            // Resumes after the last saved server: a saved 2 starts at 3, and a saved -1 starts at
            // 0.
            int saved= listener.getSavedPosition();

            if ( saved >=0) {
                selectPosition = saved+1;
            } else {
                selectPosition = 0;
            }
            if (selectPosition < 0) selectPosition = 0;
            // With a saved position of 3 in a four-server list the start index is 4, so the flow
            // fails immediately and no connection is started.
            if (serverList.isEmpty() || selectPosition >= serverList.size()) {
                cancelled = true;
                listener.notifyFinalFail(null, "queue exhausted or at end");
                return thisFlowId;
            }
        }
        triedCount = 0;
        maxTries = serverList.size();
        currentServer = null;
        connectionId = -1;

        connectedPosition = -1;

        // Protocol indexes are reset only on a fresh start, so a resumed flow keeps each server's
        // protocol progress.
        if (resetIndex && serverList != null) {
            for (HaloServer s : serverList) {
                if (s != null) s.resetProtocolIndex();
            }
        }

        tryNextServer("startFlow");
        return thisFlowId;
    }

    // 用户主动断开
    public synchronized void disconnectByUser(String reason) {
        // Advancing the flow id and setting cancelled makes onEvent drop any late events from the
        // attempt being stopped.
        flowIdCounter.incrementAndGet();
        activeFlowId = flowIdCounter.get();
        cancelled = true;
        listener.disconnect("user");
        listener.showStatus(4, currentServer, "manual disconnect: " + reason);
    }

    // 只取消当前流程，不断开连接
    public synchronized void cancelFlow(String reason) {
        flowIdCounter.incrementAndGet();
        activeFlowId = flowIdCounter.get();
        cancelled = true;
        listener.showStatus(4, currentServer, "manual disconnect: " + reason);
    }

    public synchronized void onEvent(Evt evt, long connId, HaloServer server, String reason) {

        // Cancellation is checked first, so events that arrive after success or a final failure
        // are only logged.
        if (cancelled) {
            AppLogger.log("VpnConnectFlowManager", "onEvent skip: cancelled=true evt=" + evt);
            return;
        }
        if (activeFlowId <= 0) {
            AppLogger.log("VpnConnectFlowManager", "onEvent skip: activeFlowId=" + activeFlowId + " evt=" + evt);
            return;
        }

        // connectionId 为 0 时接受第一个有效的 connId
        if (connectionId != -1 && connId != connectionId) {
            // With connectionId 0, an event with id 7 is adopted and processed, while an event
            // with id 0 or -3 is skipped.
            if (connectionId == 0 && connId > 0) {
                connectionId = connId;
            } else {
                AppLogger.log("VpnConnectFlowManager", "onEvent skip: connId mismatch activeConnId=" + connectionId + " eventConnId=" + connId + " evt=" + evt);
                return;
            }
        }

        switch (evt) {
            case INIT_OK:
                listener.showStatus(5, currentServer, "init ok, probing...");
                break;
            // PROBE_OK and CONNECTED both end the flow as a success.
            case PROBE_OK:
                onConnected(server, reason);
                break;
            case CONNECTED:
                onConnected(server, reason);
                break;
            case INIT_FAIL:
                tryNextServer("INIT_FAIL " + (reason == null ? "" : reason));
                break;
            case PROBE_FAIL:
                tryNextServer("PROBE_FAIL " + (reason == null ? "" : reason));
                break;
            case DISCONNECTED:
                tryNextServer("DISCONNECTED " + (reason == null ? "" : reason));
                break;
            case UNREACHABLE:
                tryNextServer("UNREACHABLE " + (reason == null ? "" : reason));
                break;
        }
    }

    /**
     * Tries the next protocol on the same server before any server limit is checked, then moves on
     * to the next server in list order.
     */
    private void tryNextServer(String reason) {

        if (cancelled) return;

        int size = serverList == null ? 0 : serverList.size();
        AppLogger.log("VpnConnectFlowManager", "tryNextLocked reason=" + reason
                + " size=" + size + " maxTries=" + maxTries + " triedCount=" + triedCount
                + " selectServerPosition=" + selectPosition + " currentConnectedPosition="+connectedPosition + " currentServer=" + (currentServer != null ? currentServer.serverIp : "null"));

        if (serverList == null || serverList.isEmpty()) {
            AppLogger.log("VpnConnectFlowManager", "tryNextLocked -> empty list, notifyUiFinalFail");
            listener.notifyFinalFail(null, "empty server list");
            cancelled = true;
            return;
        }

        if (currentServer != null && currentServer.nextProtocol()) {
            AppLogger.log("VpnConnectFlowManager", "tryNextLocked -> next protocol on current server");

            // Falls back to the index before selectPosition, wrapped around the list:
            // selectPosition 0 with three servers gives (0-1+3)%3 = 2.
            int px = connectedPosition >= 0 ? connectedPosition : (selectPosition - 1 + serverList.size()) % serverList.size();
            if (px < 0) px = 0;

            listener.onServerSelected(currentServer,px);
            listener.showStatus(
                    5,
                    currentServer,
                    "trying protocol " + (currentServer.currentProtocolIndex + 1) + "/" +
                            (currentServer.supportedProtocolQueue != null ? currentServer.supportedProtocolQueue.size() : 0)
            );

            listener.startConnect(currentServer, "nextProtocol");
            // The new id is read after startConnect, so events from the previous attempt no longer
            // match.
            connectionId = listener.newConnectionId();
            return;
        }

        if (triedCount >= maxTries) {
            AppLogger.log("VpnConnectFlowManager", "tryNextLocked -> triedCount>=maxTries, notifyUiFinalFail");
            listener.notifyFinalFail(currentServer, "all failed, lastReason=" + reason);
            cancelled = true;
            return;
        }

        // Stops after the last list index even if tries remain, for example when a resumed flow
        // starts at index 2 of three servers.
        if (currentServer != null && size > 0 && connectedPosition == size - 1) {
            AppLogger.log("VpnConnectFlowManager", "tryNextLocked -> last server in list failed, notifyUiFinalFail");
            listener.notifyFinalFail(currentServer, "last server failed, lastReason=" + reason);
            cancelled = true;
            return;
        }

        if (selectPosition >= size) {
            AppLogger.log("VpnConnectFlowManager", "tryNextLocked -> selectServerPosition>=size, notifyUiFinalFail");
            listener.notifyFinalFail(currentServer, "queue exhausted, lastReason=" + reason);
            cancelled = true;
            return;
        }

        // selectPosition is already below size here, so the modulo leaves it unchanged.
        int realPosition = selectPosition % size;
        if (realPosition< 0) {
            realPosition += size;
        }

        if (realPosition>= size) {
            listener.notifyFinalFail(currentServer, "invalid realPosition=" + realPosition + ", lastReason=" + reason);
            cancelled = true;
            return;
        }

        currentServer = serverList.get(realPosition);

        // Servers after the first one in this flow begin again from their first protocol.
        if (currentServer != null && triedCount > 0) {
            currentServer.resetProtocolIndex();
        }

        connectedPosition = realPosition;
        // selectPosition has not been incremented yet, so it equals realPosition here.
        listener.onServerSelected(currentServer,selectPosition);
        triedCount++;

        AppLogger.log("VpnConnectFlowManager", "tryNextLocked -> connect next server realPosition=" + realPosition
                + " triedCount=" + triedCount + "/" + maxTries
                + " server=" + (currentServer != null ? currentServer.serverIp : "null"));

        listener.showStatus(
                5,
                currentServer,
                "trying " + (triedCount) + "/" + maxTries
        );

        listener.startConnect(currentServer, reason);
        connectionId = listener.newConnectionId();

        // Incremented only after the connection has started, so a protocol retry on the same
        // server does not skip a server.
        selectPosition++;

    }

    /**
     * Marks the flow finished so that later events are ignored, and saves the index that the next
     * resumed startFlow will start after.
     */
    private void onConnected(HaloServer server, String reason) {
        cancelled = true;
        if (connectedPosition >= 0) {
            listener.saveConnectedPosition(connectedPosition);
        }
        listener.showStatus(6, server == null ? currentServer : server, reason == null ? "connected" : reason);
    }

}
