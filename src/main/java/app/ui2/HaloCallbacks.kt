/*
 * Dispatches callbacks for four roles, each casting target to the type it needs:
 * VpnConnectionObservability when building connection statistics, MainActivity for connect,
 * disconnect and state changes, JalsaNoActivity for Google sign-in results, and CancellationSignal
 * for an in-flight credential request. A method whose role does not match target's type throws
 * ClassCastException, so an instance is built with, or set to, one object per role.
 * requestCredential stores a new CancellationSignal in target and hands this instance to
 * CredentialCallback; cancelSignal takes it back out and cancels it. The companion object queues
 * connection reports, checks Play services and reads the selected server index.
 */
package app.ui2

import android.app.Activity
import android.os.CancellationSignal
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.fenrivel.haloswan.ui.MainActivity
import com.fenrivel.haloswan.ui.auth.JalsaNoAction
import com.fenrivel.haloswan.ui.auth.JalsaNoActivity
import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel
import com.fenrivel.haloswan.ui.auth.ScreenTransitionCallback
import com.fenrivel.haloswan.ui.auth.provider.GoogleCredentialCoordinator.UnavailableReason
import com.fenrivel.haloswan.ui.model.HaloServer
import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability
import app.authflow.AuthInfo
import app.authflow.AuthManager
import app.callbacks.ProxyProbe
import app.base2.ExceptionLogger
import app.network.MediaDecoderAdapter
import app.network.NetworkInfo
import app.probe.CredentialCallback
import app.proxy.ProxyProfile
import app.report.ProxyProfileAdapter
import app.responses.ResponseCallback
import app.teltetor.VpnManager
import app.session.SessionInfo
import app.vpn.action.DisconnectAction

// Shared callback for several roles; `target` holds the object the current role works on. (The
// library roles stand in leftout/app/ui2/HaloCallbacks.kt.)
class HaloCallbacks {
    /**
     * Replaced at runtime by requestCredential, its failure paths and cancelSignal, so it may pass
     * from null to a CancellationSignal and back to null.
     */
    @JvmField
    var target: Any? = null

    constructor()

    constructor(target: Any?) {
        this.target = target
    }

    /**
     * Returns null when the observability object has no appContext or no server is passed;
     * otherwise the result carries the refreshed network info, the server IP, node JSON from
     * NetworkInfo.buildNodeJson and a final 0.
     */
    fun buildConnectionStats(
        haloServer: HaloServer?,
        metaInfo: ProxyProfile?
    ): MediaDecoderAdapter? {
        val context = (target as VpnConnectionObservability).appContext
        if (context == null) {
            return null
        }
        if (haloServer == null) {
            val sessionInfo = NetworkInfo.sessionId
            return null
        }
        val networkInfo = NetworkInfo.refreshSession()
        val preferredProtocol: String?
        if (metaInfo != null) {
            val alias = metaInfo.alias
            // The profile's alias wins unless it is "unknown"; e.g. alias "unknown" and no profile
            // both fall back to haloServer.getCurrentProtocol().
            preferredProtocol =
                if ("unknown" != alias) alias else haloServer.getCurrentProtocol()
        } else {
            preferredProtocol = haloServer.getCurrentProtocol()
        }
        val port: Int
        // Without a profile the port written into the node JSON is 0.
        if (metaInfo == null) {
            port = 0
        } else {
            port = metaInfo.port
        }

        // networkType comes from the session refreshed just above.
        val nodeJson = NetworkInfo.
            buildNodeJson(haloServer, preferredProtocol, networkInfo.networkType, port)
        return MediaDecoderAdapter(
            networkInfo, haloServer.serverIp, nodeJson, 0
        )
    }

    fun cancelSignal() {
        // The cast throws unless target is null or a CancellationSignal.
        val statusBarCallbacks = target as CancellationSignal?
        target = null
        // target is cleared before cancel, so a repeated call finds null and cancels nothing.
        statusBarCallbacks?.cancel()
    }

