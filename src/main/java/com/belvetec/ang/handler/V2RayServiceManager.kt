/*
 * Runs the proxy core inside a VPN service and starts that service from the app side.
 * startVService and startVServiceFromToggle store the chosen server and start V2RayVpnService in
 * the foreground. startCoreLoop works through the service held in serviceControl: it builds a
 * config, registers a broadcast receiver and starts the core on the tunnel descriptor. The
 * receiver turns integer "key" messages into status replies, stop, restart or a delay measurement,
 * and measureV2rayDelay reports one outcome per session. stopCoreLoop stops the core in the
 * background and invalidates any pending measurement, with shared state kept in this singleton's
 * fields and atomic flags.
 */
package com.belvetec.ang.handler

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.content.ContextCompat

import com.fenrivel.haloswan.R
import com.fenrivel.haloswan.ui.model.HaloServer
import com.belvetec.ang.service.ServiceControl
import com.belvetec.ang.service.V2RayVpnService
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.Utils

import logging.AppLogger

import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.ref.SoftReference
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import libv2ray.CoreCallbackHandler
import libv2ray.CoreController

import org.strongswan.android.logic.VpnStateService

import common.AnalyticsTracker
import common.PingMeasurer
import common.ProtocolResolver

/**
 * V2Ray 服务管理器：协议选择、启动/停止 core、ping 测隧道（初次/复测）、SOCKS5 loop 检测（由
 * V2RayServiceManager 启动，非 V2RayVpnService）。
 */
object V2RayServiceManager {

    /**
     * Intent extra keys: startContextService writes the connection id under CONNECTION_ID and the
     * server under HALO_SERVER.
     */
    const val CONNECTION_ID = "connection_id"
    const val HALO_SERVER = "halo_server"

    /**
     * Server the core was last started for. It is set in startCoreLoop just before startLoop and
     * attached to every message sent to the UI, and it stays set after stopCoreLoop.
     */
    var currentServer: HaloServer? = null

    /**
     * Held as a soft reference, so get() can return null once the referent is cleared. getService,
     * the receiver and the core callbacks all treat that null as "no service" and bail out.
     */
    var serviceControl: SoftReference<ServiceControl>? = null
        set(value) {
            field = value
            // Each assignment, including null, passes the new service (or null) to the native core
            // environment setup.
            V2RayNativeManager.initCoreEnv(value?.get()?.service)
        }

    /**
     * Connection id of the last start request, -1 when none was given. It is echoed back in the
     * stop message sent by stopCoreLoop.
     */
    @Volatile private var currentConnectionId: Long = -1

    /**
     * Display name of currentServer, or an empty string when no server has been started.
     */
    val runningServerName: String
        get() = currentServer?.showName ?: ""

    /**
     * Single core instance for the lifetime of this object. Its CoreCallback reaches the service
     * only through serviceControl.
     */
    private val coreController: CoreController = V2RayNativeManager.newCoreController(CoreCallback())
    /**
     * One receiver instance is reused across starts and stops. receiverRegistered tracks whether
     * it is currently registered.
     */
    private val mMsgReceive = ReceiveMessageHandler()
    private val receiverRegistered = AtomicBoolean(false)

    /** 本轮测速结果是否已上报（成功或失败只上报一次）。 */
    private val measureReported = AtomicBoolean(false)

    /** 每次 measureV2rayDelay 递增，用于丢弃过期的异步回调。 */
    private val measureSessionId = AtomicLong(0L)

    /**
     * Session id whose ping callbacks are still honoured. stopCoreLoop sets it to -1, so any late
     * callback compares unequal and is dropped. Example: with measurement 3 running, a stop sets
     * -1, and a later pingSuccess from session 3 sees 3 != -1 and returns.
     */
    @Volatile private var currentMeasureSessionId: Long = -1L

    // -------- SOCKS5 loop detector --------
    private const val SOCKS5_DETECTOR_MAX_MS = 20000L
    private const val SOCKS5_CONNECT_LOG_THRESHOLD = 3
    private const val SOCKS5_CONNECT_WINDOW_MS = 2000L

