package util.functional

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import api.ApiResponse
import app.callback.TaskCallback
import app.callbacks.VpnUtils
import app.core2.TaggedHolder
import app.proxy2.ProxyFallbackListener
import app.remote2.RemoteConfigManager
import app.teltetor.AppRuntimeHelper
import app.teltetor.ServerRuleCache
import app.teltetor.VpnManager
import clock.ServerClock
import com.fenrivel.haloswan.SwanApplication
import com.fenrivel.haloswan.ui.model.HaloServerShort
import app.startup.PortCheckInterceptor
import okhttp3.EventListener
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import probe.NetworkProbe
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.LinkedHashSet
import java.util.Objects
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Wraps a [TaskCallback] for VIP route requests. A gateway error (502/503/504),
 * or an I/O failure without an HTTP response, is not reported to the delegate:
 * start notifications are no longer forwarded and the request is handed to a
 * background task. All other results pass straight through to the delegate.
 */
class ServerRouteFetcher(
    context: Context,
    taskFlag: String,
    headers: HashMap<String, String>,
    params: HashMap<String, String>,
    channel: String,
    delegate: TaskCallback
) : TaskCallback {

    /**
     * Held so isAvailable() can check whether an Activity context is still alive.
     */
    val context = context
    val appId = taskFlag
    /**
     * Copied into a LinkedHashMap, so later changes to the caller's map are not seen here and
     * insertion order is kept.
     */
    val headers = LinkedHashMap(headers)
    val params = LinkedHashMap(params)
    val channel = channel
    @JvmField
    val delegate = delegate

    // Settings id active when this fetcher was created; isAvailable() compares against it.
    val currentAppId: String? =
        VpnManager.getInstance().settings.deviceId

    // Reuse the shared clock if one is set; otherwise estimate the server time
    // from the last sync and anchor it to the current elapsed realtime.
    val clock: ServerClock =
        ServerClock.latest ?: run {
            val manager = VpnManager.getInstance()
            // Example: synced at local 1000 ms with server time 50000 ms, now local 6000 ms, gives
            // serverNow 55000 ms.
            val sinceSync = System.currentTimeMillis() - manager.lastCheckMs
            val serverNow = manager.connectStartMs + sinceSync
            val elapsedRealtime = SystemClock.elapsedRealtime()
            ServerClock(serverNow, elapsedRealtime)
        }

    // Set once a failure has been handed to the background task; later start
    // notifications are then no longer forwarded.
    @Volatile
    var disabled: Boolean = false

    override fun notifyStarted(result: ApiResponse?) {
        if (!disabled) {
            delegate.notifyStarted(result)
        }
    }

    override fun notifyResult(data: Any?, result: ApiResponse?) {
        // Data that is not a List fails this cast with ClassCastException before the delegate sees
        // it.
        delegate.notifyResult(data as List<*>?, result)
    }

    override fun notifyFailed(result: ApiResponse?, e: Throwable?) {
        var shouldRetry = false
        val response = result?.httpResponse
        // Code 0 stands for "no HTTP response". errorResponse leaves the response null below 400,
        // so such results are judged only by the exception type.
        val code: Int = if (response != null) {
            response.code
        } else {
            0
        }
        // Examples: 503 goes to the background task and 404 goes to the delegate. With no
        // response, an IOException goes to the background task and any other throwable goes to the
        // delegate.
        if (code != 0) {
            if (code == 502 || code == 503 || code == 504) {
                shouldRetry = true
            }
        } else {
            shouldRetry = e is IOException
        }
        if (!shouldRetry) {
            delegate.notifyFailed(result, e)
            return
        }
        // Set before the hand-off so start notifications from the background work are not
        // forwarded.
        disabled = true
        executor.execute(com.unity3d.services.ads.a_2(this, 12))
    }

    companion object {
        @JvmField
        val executor: ExecutorService = Executors.newSingleThreadExecutor()

        @JvmField
        val mainHandler: Handler = Handler(Looper.getMainLooper())

        /** Shared HTTP client, built once for all fetchers. */
        @JvmField
        val client: OkHttpClient = run {
            val builder = OkHttpClient.Builder()
            builder.dns(NetworkProbe())
            builder.eventListenerFactory { ProxyFallbackListener(ServerRuleCache.getInstance()) as EventListener }
            builder.addInterceptor(PortCheckInterceptor(SwanApplication.getInstance()))
            builder.followRedirects(false)
            builder.followSslRedirects(false)
            builder.retryOnConnectionFailure(false)
            val unit = TimeUnit.SECONDS
            // Durations in seconds, shared by every fetcher.
            builder.connectTimeout(5L, unit)
            builder.readTimeout(6L, unit)
            builder.writeTimeout(6L, unit)
            builder.build()
        }

        /** Copies [map] and URL-decodes its "key" and "appSign" values. */
        @JvmStatic
        @Throws(UnsupportedEncodingException::class)
        fun decodeParams(map: LinkedHashMap<String, String>): LinkedHashMap<String, String> {
            // Works on a copy so the caller's map keeps its encoded values. Absent keys stay
            // absent, and URLDecoder turns "+" into a space.
            val decoded = LinkedHashMap(map)
            for (key in listOf("key", "appSign")) {
                if (decoded.containsKey(key)) {
                    decoded[key] = URLDecoder.decode(decoded[key], "UTF-8")
                }
            }
            return decoded
        }

        /**
         * Returns "https://host" when [value] resolves to a bare, non-IP host on
         * port 443 without credentials, path, query or fragment; otherwise null.
         */
        @JvmStatic
        fun extractDomain(value: String?): String? {
            try {
                val domainUrl: String = com.bumptech.glide.c_2.E(value!!)
                val uri = domainUrl.toHttpUrl()
                val host = uri.host
                // The ":" test rejects IPv6 literals and the digit-and-dot pattern rejects dotted
                // IPv4, so only named hosts pass.
                val healthy = !host.contains(":")
                    && !host.matches("[0-9.]+".toRegex())
                    && uri.username.isEmpty()
                    && uri.password.isEmpty()
                    && "/" == uri.encodedPath
                    && uri.query == null
                    && uri.fragment == null
                    && uri.port == 443
                if (healthy) return "https://$host"
            } catch (e: Exception) {
            }
            return null
        }

        /** True if [value] resolves to one of the built-in default domains. */
        @JvmStatic
        fun isDefaultHost(value: String?): Boolean {
            val extracted = extractDomain(value)
            for (host in "alpha-route.example,beta-route.example,gamma-route.example,delta-route.example".split(",")) {
                val full = "https://$host"
                // Only the https form can match, because extractDomain returns nothing else.
                if (full == extracted) return true
            }
            return false
        }

        /**
         * Two server domains as https bases, taken from the remote list or the
         * built-in defaults. With four or more entries the second pair is used
         * unless the current country is in the runtime country list.
         */
        @JvmStatic
        fun loadRoutes(): ArrayList<String> {
            var list = RemoteConfigManager.splitCommaList(RemoteConfigManager.getServerDomain())
            // Fewer than two remote entries falls back to the built-in list.
            if (list.size < 2) {
                list = RemoteConfigManager.splitCommaList("alpha-route.example,beta-route.example,gamma-route.example,delta-route.example")
            }
            // With four or more entries, a country in the list gives indices 0..1 and any other
            // country gives 2..3. With two or three entries it is always 0..1.
            val i = if (list.size >= 4) {
                AppRuntimeHelper.getInstance()
                if (AppRuntimeHelper.getVlCountry()
                        .contains(VpnManager.getInstance().currentCountry())) 0 else 2
            } else 0
            val end = minOf(i + 2, list.size)
            // Entries that fail extractDomain are dropped and duplicates collapse, so the result
            // may hold zero, one or two bases.
            val result = LinkedHashSet<String>()
            for (j in i until end) {
                val host = extractDomain(list[j])
                if (host != null) result.add(host)
            }
            return ArrayList(result)
        }

        /**
         * Route candidates: the configured base URL and server domains that are
         * not built-in defaults (at most two together), followed by up to two
         * fixed IP routes.
         */
        @JvmStatic
        fun collectRoutes(): ArrayList<String> {
            val set = LinkedHashSet<String>()
            val base = extractDomain(com.bumptech.glide.c_2.o())
            // The base counts toward the two-domain limit checked below.
            if (base != null && !isDefaultHost(base)) set.add(base)
            for (host in loadRoutes()) {
                if (!isDefaultHost(host) && set.size < 2) {
                    set.add(host)
                }
            }
            val ipSet = LinkedHashSet<String>()
            val appContext = SwanApplication.appContext
            for (raw in "http://203.0.113.10,http://203.0.113.20".split(",")) {
                try {
                    val trimmed = raw.trim()
                    val uri = trimmed.toHttpUrl()
                    val port = uri.port
                    val host = uri.host
                    // Only plain http URLs with no credentials, path, query or fragment are
                    // accepted.
                    if ("http" == uri.scheme && uri.username.isEmpty()
                        && uri.password.isEmpty() && "/" == uri.encodedPath
                        && uri.query == null && uri.fragment == null
                    ) {
                        val parts = host.split(".")
                        if (parts.size == 4 && parts[0].matches("[0-9]{1,3}".toRegex())
                            && parts[0].toInt() <= 255 && parts[1].matches("[0-9]{1,3}".toRegex())
                            && parts[1].toInt() <= 255 && parts[2].matches("[0-9]{1,3}".toRegex())
                            && parts[2].toInt() <= 255 && parts[3].matches("[0-9]{1,3}".toRegex())
                            && parts[3].toInt() <= 255
                        ) {
                            ipSet.add("http://$host${if (port == 80) "" else ":$port"}")
                        }
                    }
                } catch (e: Exception) {
                }
            }
            // Fixed IP routes are added after the domains, so domains are tried first.
            set.addAll(ArrayList(ipSet).subList(0, minOf(2, ipSet.size)))
            return ArrayList(set)
        }

        /**
         * Wraps [body] in a synthetic 200 response and parses it as a
         * [HaloServerShort]; a parse failure marks the result as rejected.
         */
        @JvmStatic
        fun successResponse(body: String): ApiResponse {
            val response = ApiResponse()
            val emptyBody = "".toResponseBody(null)
            val headerList = ArrayList<String>(20)
            val protocol = Protocol.HTTP_1_1
            val requestBuilder = Request.Builder()
            requestBuilder.url("http://localhost/")
            val request = requestBuilder.build()
            val headers = Headers.headersOf(*headerList.toTypedArray())
            val httpResp = Response.Builder().request(request).protocol(protocol).message("OK").code(200)
                .headers(headers).body(emptyBody).build()
            response.httpResponse = httpResp
            try {
                val callback = TaggedHolder(HaloServerShort::class.java)
                callback.parseResponse(response, body)
            } catch (e: Exception) {
                // The response keeps its 200 status even when rejected; resultCode "01" and the
                // error mark the failure.
                response.error = IOException("VIP response rejected")
                response.code = "01"
            }
            return response
        }

        /** Builds a failed result; codes of 400 and above also get a synthetic HTTP error response. */
        @JvmStatic
        fun errorResponse(code: Int): ApiResponse {
            val response = ApiResponse()
            response.statusCode = code
            // Every result built here is a failure with resultCode "04", whatever the code.
            response.code = "04"
            response.error = IOException("VIP route unavailable")
            if (code >= 400) {
                val errorBody = "".toResponseBody("application/json".toMediaType())
                Objects.requireNonNull(errorBody, "body == null")
                if (code < 400) {
                    throw IllegalArgumentException("code < 400: $code")
                }
                val headerList = ArrayList<String>(20)
                val noContentBody = "".toResponseBody(errorBody.contentType())
                val protocol = Protocol.HTTP_1_1
                val requestBuilder = Request.Builder()
                requestBuilder.url("http://localhost/")
                val request = requestBuilder.build()
                if (code < 0) {
                    throw IllegalStateException("code < 0: $code")
                }
                val headers = Headers.headersOf(*headerList.toTypedArray())
                val httpResp = Response.Builder().request(request).protocol(protocol).message("Response.error()").code(code)
                    .headers(headers).body(noContentBody).build()
                response.httpResponse = httpResp
            }
            return response
        }
    }

    /**
     * True while the active settings id still matches the one captured at
     * construction and, if the context is an Activity, that Activity is alive.
     */
    fun isAvailable(): Boolean {
        val current = currentAppId
        // Both a changed settings id and a dead Activity make the fetcher unavailable.
        if (current != null && current == VpnManager.getInstance().settings.deviceId) {
            val ctx = context
            if (ctx !is Activity || VpnUtils.isContextAlive(ctx)) {
                return true
            }
        }
        return false
    }
}