    /**
     * The selection is marked pending before DisconnectAction is dispatched. In connectType 0 the
     * list comes from getUsefulServers(). In any other type it comes from the current title's
     * usefulHaloServers when present, otherwise from getUsefulServers(). A null or empty list
     * leaves the selection index unchanged.
     */
    fun onConnectRequested() {
        val mainActivityVpnManager = VpnManager.getInstance()
        mainActivityVpnManager.connState.selectionPending = true
        val target = target as MainActivity
        target.actionBus.postAction(DisconnectAction())
        val currentTitle = mainActivityVpnManager.currentTitle
        val connectType = if (mainActivityVpnManager.connectType == 0)
            mainActivityVpnManager.getUsefulServers()
        else if (currentTitle != null && currentTitle.usefulHaloServers != null)
            currentTitle.usefulHaloServers
        else
            mainActivityVpnManager.getUsefulServers()
        // The list length itself is stored as serverIndex; e.g. four useful servers set
        // serverIndex to 4.
        val configValue = if (connectType != null) connectType.size else 0
        if (configValue > 0) {
            mainActivityVpnManager.connState.serverIndex = configValue
        }
        // Runs whether or not serverIndex changed.
        target.refreshServerSelection()
    }

    /**
     * Marks the selection pending, dispatches DisconnectAction, shows toast 4, then redraws the VPN UI as
     * not connected.
     */
    fun onDisconnected(s: String?) {
        // Compared with onStateChanged(4), this path also raises selectionPending and posts
        // DisconnectAction before the same UI updates.
        val mainActivityVpnManager = VpnManager.getInstance()
        mainActivityVpnManager.connState.selectionPending = true
        val target = target as MainActivity
        target.actionBus.postAction(DisconnectAction())
        target.showToast(4)
        target.updateVpnUi(false)
        target.updateProgressBar()
        target.updateSpeedDisplay()
    }

    /**
     * Every state shows its toast and ends with a speed display update. State 5 also marks the VPN
     * UI connected and records start_connect_time in milliseconds. State 6 refreshes the server
     * info, using VpnManager's current server when haloServer is null. State 4 marks the UI
     * disconnected.
     */
    fun onStateChanged(state: Int, haloServer: HaloServer?) {
        val mainActivity = target as MainActivity
        mainActivity.showToast(state)
        if (state == 5) {
            mainActivity.updateVpnUi(true)
            // The timestamp is wall-clock milliseconds, so it moves if the device clock is
            // changed.
            mainActivity.logManager.putLong(
                "start_connect_time",
                System.currentTimeMillis()
            )
            mainActivity.updateCurrentServerInfo()
            mainActivity.updateProgressBar()
            // Here haloServer is passed on unchanged, including null.
            mainActivity.setupRealTimeSpeedMonitoring(haloServer)
        } else if (state == 6) {
            mainActivity.updateCurrentServerInfo()
            mainActivity.updateProgressBar()
            mainActivity.setupRealTimeSpeedMonitoring(
                haloServer ?: VpnManager.getInstance().currentServer
            )
        } else if (state == 4) {
            mainActivity.updateVpnUi(false)
            mainActivity.updateProgressBar()
        }
        mainActivity.updateSpeedDisplay()
    }

    fun signInWithGoogle(result: String) {
        // Steps run in order: cancel any pending retry, clear currentAction, start loading, then
        // post result to "/google" only when bootstrap has a current transaction.
        val activity = target as JalsaNoActivity
        val error = "idToken"
        val unsetCode = JalsaNoActivity.UNSET_CODE
        activity.cancelPendingRetry()
        val viewModel = activity.viewModel
        viewModel.currentAction = JalsaNoAction.NONE
        // The on-screen message is kept while loading starts; the returned value goes to
        // ScreenTransitionCallback together with the LOGIN screen.
        val startLoading = viewModel.startLoading(
            viewModel.currentState().message,
            false
        )
        val bootstrap = viewModel.bootstrap
        val onSuccess = ScreenTransitionCallback(
            viewModel,
            startLoading,
            JalsaNoViewModel.Screen.LOGIN
        )
        // When currentTransaction returns null, nothing is posted and the method ends after the
        // loading state has started.
        val startConfig = bootstrap.currentTransaction(onSuccess)
        if (startConfig != null) {
            val j = "/google"
            // The body pairs the key "idToken" with result through AuthManager.buildJson.
            val req = AuthManager.buildJson(error, result)
            val request = ResponseCallback(
                bootstrap,
                startConfig,
                onSuccess,
                22
            )
            // The transaction id and challenge token from startConfig go with the request, and
            // ResponseCallback gets the reply along with bootstrap, startConfig and the same
            // success callback.
            bootstrap.config.post(
                startConfig.transactionId,
                startConfig.challengeToken,
                j,
                req,
                request
            )
        }
    }