    /**
     * Watches the core's GoLog output in logcat on a daemon thread for at most 20 s after a
     * measurement starts. It clears the log buffer, spawns a filtered logcat process and reads
     * lines. Reading ends at end of stream, at the time limit, or on a non-connect line once the
     * measurement result has been reported.
     */
    private fun startSocks5LoopDetector(service: Service) {
            val thread = Thread {
                    val connectTimes = LinkedList<Long>()
                    val startTime = System.currentTimeMillis()
                    var process: Process? = null
                    var reader: BufferedReader? = null
                    try {
                            AppLogger.d(TAG, "Socks5LoopDetector start")
                            // Clear buffer so we only see lines generated during our test run
                            try {
                                    // waitFor makes the clear finish before the reader starts. A
                                    // failure here only means older lines may show up.
                                    ProcessBuilder("logcat", "-c").start().waitFor()
                            } catch (e: Exception) {
                                // ignore, continue to run detector
                            }
                        // "-v brief" with "GoLog:*" and "*:S" keeps only lines tagged GoLog and
                        // silences every other tag. stderr is merged into the same stream.
                        process =
                                ProcessBuilder(
                                                "logcat",
                                                "-v",
                                                "brief",
                                                "GoLog:*",
                                                "*:S"
                                        )
                                        .redirectErrorStream(true)
                                        .start()
                        reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
                        // Stable val copy of the var, so the watchdog lambda captures this
                        // specific process.
                        val watchedProcess = process
                        // Watchdog thread: after SOCKS5_DETECTOR_MAX_MS it destroys logcat, which
                        // ends the stream and unblocks readLine. An interrupt skips the wait and
                        // destroys at once.
                        Thread {
                                    try {
                                        Thread.sleep(SOCKS5_DETECTOR_MAX_MS)
                                    } catch (e: InterruptedException) {}
                                    watchedProcess?.destroy()
                                }
                                .apply { isDaemon = true }
                                .start()
                            // Limits logging to the first matching connect line of each run.
                            var firstMatchLogged = false
                            while (true) {
                            val line = reader.readLine()
                            // The loop ends at end of stream or after SOCKS5_DETECTOR_MAX_MS (20
                            // s). readLine blocks, so a watchdog destroys the logcat process at the
                            // time limit, which ends the stream.
                            if (line == null ||
                                            System.currentTimeMillis() - startTime >
                                                    SOCKS5_DETECTOR_MAX_MS
                            ) {
                                break
                            }
                            // Both the "client connect" and the "session connect" wording count as
                            // a SOCKS5 connect event.
                            val isClientConnect =
                                        line.contains("socks5 client connect") ||
                                                line.contains("socks5 session connect")
                                    if (isClientConnect) {
                                            if (!firstMatchLogged) {
                                                    AppLogger.d(
                                                            TAG,
                                                            "Socks5LoopDetector first match: ${line.take(80)}"
                                                    )
                                                    firstMatchLogged = true
                                            }
                            } else if (measureReported.get()) {
                                // Already reported (e.g. ping failed first), stop detector and process
                                AppLogger.d(TAG, "Socks5LoopDetector exit: measureReported already true (e.g. ping failed first)")
                                break
                            }
                        }
                    } catch (e: Exception) {
                        // Any failure ends the detector with only a log line. The finally block
                        // still closes the reader and destroys logcat.
                        Log.e(TAG, "Socks5LoopDetector error", e)
                    } finally {
                        try {
                                reader?.close()
                            } catch (e: Exception) {}
                        // Covers early exits (break or exception) so logcat does not keep running
                        // until the watchdog fires.
                        process?.destroy()
                    }
                }
        // Daemon, so this reader thread never keeps the app process alive on its own.
        thread.isDaemon = true
        thread.start()
    }

    /**
     * Null when serviceControl is unset or its referent was cleared.
     */
    private fun getService(): Service? {
            return serviceControl?.get()?.service
        }

    /**
     * Reflects the core's own state, not whether the VPN service is up.
     */
    fun isRunning(): Boolean {
                return coreController.isRunning
    }

    fun queryStats(tag: String, link: String): Long {
                return coreController.queryStats(tag, link)
    }

