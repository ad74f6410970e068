/*
 * Collects app, VPN-server and ad context into Bundles and sends them as Firebase Analytics
 * events; it also mirrors runtime phase state into Crashlytics custom keys and log lines. The set*
 * methods update shared volatile phase fields and then call reportCrashlyticsContext, which
 * rereads all of them. Event methods build a Bundle, enrich it with helpers that read VpnManager's
 * current server, and hand it to one of the log* senders. Those senders differ in whether they add
 * server or domain data and whether they catch failures.
 */
package app.callbacks;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.os.BundleKt;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.pay.PurchaseFailureDiagnostics;
import com.fenrivel.haloswan.ui.model.HaloServer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ads2.AdBaseView;
import app.ixsatec.SessionInfo;
import app.proxy2.CachedRecord;
import app.teltetor.CountryRules;
import app.teltetor.ServerRuleCache;
import app.teltetor.VpnManager;
import app.telemetry.ServerSummary;

public abstract class VpnAnalytics {
    /**
     * Filled on first use by getAnalytics; read it through that method, since the field is null
     * until then.
     */
    public static FirebaseAnalytics analytics;
    /**
     * Guards logAppLaunch; compareAndSet lets exactly one caller per process send the launch
     * event, even across threads.
     */
    public static final AtomicBoolean launchLogged = new AtomicBoolean(false);
    /**
     * The phase fields are volatile so values written on one thread are seen by
     * reportCrashlyticsContext on another. They start empty, and the setters store only sanitized
     * text of at most 120 characters.
     */
    public static volatile String processName = "";
    public static volatile String startupPhase = "";
    public static volatile String remotePhase = "";
    public static volatile String lastActivity = "";
    public static volatile String vpnState = "";

    static {
        new ThreadLocal<>();
    }

    /**
     * Prefers the profile's name and region and falls back to the session's sessionName and
     * serverKey when the profile value is empty or the profile is null. For example, with profile
     * and session both null, attempt_id is "unattributed" and node_uid is "". Profile-only keys
     * are skipped when profile is null.
     */
    public static void addAttributionParams(Bundle bundle, ServerSummary profile, SessionInfo session) {
        String attemptId;
        String serverKey;
        String attemptName = profile != null ? profile.name : null;
        String region = profile != null ? profile.region : null;
        if (TextUtils.isEmpty(attemptName) && session != null) {
            attemptName = session.sessionName;
        }
        if (TextUtils.isEmpty(region) && session != null) {
            region = session.serverKey;
        }
        if (TextUtils.isEmpty(attemptName)) {
            attemptId = "unattributed";
        } else {
            attemptId = attemptName;
        }
        bundle.putString("attempt_id", attemptId);
        if (region == null) {
            serverKey = "";
        } else {
            serverKey = region;
        }
        bundle.putString("node_uid", serverKey);
        if (profile != null) {
            String source = profile.source;
            String id = profile.id;
            if (!TextUtils.isEmpty(id)) {
                bundle.putString("flow_id", id);
            }
            if (!TextUtils.isEmpty(source)) {
                bundle.putString("connection_id", source);
            }
            // client_country and network_type are written even when null, unlike flow_id and
            // connection_id, which are skipped when empty.
            bundle.putString("client_country", profile.alpn);
            bundle.putString("network_type", profile.userAgent);
        }
    }

    // Flattens line breaks and caps the length at 120 characters
    public static String sanitizeForLog(String str) {
        String result;
        if (str == null) {
            return "";
        }
        String singleLine = str.replace('\n', ' ').replace('\r', ' ');
        // Truncation counts UTF-16 chars, so a 130-char line keeps chars 0 to 119 and a 50-char
        // line is returned unchanged.
        if (singleLine.length() > 120) {
            result = singleLine.substring(0, 120);
        } else {
            result = singleLine;
        }
        return result;
    }

    /**
     * An empty phase keeps the previous value but still re-reports, so a null call just refreshes
     * the Crashlytics keys; the other setters behave the same way.
     */
    public static void setStartupPhase(String phase) {
        if (!TextUtils.isEmpty(phase)) {
            startupPhase = sanitizeForLog(phase);
        }
        reportCrashlyticsContext("startup:" + startupPhase);
    }

    public static void setRemotePhase(String phase) {
        if (!TextUtils.isEmpty(phase)) {
            remotePhase = sanitizeForLog(phase);
        }
        reportCrashlyticsContext("remote:" + remotePhase);
    }