    fun onUnavailable(reason: UnavailableReason?) {
        val activity = target as JalsaNoActivity
        val unsetCode = JalsaNoActivity.UNSET_CODE
        // The pending retry is cancelled before the reason is shown, the same first step as
        // signInWithGoogle.
        activity.cancelPendingRetry()
        activity.showGoogleUnavailable(reason)
    }

    fun requestCredential(
        activity: Activity, serverClientId: String,
        nonceSource: String?,
        authorizedAccountsOnly: Boolean,
        callbacks: HaloCallbacks
    ) {
        val cancellationSignal = CancellationSignal()
        // target is replaced before the serverClientId check, so an empty id throws
        // IllegalArgumentException with the new signal already stored.
        target = cancellationSignal
        require(serverClientId.length > 0) { "serverClientId should not be empty" }
        // nonceSource may be null and is passed to setNonce as is; authorizedAccountsOnly limits
        // the choice to accounts already authorized for this app.
        val openid = GetGoogleIdOption.Builder()
            .setServerClientId(serverClientId)
            .setNonce(nonceSource)
            .setFilterByAuthorizedAccounts(authorizedAccountsOnly)
            .build()
        val accountOptions = ArrayList<CredentialOption>()
        accountOptions.add(openid)
        // The request holds exactly this one Google ID option.
        val googleIdOption = GetCredentialRequest(
            accountOptions.toList()
        )
        try {
            val info = ExceptionLogger.DEFAULT_LEVEL
            val provider =
                CredentialManager.create(activity)
            // The outcome is delivered on the activity's main executor to CredentialCallback,
            // which gets this instance, the signal, the caller's callbacks and the original
            // arguments.
            provider.getCredentialAsync(
                activity, googleIdOption, cancellationSignal,
                ContextCompat.getMainExecutor(activity),
                CredentialCallback(
                    this,
                    cancellationSignal, callbacks, authorizedAccountsOnly,
                    activity, serverClientId, nonceSource
                )
            )
        } catch (e: RuntimeException) {
            // Synchronous failures to create the manager or start the request, including a
            // LinkageError from classes absent at runtime, clear target and report
            // CREDENTIAL_PROVIDER_UNAVAILABLE; callbacks must hold a JalsaNoActivity because
            // onUnavailable casts it.
            target = null
            val error = e.message
            callbacks.onUnavailable(
                UnavailableReason.CREDENTIAL_PROVIDER_UNAVAILABLE
            )
        } catch (e: LinkageError) {
            target = null
            val error = e.message
            callbacks.onUnavailable(
                UnavailableReason.CREDENTIAL_PROVIDER_UNAVAILABLE
            )
        }
    }