    /**
     * Starts the core for MmkvManager.selectHaloServer and returns true only when the core reports
     * running afterward. It returns false without sending a start result when no server is stored,
     * the core already runs, there is no service, config building fails or the receiver cannot be
     * registered. Only a throwing startLoop or a core that is not running afterward sends code 32.
     */
    fun startCoreLoop(vpnInterface: ParcelFileDescriptor?, server: HaloServer?): Boolean {
                val selectedServer: HaloServer = MmkvManager.selectHaloServer
                        ?: return false
        // Uses the server's own protocol when set and non-empty, otherwise asks ProtocolResolver.
        // If the result is still null, an empty string goes to the config builder.
        val currentProtocol: String? =
                    selectedServer.currentProtocol?.takeIf { it.isNotEmpty() }
                            ?: ProtocolResolver.resolve(selectedServer)

                // 记录日志
                val protocolCount = selectedServer.supportedProtocolQueue?.size ?: 0
                // currentProtocolIndex is 0-based: index 0 with a queue of 3 logs as (1/3).
                val protocolIndex =
                        selectedServer.currentProtocolIndex +
                                1 // 显示为 1-based
        val protocolQueue = selectedServer.supportedProtocolQueue?.toString() ?: "[]"
                AppLogger.d(
                        "xray-flow",
                        "[VPN进程] startCoreLoop 连接服务器: ${selectedServer.serverIp}, 协议: ${currentProtocol} ($protocolIndex/$protocolCount)"
                )
                AppLogger.d(
                        TAG,
                        "连接服务器: ${selectedServer.serverIp}, 支持协议数量: $protocolCount, 当前使用协议: ${currentProtocol} (协议序号: $protocolIndex/$protocolCount), 协议队列: $protocolQueue"
                )

                // A second start leaves the existing core and receiver untouched, and the caller
                // gets false as it would for a failure.
                if (coreController.isRunning) {
                    AppLogger.d("xray-flow", "[VPN进程] startCoreLoop 跳过: core已运行")
                    return false
                }

                val service = getService() ?: return false

                // The CONNECTING notification is shown before config building, so it is already up
                // if a later step returns false.
                NotificationManager.showNotification(null, VpnStateService.State.CONNECTING, selectedServer.showName)
                val result = V2rayConfigManager.getV2rayConfig(service, selectedServer, currentProtocol ?: "")
                // A false status means no usable config. Nothing has been registered or started at
                // this point.
                if (!result.status) return false

                try {
                    // The receiver is registered before the core starts, so a measurement request
                    // (key 6) can be handled as soon as success is reported.
                    val mFilter = IntentFilter("com.halo.ray.action.service")
                    mFilter.addAction(Intent.ACTION_SCREEN_ON)
                    mFilter.addAction(Intent.ACTION_SCREEN_OFF)
                    mFilter.addAction(Intent.ACTION_USER_PRESENT)
                    ContextCompat.registerReceiver(
                            service,
                            mMsgReceive,
                            mFilter,
                            Utils.receiverFlags()
                    )
                    // stopCoreLoop unregisters the receiver only when this flag is set.
                    receiverRegistered.set(true)
                    AppLogger.d("xray-flow", "[VPN进程] ReceiveMessageHandler已注册，可接收MSG_MEASURE_CONNECT")
                } catch (e: Exception) {
                    Log.d("com.fenrivel.haloswan", "Failed to register broadcast receiver$e")
                    return false
                }

        // Set before startLoop, so the success or failure message below carries this server.
        currentServer = selectedServer
        val fd = vpnInterface?.fd ?: 0
        // With HevTun the core gets 0 instead of the tunnel descriptor. Without a tunnel
        // interface, fd is already 0.
        val coreFd = if (SettingsManager.isUsingHevTun()) 0 else fd

        try {
        // result.content is the config produced by getV2rayConfig above.
        coreController.startLoop(result.content, coreFd)
                } catch (e: Exception) {
                        Log.e("com.fenrivel.haloswan", "Failed to start Core loop", e)
            MessageUtil.sendMsg2UI(service, 32, currentServer, "")
            return false
        }

        // startLoop returning does not prove the core is running, so the state is checked again:
        // 31 reports success and 32 reports failure.
        if (coreController.isRunning) {
            AppLogger.d("xray-flow", "[VPN进程] core启动成功，发送MSG_START_INIT_SUCCESS到主进程")
            MessageUtil.sendMsg2UI(service, 31, currentServer, "")
            return true
        }
        AppLogger.d("xray-flow", "[VPN进程] core未运行，发送MSG_START_INIT_FAILURE")
        MessageUtil.sendMsg2UI(service, 32, currentServer, "")
        return false
    }