    public static void setLastActivity(String activity) {
        if (!TextUtils.isEmpty(activity)) {
            lastActivity = sanitizeForLog(activity);
        }
        reportCrashlyticsContext("activity:" + lastActivity);
    }

    public static void setVpnState(String state) {
        if (!TextUtils.isEmpty(state)) {
            vpnState = sanitizeForLog(state);
        }
        // Unlike the other setters, the log message is the bare state with no prefix.
        reportCrashlyticsContext("" + vpnState);
    }

    /**
     * Writes every phase field and the foreground flag as custom keys. If message is non-empty, it
     * then appends one log line combining the message with the current phases. RuntimeException
     * and LinkageError, for example from Firebase not being initialized, are swallowed so they do
     * not reach the caller.
     */
    public static void reportCrashlyticsContext(String message) {
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("processName", sanitizeForLog(processName));
            CountryRules countryRules = CountryRules.getInstance();
            AtomicBoolean appForeground = countryRules.appForeground;
            crashlytics.setCustomKey("appForeground", appForeground.get());
            crashlytics.setCustomKey("startupPhase", sanitizeForLog(startupPhase));
            crashlytics.setCustomKey("remotePhase", sanitizeForLog(remotePhase));
            crashlytics.setCustomKey("lastActivity", sanitizeForLog(lastActivity));
            crashlytics.setCustomKey("vpnState", sanitizeForLog(vpnState));
            if (!TextUtils.isEmpty(message)) {
                // Example line: runtime_context startup:init startupPhase=init remotePhase=
                // vpnState=connected appForeground=true.
                StringBuilder sb = new StringBuilder();
                sb.append("runtime_context ");
                sb.append(sanitizeForLog(message));
                sb.append(" startupPhase=");
                sb.append(sanitizeForLog(startupPhase));
                sb.append(" remotePhase=");
                sb.append(sanitizeForLog(remotePhase));
                sb.append(" vpnState=");
                sb.append(sanitizeForLog(vpnState));
                sb.append(" appForeground=");
                CountryRules countryRules2 = CountryRules.getInstance();
                AtomicBoolean appForeground2 = countryRules2.appForeground;
                sb.append(appForeground2.get());
                crashlytics.log(sb.toString());
            }
        } catch (RuntimeException | LinkageError e) {
        }
    }

    // Reported only once per process
    public static void logAppLaunch() {
        boolean first = launchLogged.compareAndSet(false, true);
        if (!first) {
            return;
        }
        Bundle bundle = new Bundle();
        String simCountry = VpnManager.getInstance().settings.simCountry;
        String deviceCountry = VpnManager.getInstance().settings.deviceCountry;
        String serverCountry = VpnManager.getInstance().settings.serverCountry;
        String timezoneCountry = VpnUtils.getTimezoneCountry();
        // detectCountry combines the four candidate countries into a DefaultLabel; its name
        // becomes user_country and its label becomes country_source, while the raw candidates are
        // sent as well.
        DefaultLabel countryLabel = VpnUtils.detectCountry(simCountry, serverCountry, timezoneCountry, deviceCountry);
        bundle.putString("user_country", countryLabel.name);
        bundle.putString("country_source", countryLabel.label);
        bundle.putString("sim_country", simCountry);
        bundle.putString("server_country", serverCountry);
        bundle.putString("timezone_country", timezoneCountry);
        bundle.putString("device_country", deviceCountry);
        // The schema version tags this parameter layout for whoever reads the events.
        bundle.putLong("country_schema_ver", 3L);
        // logEventWithDomain adds domain_source but no server parameters.
        logEventWithDomain(bundle, "vpn_app_launch");
    }

    /**
     * When cachedRecord is null, request_ip and request_way are omitted. costTime is passed
     * through as a string, and logVpnEvent appends the current server parameters.
     */
    public static void logRequestSuccess(String host, String path, String costTime, CachedRecord cachedRecord) {
        Bundle bundle = new Bundle();
        bundle.putString("request_host", host);
        bundle.putString("request_path", path);
        if (cachedRecord != null) {
            bundle.putString("request_ip", cachedRecord.value);
            bundle.putString("request_way", cachedRecord.way);
        }
        bundle.putString("request_cost_time", costTime);
        logVpnEvent(bundle, "vpn_request_success");
    }

    /**
     * ad must be non-null, because its fields are read before putAdParams' own null check. Type-2
     * ads that pass the name check first get a short event with basic server params and the ad tag
     * through logEventRaw. Every ad then gets a full event with server and ad params through
     * logVpnEvent. That call runs putVpsParams again, refreshing vps_timestamp.
     */
    public static void logAdShow(AdBaseView ad) {
        if (ad.adType == 2 && ad.adName.contains("admob") && ad.adName.startsWith("")) {
            Bundle bundle = new Bundle();
            putVpsBasicParams(bundle);
            putAdTag(bundle, ad);
            logEventRaw(bundle, "app_ad_show");
        }
        Bundle bundle2 = new Bundle();
        putVpsParams(bundle2);
        putAdParams(bundle2, ad);
        logVpnEvent(bundle2, "");
    }

    /**
     * Same two-event pattern as logAdShow, applied to ad loads.
     */
    public static void logAdLoad(AdBaseView ad) {
        if (ad.adType == 2 && ad.adName.contains("admob") && ad.adName.startsWith("")) {
            Bundle bundle = new Bundle();
            putVpsBasicParams(bundle);
            putAdTag(bundle, ad);
            logEventRaw(bundle, "app_ad_load");
        }
        Bundle bundle2 = new Bundle();
        putVpsParams(bundle2);
        putAdParams(bundle2, ad);
        logVpnEvent(bundle2, "");
    }

    /**
     * Same two-event pattern as logAdShow, applied to ad clicks.
     */
    public static void logAdClick(AdBaseView ad) {
        if (ad.adType == 2 && ad.adName.contains("admob") && ad.adName.startsWith("")) {
            Bundle bundle = new Bundle();
            putVpsBasicParams(bundle);
            putAdTag(bundle, ad);
            logEventRaw(bundle, "app_ad_click");
        }
        Bundle bundle2 = new Bundle();
        putVpsParams(bundle2);
        putAdParams(bundle2, ad);
        logVpnEvent(bundle2, "");
    }

    /**
     * Same pattern as logAdShow, with error_msg added to both events.
     */
    public static void logAdLoadFailure(AdBaseView ad, String errorMsg) {
        if (ad.adType == 2 && ad.adName.contains("admob") && ad.adName.startsWith("")) {
            Bundle bundle = new Bundle();
            putVpsBasicParams(bundle);
            putAdTag(bundle, ad);
            bundle.putString("error_msg", errorMsg);
            logEventRaw(bundle, "app_ad_load_fail");
        }
        Bundle bundle2 = new Bundle();
        putVpsParams(bundle2);
        putAdParams(bundle2, ad);
        bundle2.putString("error_msg", errorMsg);
        logVpnEvent(bundle2, "vpn_ad_load_fail");
    }

    /**
     * logPurchaseEvent adds device id, SIM country and timestamp before sending.
     */
    public static void logRestorePurchaseFailure(String errorMsg) {
        Bundle bundle = new Bundle();
        bundle.putString("error_msg", errorMsg);
        logPurchaseEvent(bundle, "vpn_restore_purchase_fail");
    }

    /**
     * Only response codes other than 0 and 1 produce an event. For those, the lowercased stage
     * name, a google_play error domain and the numeric code are added. For example, code 7 with a
     * stage whose name() is QUERY gives stage=query and error_code=7. responseCode must be
     * non-null, since it is unboxed.
     */
    public static void reportPurchaseFailure(String errorMsg, PurchaseFailureDiagnostics.Stage stage, Integer responseCode) {
        Map<String, String> failureParams;
        if (responseCode.intValue() != 0 && responseCode.intValue() != 1) {
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("stage", stage.name().toLowerCase(Locale.ROOT));
            params.put("error_domain", "google_play");
            params.put("error_code", Integer.toString(responseCode.intValue()));
            failureParams = Collections.unmodifiableMap(params);
        } else {
            failureParams = Collections.emptyMap();
        }
        // An empty map means the code was 0 or 1, so nothing is logged.
        if (!failureParams.isEmpty()) {
            Bundle bundle = BundleKt.bundleOf(new kotlin.Pair("error_msg", errorMsg));
            for (Map.Entry<String, String> entry : failureParams.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            logPurchaseEvent(bundle, "vpn_in_app_purchase_fail");
        }
    }

    /**
     * Empty messages are dropped; other messages are flattened and cut to 120 chars, and
     * Crashlytics failures are swallowed.
     */
    public static void logCrashlyticsMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        try {
            FirebaseCrashlytics.getInstance().log(sanitizeForLog(message));
        } catch (RuntimeException | LinkageError e) {
        }
    }

    /**
     * Writes into the caller's bundle before sending; unlike logEventSafely, exceptions from
     * Firebase propagate to the caller.
     */
    public static void logPurchaseEvent(Bundle bundle, String event) {
        bundle.putString("device_id", VpnManager.getInstance().settings.deviceId);
        bundle.putString("user_country", VpnManager.getInstance().settings.simCountry);
        bundle.putString("event_timestamp", "" + System.currentTimeMillis());
        getAnalytics().logEvent(event, bundle);
    }

    public static void logAdLoadSuccess(AdBaseView ad) {
        if (ad.adType == 2 && ad.adName.contains("admob") && ad.adName.startsWith("")) {
            Bundle bundle = new Bundle();
            putVpsBasicParams(bundle);
            putAdTag(bundle, ad);
            logEventRaw(bundle, "app_ad_load_success");
        }
        Bundle bundle2 = new Bundle();
        putVpsParams(bundle2);
        putAdParams(bundle2, ad);
        logVpnEvent(bundle2, "vpn_ad_load_success");
    }

    public static void logAdShowFailure(AdBaseView ad, String errorMsg) {
        if (ad.adType == 2 && ad.adName.contains("admob") && ad.adName.startsWith("")) {
            Bundle bundle = new Bundle();
            putVpsBasicParams(bundle);
            putAdTag(bundle, ad);
            bundle.putString("error_msg", errorMsg);
            logEventRaw(bundle, "app_ad_show_fail");
        }
        Bundle bundle2 = new Bundle();
        putVpsParams(bundle2);
        putAdParams(bundle2, ad);
        bundle2.putString("error_msg", errorMsg);
        logVpnEvent(bundle2, "vpn_ad_show_fail");
    }

    /**
     * adType maps to a label: 0 is banner, 2 interstitial, 3 reward, 4 appopen, 5 bannerReport and
     * 6 bannerDialog. Any other value, including 1, becomes native. A null ad adds nothing.
     */
    public static void putAdParams(Bundle bundle, AdBaseView ad) {
        String adType;
        if (ad == null) {
            return;
        }
        int type = ad.adType;
        if (type != 0) {
            if (type != 2) {
                if (type != 3) {
                    if (type != 4) {
                        if (type == 5) {
                            adType = "bannerReport";
                        } else if (type != 6) {
                            adType = "native";
                        } else {
                            adType = "bannerDialog";
                        }
                    } else {
                        adType = "appopen";
                    }
                } else {
                    adType = "reward";
                }
            } else {
                adType = "interstitial";
            }
        } else {
            adType = "banner";
        }
        bundle.putString("ad_type", adType);
        // The level is sent as a string; for example level 3 becomes "3".
        bundle.putString("ad_level", "" + ad.level);
        bundle.putString("ad_tag", ad.adTitle);
        bundle.putString("ad_name", ad.adName);
        bundle.putString("", ad.adTag);
        String mediation = "";
        int subtype = ad.adSubtype;
        if (subtype != 0) {
            if (subtype != 2) {
                if (subtype == 3) {
                    mediation = "";
                }
            } else {
                mediation = "";
            }
        } else {
            mediation = "";
        }
        bundle.putString("mediation", mediation);
        // ad_platform takes the ad's own mediation type when it is set, otherwise a fixed
        // comma-separated list.
        if (!TextUtils.isEmpty(ad.adMediationType)) {
            bundle.putString("ad_platform", ad.adMediationType);
            return;
        }
        bundle.putString("ad_platform", "admob,unity,ironsource");
    }

    public static void putAdTag(Bundle bundle, AdBaseView ad) {
        if (ad == null) {
            return;
        }
        bundle.putString("ad_tag", ad.adTitle);
    }

    /**
     * Defaults keep both keys present: an empty role becomes "default" and an empty ping ratio
     * becomes "0.00". A null server adds nothing.
     */
    public static void putServerRoleParams(Bundle bundle, HaloServer haloServer) {
        if (haloServer == null) {
            return;
        }
        String role = haloServer.connectRole;
        if (TextUtils.isEmpty(role)) {
            role = "default";
        }
        bundle.putString("connect_role", role);
        String ratio = haloServer.pingRatio;
        if (TextUtils.isEmpty(ratio)) {
            ratio = "0.00";
        }
        bundle.putString("ping_ratio", ratio);
    }

    // Resolves the effective protocol and port of the server
    public static void putProtocolParams(Bundle bundle, HaloServer haloServer) {
        if (haloServer == null) {
            return;
        }
        // When the server reports no current protocol, the preferred one from VpnUtils is used.
        String currentProtocol = haloServer.getCurrentProtocol();
        if (TextUtils.isEmpty(currentProtocol)) {
            currentProtocol = VpnUtils.getPreferredProtocol(haloServer);
        }
        String protocolLabel = "";
        // The "old" protocol is replaced by one derived from the server itself. Legacy servers
        // with a positive WebSocket, gRPC or XHTTP port are checked first. After that,
        // serverProtocol and raySslSecurity choose among serverProtocol itself, hysteria2, reality
        // and tls.
        if ("old".equals(currentProtocol)) {
            int wsPort;
            if ("".equals(haloServer.rayNet)) {
                if (VpnUtils.isBlankString(haloServer.serverCfDomain)) {
                    wsPort = haloServer.serverPort;
                } else {
                    int portWs = haloServer.serverPortWs;
                    // A non-positive WebSocket port is normalized to 0, so wsPort > 0 only when a
                    // real port is configured.
                    wsPort = portWs <= 0 ? 0 : portWs;
                }
            } else {
                int portWs = haloServer.serverPortWs;
                wsPort = portWs <= 0 ? 0 : portWs;
            }
            if (isLegacyServer(haloServer) && wsPort > 0 && "".equals(haloServer.rayNet)) {
                currentProtocol = "";
            } else if (isLegacyServer(haloServer) && haloServer.serverPortGrpc > 0 && "".equals(haloServer.rayNet)) {
                currentProtocol = "";
            } else if (isLegacyServer(haloServer) && haloServer.serverPortXhttp > 0 && "".equals(haloServer.rayNet)) {
                currentProtocol = "";
            } else if (!"".equals(haloServer.serverProtocol) && !"".equals(haloServer.serverProtocol)
                    && !"".equals(haloServer.serverProtocol)) {
                if (!"".equals(haloServer.serverProtocol) && !"".equals(haloServer.serverProtocol)) {
                    if (!"".equals(haloServer.serverProtocol)) {
                        if (!"".equals(haloServer.serverProtocol) && !"".equals(haloServer.serverProtocol)) {
                            currentProtocol = haloServer.serverProtocol;
                        } else {
                            currentProtocol = "hysteria2";
                        }
                    } else if (!"tls".equals(haloServer.raySslSecurity)) {
                        currentProtocol = "reality";
                    } else {
                        currentProtocol = "tls";
                    }
                } else {
                    currentProtocol = "tls";
                }
            } else {
                currentProtocol = "";
            }
        }
        // Each protocol uses its own port field when it is positive and otherwise falls back to
        // serverPort. For example, reality with serverPortReality 0 and serverPort 443 yields 443.
        int port;
        if ("".equals(currentProtocol)) {
            int portXhttp = haloServer.serverPortXhttp;
            if (portXhttp > 0) {
                port = portXhttp;
            } else {
                port = haloServer.serverPort;
            }
        } else if ("".equals(currentProtocol)) {
            int portWs;
            if ("".equals(haloServer.rayNet)) {
                if (VpnUtils.isBlankString(haloServer.serverCfDomain)) {
                    portWs = haloServer.serverPort;
                } else {
                    int configuredWs = haloServer.serverPortWs;
                    portWs = configuredWs <= 0 ? 0 : configuredWs;
                }
            } else {
                int configuredWs = haloServer.serverPortWs;
                portWs = configuredWs <= 0 ? 0 : configuredWs;
            }
            port = portWs;
        } else {
            if ("".equals(currentProtocol)) {
                int portGrpc = haloServer.serverPortGrpc;
                port = portGrpc > 0 ? portGrpc : haloServer.serverPort;
            } else if ("reality".equals(currentProtocol)) {
                int portReality = haloServer.serverPortReality;
                port = portReality > 0 ? portReality : haloServer.serverPort;
            } else if ("tls".equals(currentProtocol)) {
                int portTls = haloServer.serverPortTls;
                port = portTls > 0 ? portTls : haloServer.serverPort;
            } else if ("hysteria2".equals(currentProtocol)) {
                int portHy2 = haloServer.serverPortHy2;
                port = portHy2 > 0 ? portHy2 : haloServer.serverPort;
            } else {
                if ("".equals(currentProtocol)) {
                    int portIk = haloServer.serverPortIk;
                    port = portIk > 0 ? portIk : haloServer.serverPort;
                } else {
                    port = haloServer.serverPort;
                }
            }
        }
        String emptyPort = "";
        if (TextUtils.isEmpty(currentProtocol)) {
            protocolLabel = "";
        } else if (!"".equals(currentProtocol) && !"".equals(currentProtocol)
                && !"".equals(currentProtocol) && !"".equals(currentProtocol)) {
            if (!"".equals(currentProtocol) && !"".equals(currentProtocol)) {
                protocolLabel = !"".equals(currentProtocol) && !"".equals(currentProtocol)
                        ? "".equals(currentProtocol) ? "reality" : currentProtocol : "tls";
            }
        } else {
            protocolLabel = "";
        }
        bundle.putString("new_vps_protocol", protocolLabel);
        // A port of 0 or less is sent as an empty string rather than "0".
        bundle.putString("new_vps_port", port > 0 ? String.valueOf(port) : emptyPort);
    }

    /**
     * Adds nothing when there is no current server. Otherwise it adds the address, domain and
     * protocol, then the protocol/port and role parameters.
     */
    public static void putVpsBasicParams(Bundle bundle) {
        if (VpnManager.getInstance().currentServer == null) {
            return;
        }
        HaloServer server = VpnManager.getInstance().currentServer;
        bundle.putString("", server.serverIp);
        bundle.putString("out_ip", server.serverOutIp);
        bundle.putString("vps_domain", server.serverDomain);
        bundle.putString("vps_protocol", server.serverProtocol);
        putProtocolParams(bundle, server);
        putServerRoleParams(bundle, server);
    }

    /**
     * vps_timestamp is added even without a current server; every other key here needs VpnManager
     * to have one.
     */
    public static void putVpsParams(Bundle bundle) {
        String location;
        bundle.putString("vps_timestamp", "" + System.currentTimeMillis());
        if (VpnManager.getInstance().currentServer != null) {
            HaloServer server = VpnManager.getInstance().currentServer;
            // Location starts as "country - city". When the country differs from the server name,
            // that name and a closing parenthesis are appended.
            location = server.serverCountry + " - " + server.serverCity;
            String serverCountry = server.serverCountry;
            if (serverCountry != null && !serverCountry.equals(server.serverName)) {
                StringBuilder builder = new StringBuilder(location).append("");
                location = builder.append(server.serverName).append(")").toString();
            }
            bundle.putString("", location);
            int listSource = VpnManager.getInstance().connectStep;
            // connectStep maps to list_source: 2 gives remote, 3 fix, 4 server_cache, and any
            // other value server.
            bundle.putString("list_source", listSource != 2 ? listSource != 3 ? listSource != 4 ? "server" : "server_cache" : "fix" : "remote");
            bundle.putString("", server.serverIp);
            bundle.putString("vps_domain", server.serverDomain);
            bundle.putString("vps_country", server.serverCountryCode);
            bundle.putString("vps_protocol", server.serverProtocol);
            putProtocolParams(bundle, server);
            bundle.putString("user_country", VpnManager.getInstance().settings.simCountry);
            bundle.putString("vps_ping_result", "" + server.pingResult2);
            putServerRoleParams(bundle, server);
            bundle.putString("", server.rayNet);
        }
    }

    /**
     * Creates the instance from SwanApplication.appContext on the first call and reuses it
     * afterwards.
     */
    public static FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(SwanApplication.appContext);
        }
        return analytics;
    }

    /**
     * Used by putProtocolParams to decide whether alternate ports override the "old" protocol.
     */
    public static boolean isLegacyServer(HaloServer haloServer) {
        return "".equals(haloServer.serverProtocol) || "".equals(haloServer.serverProtocol);
    }

    /**
     * Builds a schema-9 probe event: attribution params first, then the probe outcome. Null
     * strings are replaced by defaults such as unknown, none, SOCKS_NEGOTIATION_FAILED and
     * HTTP_FAILED. profile must be non-null, because transport, flow and fingerprint are read from
     * it directly. The event goes through logEventSafely.
     */
    public static void logCoreProbe(ServerSummary profile, SessionInfo session, String protocol, String runtimeMode, String security, String flow, String decision, String winner, boolean socksOk, long socksMs, String socksCode, String socksErrorSignature, boolean httpOk, long httpMs, String httpCode, int connectCount) {
        String coreVersion;
        String protocolName;
        String socksResult;
        Bundle bundle = new Bundle();
        bundle.putLong("schema_ver", 9L);
        addAttributionParams(bundle, profile, session);
        if (session != null) {
            coreVersion = session.outboundTag;
        } else {
            coreVersion = profile.transport;
        }
        bundle.putString("core_version", coreVersion);
        if (protocol == null) {
            protocolName = "unknown";
        } else {
            protocolName = protocol;
        }
        bundle.putString("new_vps_protocol", protocolName);
        bundle.putString("server_runtime_mode", runtimeMode);
        if (security == null) {
            security = "none";
        }
        bundle.putString("stream_security", security);
        bundle.putString("transport", profile.flow);
        bundle.putString("transport_profile", profile.fingerprint);
        if (flow == null) {
            flow = "";
        }
        bundle.putString("flow", flow);
        bundle.putString("decision", decision);
        bundle.putString("probe_strategy", "socks_race_https_http");
        bundle.putString("winner", winner);
        bundle.putLong("socks_ok", socksOk ? 1L : 0L);
        // Timings are clamped to at least -1, so socksMs -5 is sent as -1; connect_count is
        // clamped to at least 0.
        bundle.putLong("socks_ms", Math.max(-1L, socksMs));
        if (socksCode == null) {
            socksResult = "SOCKS_NEGOTIATION_FAILED";
        } else {
            socksResult = socksCode;
        }
        bundle.putString("socks_code", socksResult);
        if (socksErrorSignature == null) {
            socksErrorSignature = "";
        }
        bundle.putString("socks_error_signature", socksErrorSignature);
        bundle.putLong("http_ok", httpOk ? 1L : 0L);
        bundle.putLong("http_ms", Math.max(-1L, httpMs));
        if (httpCode == null) {
            httpCode = "HTTP_FAILED";
        }
        bundle.putString("http_code", httpCode);
        bundle.putLong("connect_count", Math.max(0, connectCount));
        logEventSafely(bundle, "vpn_core_probe");
    }

    /**
     * Sends the bundle as given, with no server or domain params and without catching errors.
     */
    public static void logEventRaw(Bundle bundle, String event) {
        getAnalytics().logEvent(event, bundle);
        SwanApplication.getInstance().getClass();
    }

    /**
     * Skips sending entirely while appContext is null. Otherwise any Throwable from Firebase is
     * logged to Logcat and swallowed, except VirtualMachineError and ThreadDeath, which are
     * rethrown. The same rule guards the Log.e call itself.
     */
    public static void logEventSafely(Bundle bundle, String event) {
        Context context = SwanApplication.appContext;
        Handler mainThreadHandler = AppHandlers.mainHandler;
        if (context != null) {
            try {
                getAnalytics().logEvent(event, bundle);
            } catch (Throwable error) {
                if (error instanceof VirtualMachineError) {
                    throw ((VirtualMachineError) error);
                }
                if (error instanceof ThreadDeath) {
                    throw ((ThreadDeath) error);
                }
                try {
                    Log.e("VpnHealthAnalytics", "Firebase event failed: " + event + " (" + error.getClass().getSimpleName() + ")", error);
                } catch (Throwable logError) {
                    if (logError instanceof VirtualMachineError) {
                        throw ((VirtualMachineError) logError);
                    }
                    if (logError instanceof ThreadDeath) {
                        throw ((ThreadDeath) logError);
                    }
                }
            }
        }
    }

    /**
     * Adds domain_source from ServerRuleCache but no server parameters.
     */
    public static void logEventWithDomain(Bundle bundle, String event) {
        bundle.putString("domain_source", ServerRuleCache.getInstance().source);
        getAnalytics().logEvent(event, bundle);
    }

    /**
     * Adds the full server parameters and domain_source before sending; the request and ad events
     * go through here.
     */
    public static void logVpnEvent(Bundle bundle, String event) {
        putVpsParams(bundle);
        bundle.putString("domain_source", ServerRuleCache.getInstance().source);
        getAnalytics().logEvent(event, bundle);
    }
}