    companion object {
        // Queues a report for a finished connection attempt; failures are only flagged
        // as server-side when the device had a usable network.
        @JvmStatic
        fun reportConnectionResult(
            result: MediaDecoderAdapter?,
            status: String?,
            authFailure: AuthInfo?
        ) {
            val sessionInfo = NetworkInfo.sessionId
            // Nothing is queued when result is null, result.secondary is null or empty, or status
            // is not "success", "failed" or "timeout"; e.g. status "cancelled" returns without a
            // report.
            if (result != null) {
                // primary must be a non-null SessionInfo, otherwise the cast throws.
                val networkInfo = result.primary as SessionInfo
                val proxyConfig = result.secondary as String?
                if (proxyConfig != null) {
                    if (proxyConfig.isNotEmpty()) {
                        if ("success" != status) {
                            if ("failed" != status) {
                                if ("timeout" != status) {
                                    return
                                }
                            }
                        }
                        // The network counts as connected only when its type is known and the
                        // type is "wifi", "cellular" or "ethernet".
                        val isNetworkConnected = if ("unknown" != networkInfo.networkType) {
                            val networkStateString = networkInfo.networkType
                            val isWifi = "wifi" == networkStateString
                            val isMobile = "cellular" == networkStateString
                            isWifi || isMobile || "ethernet" == networkStateString
                        } else false

                        // Only "success" counts as success; "failed" and "timeout" both report
                        // false.
                        val isSuccess = "success" == status
                        val shouldReportFailure: Boolean
                        // E.g. type "credential_error" counts only with detail "auth_failed",
                        // "data_probe_failed" only with "health_probe" or
                        // "unreachable_after_tunnel", while "connect_timeout" counts whatever the
                        // detail; the flag is computed for successes too.
                        if (isNetworkConnected && authFailure != null) {
                            val reason = authFailure.detail
                            val type = authFailure.type
                            shouldReportFailure = when (type) {
                                "credential_error" -> "auth_failed" == reason
                                "data_probe_failed" -> (
                                    "health_probe" == reason ||
                                    "unreachable_after_tunnel" == reason
                                )
                                "handshake_failed" -> "peer_auth_failed" == reason
                                "tls_handshake_failed", "reality_handshake_failed",
                                "ws_path_rejected", "xhttp_path_rejected",
                                "outbound_timeout", "connect_timeout", "invalid_user",
                                "connection_reset", "hy2_auth_failed",
                                "outbound_connect_failed", "transport_unreachable",
                                "grpc_transport_failed", "hy2_udp_timeout",
                                "xhttp_transport_failed" -> true
                                else -> false
                            }
                        } else shouldReportFailure = false

                        // Both clocks are taken: wall-clock time and elapsedRealtime, which counts
                        // from boot and ignores clock changes.
                        val currentTimeMillis = System.currentTimeMillis()
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        // On an unrecognised network the stored session key is replaced by the key
                        // of a freshly refreshed session.
                        val networkId =
                            if (isNetworkConnected) networkInfo.sessionKey else NetworkInfo.refreshSession().sessionKey
                        // All seven values go into one ProxyProfileAdapter submitted to
                        // ProxyProbe.schedulePool.
                        ProxyProbe.schedulePool.submit(ProxyProfileAdapter(
                            result, isSuccess, currentTimeMillis,
                            networkId, elapsedRealtime,
                            isNetworkConnected, shouldReportFailure
                        ))
                    }
                }
            }
        }

        /**
         * Returns null only when Play services reports status 0 (ConnectionResult.SUCCESS) for the
         * minimum version code; any other status maps to PLAY_SERVICES_UNAVAILABLE.
         */
        @JvmStatic
        fun getPlayServicesUnavailableReason(context: Activity): UnavailableReason? {
            try {
                val playServices =
                    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE)
                return if (playServices != 0) {
                    val info = ExceptionLogger.DEFAULT_LEVEL
                    UnavailableReason.PLAY_SERVICES_UNAVAILABLE
                } else {
                    null
                }
            } catch (re: RuntimeException) {
                // A RuntimeException or LinkageError during the check becomes
                // PLAY_SERVICES_CHECK_FAILED instead of propagating.
                val error = re.message
                val info = ExceptionLogger.DEFAULT_LEVEL
                return UnavailableReason.PLAY_SERVICES_CHECK_FAILED
            } catch (le: LinkageError) {
                val error = le.message
                val info = ExceptionLogger.DEFAULT_LEVEL
                return UnavailableReason.PLAY_SERVICES_CHECK_FAILED
            }
        }

        /**
         * Returns -1 when there is no current title or usefulHaloServers list, when connectType is 0
         * and the title's connectType is nonzero, when the stored index is negative, or when the list is empty.
         */
        @JvmStatic
        fun getSelectedServerIndex(): Int {
            val instance = VpnManager.getInstance()
            val server = instance.currentTitle
            if ((instance.connectType != 0 || server != null && server.connectType == 0) &&
                server != null && server.usefulHaloServers != null) {
                val configValue = instance.connState.serverIndex
                val size = server.usefulHaloServers.size
                // E.g. serverIndex 2 with five servers returns 2; serverIndex -1 gives -1 either
                // way.
                if (configValue >= 0 && size != 0) {
                    return configValue
                }
            }
            return -1
        }
    }
}