    /**
     * 测隧道延迟（工具条圆圈显示延迟）。首次与复测均走此流程，上报
     * MSG_MEASURE_CONNECT_SUCCESS/FAIL。
     */
    fun measureV2rayDelay() {
        // Without a running core there is nothing to ping, so no session is started and no result
        // is sent.
        if (!coreController.isRunning) {
            AppLogger.d("xray-flow", "[VPN进程] measureV2rayDelay 跳过: core未运行")
            return
        }
        // New id for this run. Storing it in currentMeasureSessionId makes every earlier run's
        // callbacks stale, because each callback compares its captured id with the current one.
        val sessionId = measureSessionId.incrementAndGet()
        currentMeasureSessionId = sessionId
        val measureStartTime = System.currentTimeMillis()
        AppLogger.d(
                "xray-flow",
                "[VPN进程] measureV2rayDelay 开始 sessionId=$sessionId server=${currentServer?.serverIp}"
        )
        AppLogger.d(
                TAG,
                "翻墙test sessionId=$sessionId server=${currentServer?.serverIp} startTime=$measureStartTime"
        )

        // Returns after the session id has already moved on, so earlier callbacks stay invalidated
        // even when no new measurement runs.
        val service = getService() ?: return
        // Reset before the detector starts, because the detector exits on a non-connect line once
        // this flag is true.
        measureReported.set(false)
        startSocks5LoopDetector(service)

        // firstPingSuccess, pingFailCount and failThreshold belong to this call and are captured
        // only by this call's callback.
        val firstPingSuccess = AtomicBoolean(false)
        var pingFailCount = 0
        // Two plain failures are needed. The first raises the count to 1 and reports nothing; the
        // second reaches 2 and sends 62.
        val failThreshold = 2
        AnalyticsTracker.trackMeasureStart()
                    PingMeasurer.measure(
                            coreController,
                            object : PingMeasurer.PingCallback() {
                                private fun logPingContext(prefix: String) {
                                    val elapsed = System.currentTimeMillis() - measureStartTime
                                    val isCurrent = sessionId == currentMeasureSessionId
                                    AppLogger.d(
                                            "measureV2rayDelay",
                                            "$prefix sessionId=$sessionId currentSessionId=$currentMeasureSessionId isCurrent=$isCurrent elapsedMs=$elapsed coreRunning=${coreController.isRunning}"
                                    )
                                }

                                override fun pingSuccess() {
                                    logPingContext("pingSuccess")
                                    // Drops stale or post-stop callbacks before touching any
                                    // shared flag.
                                    if (sessionId != currentMeasureSessionId || !coreController.isRunning) return
                                    if (!firstPingSuccess.get()) {
                                        // compareAndSet lets only the first outcome of the session
                                        // report. A success after a failure was already reported
                                        // sends nothing but still sets firstPingSuccess.
                                        if (measureReported.compareAndSet(false, true)) {
                                            AnalyticsTracker.trackMeasureSuccess()
                                                    AppLogger.d(
                                                            "xray-flow",
                                                            "[VPN进程] measureV2rayDelay pingSuccess，发送MSG_MEASURE_CONNECT_SUCCESS"
                                                    )
                                                    AppLogger.d("measureV2rayDelay", "pingSuccess")
                                                    MessageUtil.sendMsg2UI(service, 61, currentServer, "")
                                        }
                                        // Any later success in this session only logs.
                                        firstPingSuccess.set(true)
                                    } else {
                                        AppLogger.d("measureV2rayDelay", "pingSuccess已经通知")
                                    }
                                }

                        override fun pingFail() {
                                    logPingContext("pingFail")
                                    if (sessionId != currentMeasureSessionId ||
                                                    !coreController.isRunning
                                    ) {
                                            return
                                    }
                                    // Counted only for callbacks of the current session while the
                                    // core runs.
                                    pingFailCount++
                                    AppLogger.d(
                                            "measureV2rayDelay",
                                            "pingFail: $pingFailCount (threshold=$failThreshold)"
                                    )
                                    if (pingFailCount >= failThreshold) {
                                            // The failure is sent only if neither a success nor a
                                            // fast failure reported first.
                                            if (measureReported.compareAndSet(false, true)) {
                                                    AppLogger.d(
                                                            "xray-flow",
                                                            "[VPN进程] measureV2rayDelay pingFail(${pingFailCount})次，发送MSG_MEASURE_CONNECT_FAIL"
                                                    )
                                                    MessageUtil.sendMsg2UI(service, 62, currentServer, "")
                                            }
                                    }
                                }
                                        override fun pingFail(errorMsg: String?) {
                                            logPingContext("pingFail(error)")
                                            if (sessionId != currentMeasureSessionId ||
                                                            !coreController.isRunning
                                            ) {
                                                    return
                                            }
                            // core 过渡状态下的错误，仅打日志后返回
                            if (errorMsg?.lowercase(Locale.ROOT)?.contains("core instance is nil") == true) {
                                    AppLogger.d("measureV2rayDelay", "pingFail: ignore core instance is nil (transitional)")
                                    return
                                            }
                                            // Lowercased with Locale.ROOT so matching does not
                                            // depend on the device locale. A null message becomes
                                            // empty, matches nothing and falls through to a
                                            // counted failure.
                                            val msg = errorMsg?.lowercase(Locale.ROOT) ?: ""
                                            // These substrings mark a definite failure that
                                            // reports at once instead of waiting for a second
                                            // counted failure. Example: "dial tcp: Connection
                                            // Refused" lowercases to contain "connection refused"
                                            // and sends 62 immediately. "i/o timeout" matches none
                                            // and is counted through pingFail().
                                            val shouldFastFail =
                                                    msg.contains("closed pipe") ||
                                                            msg.contains("proxyerror") ||
                                        msg.contains("proxy error") ||
                                                            msg.contains("connection refused") ||
                                                            msg.contains("refused") ||
                                                            msg.contains("unreachable") ||
                                                            msg.contains("auth") ||
                                                            msg.contains("password") ||
                                                            msg.contains("forbidden")
                                            if (!shouldFastFail) {
                                                    // Delegates to the counting path, which rechecks the
                                                    // session and the core state.
                                                    pingFail()
                                        return
                                    }
                                            AppLogger.d(
                                                    "measureV2rayDelay",
                                                    "pingFail: fastFail(error), ${errorMsg ?: ""}"
                                            )
                                            if (measureReported.compareAndSet(false, true)) {
                                                    AppLogger.d(
                                                            "xray-flow",
                                                            "[VPN进程] measureV2rayDelay fastFail，发送MSG_MEASURE_CONNECT_FAIL"
                                                    )
                                                    // Unlike the counted failure, this send passes an
                                                    // extra true argument to sendMsg2UI.
                                                    MessageUtil.sendMsg2UI(service, 62, currentServer, "", true)
                                            }
                                        }
                    }
            )
    }

    /**
     * Stores the server as the selection that startCoreLoop later reads, then starts
     * V2RayVpnService in the foreground. The start is skipped only when the core runs and
     * VpnStateService.rayVpnServiceRunning is also true. A running core without that flag still
     * triggers a new start.
     */
    private fun startContextService(
        context: Context,
        haloServer: HaloServer,
        connectionId: Long = -1L
    ) {
        if (coreController.isRunning) {
            if (VpnStateService.rayVpnServiceRunning.get()) {
                return
            }
        }
        // Stored even when it is -1, replacing any id from an earlier start.
        currentConnectionId = connectionId
        val intent = Intent(context.applicationContext, V2RayVpnService::class.java)
        intent.putExtra(HALO_SERVER, haloServer)
        // Negative ids, such as the default -1, are left out of the intent.
        if (connectionId >= 0) {
            intent.putExtra(CONNECTION_ID, connectionId)
        }
        // Written before the service starts, so startCoreLoop finds this server in MmkvManager.
        MmkvManager.selectHaloServer = haloServer
        AnalyticsTracker.logEvent("connect_v2ray", Bundle())
        AppLogger.d(
                "xray-flow",
                "[主进程] startContextService 启动V2RayVpnService server=${haloServer.serverIp}"
        )
        // Android requires a service started this way to enter the foreground promptly; the
        // started service has to do that itself.
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Start without a connection id; -1 keeps the extra out of the intent.
     */
    fun startVService(context: Context, haloServer: HaloServer) {
                    startContextService(context, haloServer, -1L)
    }

    fun startVService(context: Context, haloServer: HaloServer, connectionId: Long) {
                    startContextService(context, haloServer, connectionId)
    }

    /**
     * Uses the stored selection. Returns false and starts nothing when no server was ever
     * selected.
     */
    fun startVServiceFromToggle(context: Context): Boolean {
                val selectedServer: HaloServer = MmkvManager.selectHaloServer
                        ?: return false
                startContextService(context, selectedServer, -1L)
                return true
    }

    fun stopVService(context: Context) {
                AppLogger.d(TAG, context.getString(R.string.toast_services_stop))
                // Code 4 is the value ReceiveMessageHandler treats as a stop request, which it
                // runs on a background thread.
                MessageUtil.sendMsg2Service(context, 4, "")
    }

    /**
     * 停止 V2Ray 核心与相关服务。
     *
     * 1) 取 getService，空则 return false；2) 若 core 运行则在后台 stopLoop()；
     * 3) notify=true 时 sendMsg2UI、cancel 通知、unregisterReceiver；4) return true。
     * @param notify 是否同步更新 UI 与 Notification 并注销广播接收器。
     * @return true 已处理，false 无 service。
     */
    fun stopCoreLoop(notify: Boolean): Boolean {
        // With no service, nothing is stopped or unregistered and false is returned. Otherwise the
        // result is true, even when the core was not running.
        val svc = getService() ?: return false
        // core 运行时在后台停止：notify=true 走 IO 协程，否则走守护线程
                    if (coreController.isRunning) {
                            // stopLoop runs off the calling thread, so this method returns before
                            // the core has stopped and isRunning may still be true right after.
                            if (notify) {
                                    CoroutineScope(Dispatchers.IO).launch {
                                            try {
                                                    coreController.stopLoop()
                                            } catch (e: Exception) {
                                                    Log.e("com.fenrivel.haloswan", "Failed to stop V2Ray loop", e)
                                            }
                                    }
                            } else {
                                    Thread {
                                                    try {
                                                            coreController.stopLoop()
                                                    } catch (e: Exception) {
                                                            Log.e("com.fenrivel.haloswan", "Failed to stop V2Ray loop", e)
                                                    }
                                            }
                                            .apply { isDaemon = true }
                                            .start()
                            }
                    }
                    // Invalidates the current measurement so late ping callbacks are dropped.
                    currentMeasureSessionId = -1L
                    AppLogger.d("xray-flow", "[VPN进程] stopCoreLoop notify=$notify")
                    AppLogger.d(
                            TAG,
                            "stopCoreLoop invalidate measureSessionId (notify=$notify)"
                    )
                    // Only with notify=true does the UI get code 41 with currentConnectionId, the
                    // notification get cancelled and the receiver get unregistered. With
                    // notify=false all three are left as they are.
                    if (notify) {
                            // Notify UI: stopped
                            MessageUtil.sendMsg2UI(svc, 41, currentServer, "", currentConnectionId)
                            // Cancel notification
                            NotificationManager.cancelNotification()
                            // getAndSet(false) lets only one caller unregister per registration.
                            // Android's unregisterReceiver throws for a receiver that is not
                            // registered.
                            if (receiverRegistered.getAndSet(false)) {
                                    try {
                                            AppLogger.d("com.fenrivel.haloswan", "service.unregisterReceiver(mMsgReceive)")
                                            svc.unregisterReceiver(mMsgReceive)
                                    } catch (e: Exception) {
                                            AppLogger.d("com.fenrivel.haloswan", "Failed to unregister broadcast receiver" + e.message)
                                    }
                            }
                    }
                    return true
            }

    /**
     * Handles broadcasts on the custom service action and on screen events. The integer extra
     * "key", 0 when absent, selects the action. Key 1 replies 11 or 12 depending on whether the
     * core runs, 2 and 3 do nothing, 4 stops the service, 5 stops and restarts it, and 6 starts a
     * delay measurement.
     */
    private class ReceiveMessageHandler : BroadcastReceiver() {
                    override fun onReceive(ctx: Context?, intent: Intent?) {
                            // Without a live service nothing is handled, including the screen
                            // actions below.
                            val svc = serviceControl?.get() ?: return
                        when (intent?.getIntExtra("key", 0)) {
                        1 -> {
                        if (coreController.isRunning) {
                                MessageUtil.sendMsg2UI(
                                    svc.service,
                                    11,
                                    currentServer,
                                    ""
                                )
                            } else {
                                MessageUtil.sendMsg2UI(
                                    svc.service,
                                    12,
                                    currentServer,
                                    ""
                                )
                            }
                        }
                        2, 3 -> {}
                        // Stopping runs on a daemon thread because onReceive runs on the main
                        // thread and stopService may take time.
                        4 -> {
                            AppLogger.d(
                                "xray-flow",
                                "[VPN进程] ReceiveMessageHandler收到MSG_STATE_STOP，post到后台执行stopService避免ANR"
                            )
                            AppLogger.d("com.fenrivel.haloswan", "Stop V2ray Service")
                            // Run in background to avoid ANR
                            Thread {
                                        svc.stopService()
                                    }
                                    .apply { isDaemon = true }
                                    .start()
                        }
                        5 -> {
                            AppLogger.w("com.fenrivel.haloswan", "Restart V2ray Service")

                            // Stop and restart run in order on one thread. The restart uses the
                            // stored selection, so nothing restarts if that selection is null.
                            Thread {
                                        svc.stopService()
                                        MmkvManager.selectHaloServer?.let {
                                            startVService(
                                                svc.service,
                                                it
                                            )
                                        }
                                    }
                                    .apply { isDaemon = true }
                                    .start()
                        }

                        6 -> {
                                                    AppLogger.d(
                                                            "xray-flow",
                                                            "[VPN进程] ReceiveMessageHandler收到MSG_MEASURE_CONNECT，执行measureV2rayDelay coreRunning=${coreController.isRunning}"
                                                    )
                                                    // measureV2rayDelay itself ignores the request when
                                                    // the core is not running.
                                                    measureV2rayDelay()
                        }
                    }

                    // Checked independently of the key. A screen broadcast without a key reads 0,
                    // matches nothing above, and only reaches this branch, which just logs.
                    when (intent?.action) {
                            Intent.ACTION_SCREEN_OFF -> {

                                AppLogger.i("com.fenrivel.haloswan", "SCREEN_OFF, stop querying stats")
                            }
                            Intent.ACTION_SCREEN_ON -> {
                                    AppLogger.i("com.fenrivel.haloswan", "SCREEN_ON, start querying stats")
                            }
                        }
                }
            }

        /**
         * CoreCallbackHandler implementation for Xray core.
         *
         * Handles callbacks from the Xray core for socket protection, lifecycle events, and status
         * emission.
         */
        private class CoreCallback : CoreCallbackHandler {
                /**
                 * Called when Xray core starts.
                 * @return 0 for success
                 */
                override fun startup(): Long {
                        // There is nothing to prepare at core start, so success is returned
                        // unconditionally.
                        return 0
                }

                /**
                 * Called when Xray core shuts down.
                 * @return 0 for success, -1 for failure
                 */
                override fun shutdown(): Long {
                        // A core shutdown also stops the hosting service. The result is -1 when
                        // there is no service or stopping throws.
                        val service = serviceControl?.get() ?: return -1
                        try {
                                service.stopService()
                        } catch (e: Exception) {
                                Log.e("com.fenrivel.haloswan", "Failed to stop service in callback", e)
                                return -1
                        }
                        return 0
                }

                /**
                 * Called to emit status information from Xray core.
                 * @param l Status code
                 * @param s Status message
                 * @return Response code
                 */
                override fun onEmitStatus(l: Long, s: String?): Long {
                        // Status reports from the core are discarded and 0 is returned.
                        return 0
                }

                /**
                 * Protect socket from VPN routing.
                 * @param l Socket file descriptor
                 * @return true if protected successfully
                 */
                override fun protect(l: Int): Boolean {
            Log.d("V2Ray", "protect fd=$l")
            // With no service the core gets false, and the socket is left unprotected.
            val service = serviceControl?.get()
            if (service == null) {
                Log.d("V2Ray", "protect fd=$l result=false (serviceControl null)")
                return false
            }
            // Delegates to the service and returns its result to the core unchanged.
            val result = service.vpnProtect(l)
            Log.d("V2Ray", "protect fd=$l result=$result")
            return result
        }
    }

    /**
     * Log tag shared by the detector, startCoreLoop, the measurement logs and stopCoreLoop.
     */
    private const val TAG = "V2RayServiceManager"
    private const val ENABLE_SOCKS5_LOOP_DETECT = false
}
