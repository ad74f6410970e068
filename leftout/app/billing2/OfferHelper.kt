// Lines moved out of src/main/java/app/billing2/OfferHelper.kt: the library roles (Crashlytics
// breadcrumbs, OkHttp connection planning, content info, coroutine and HTTP callbacks, Dagger
// providers, BottomAppBar insets, SQLite driver, WebVTT parsing, GhostView and menu callbacks,
// audio renderer, pull-to-refresh API callbacks, Play services), which no app code constructs, with
// the interfaces the class implemented, their imports, their constructors and companion members.
// Also kind 19 (an auth StateFactory), which no app code constructs any more. Not compiled.

import android.content.ClipData
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Pair
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.l0_2
import app.adapters.ByteReader
import app.adapters.CacheGuard
import app.adapters.DeviceInfo
import app.adapters.ValueConsumer
import app.ads.AdCallback2
import app.analytics.BreadcrumbSource
import app.api.ApiResponse
import app.audio.AudioEventTask
import app.audio.AudioRenderer
import app.callback.TaskCallback
import app.callback2.BundleListener
import app.charset.CharsetConstants
import app.common.SharedInstance
import app.common.ValueHolder
import app.compat.PlatformApis
import app.component.ComponentHolder
import app.config.EventLogger
import app.config.LegacyFileSet
import app.config.LogEventTask
import app.core.DispatchTask
import app.core.OnceRunner
import app.coroutines.PendingContinuation
import app.crash.BreadcrumbSink
import app.crash.BreadcrumbWriteTask
import app.cue.CueBuilder
import app.cue.SubtitleCue
import app.device.ConnectionFinder
import app.device.ConnectionPlanner
import app.device.OpenConnection
import app.di.Provider
import app.events.EventRelay
import app.factory.ProvisionChecks
import app.holder.ProviderHolder
import app.http.CallInvocation
import app.http.HttpCall
import app.http.HttpCallback
import app.http.HttpResponse
import app.http.request.ApiService
import app.inject.InstanceSource
import app.menu.MenuCallback
import app.menu.MenuModel
import app.provider.InstanceProvider
import app.provider.ProviderFactory
import recycler.UltimateRecyclerAdapter
import app.session.Session
import app.state.StateFactory
import app.storage.EventSchemaHelper
import app.subtitle.ParseOptions
import app.subtitle.SubtitleParser
import app.subtitle.TimedCues
import app.text.StringUtils
import app.transition.GhostViewHandle
import app.util.AssertUtil
import app.video.FrameListener
import app.video.VideoRenderer
import app.view.ContentBuilder
import app.view.ContentPayload
import app.view.WindowInsetsCompat
import app.webvtt.CueInfoBuilder
import app.webvtt.CueParser
import app.work.Cancellable
import app.work.CancellableHandle
import com.android.billingclient.api.b0_2
import com.google.android.gms.common.api.internal.zabe
import com.google.android.gms.common.internal.zaj
import com.google.android.gms.measurement.internal.zzic
import com.google.android.gms.measurement.internal.zzji
import com.google.android.gms.measurement.internal.zzjl
import com.google.android.gms.measurement.internal.zzpg
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.internal.j0
import com.google.android.material.internal.k0_2
import com.google.android.material.navigation.s_2
import com.fenrivel.haloswan.views.pulltorefresh.PullToRefreshRecyclerView
import com.fenrivel.haloswan.views.pulltorefresh.PullToRefreshResultType
import com.fenrivel.haloswan.views.ultimaterecyclerview.UltimateRecyclerAdapterFooterStatus
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.KotlinNullPointerException
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import sqlite.SqlConnection
import sqlite.SqlDriver
import sqlite.helper.DatabaseOpenHelper

// class OfferHelper : MenuCallback, EventLogger, zaj, j0, FrameListener, InstanceSource, ComponentHolder, SqlDriver, ProviderFactory, HttpCallback, SubtitleParser, ConnectionFinder, GhostViewHandle, BundleListener, BreadcrumbSource, TaskCallback, Provider, ContentBuilder {

    constructor(owner: androidx.lifecycle.u_2) {
        kind = 4
        target = WeakReference(owner)
    }

    constructor(openHelper: DatabaseOpenHelper) {
        kind = 15
        target = openHelper
    }

    /**
     * Kinds 19 and 20 get their own target. Every other kind gets the list that buildPayload
     * serializes.
     */
    constructor(kind: Int) {
        this.kind = kind
        target = when (kind) {
            19 -> StateFactory.newInstance()
            20 -> ByteReader()
            else -> LinkedList<Pair<String, String>>()
        }
    }

    constructor(data: ClipData, flags: Int) {
        kind = 28
        target = PlatformApis.createBuilder(data, flags)
    }

    /**
     * With no registered sink the event is dropped without notice.
     */
    override fun onEvent(str: String, bundle: Bundle) {
        val sink = target as BreadcrumbSink?
        if (sink != null) {
            try {
                val message = "\$A\$:" + toBreadcrumbJson(bundle, str)
                val core = sink.core
                // The timestamp is relative to core.startTime, and the write runs on the disk
                // executor rather than the calling thread.
                val timestamp = System.currentTimeMillis() - core.startTime
                core.executors.diskExecutor.submit(BreadcrumbWriteTask(core, timestamp, message))
                return
            } catch (e: JSONException) {
                // Events that fail to serialize are logged and dropped, not rethrown.
                Log.w("FirebaseCrashlytics", "Unable to serialize Firebase Analytics event to breadcrumb.", null)
                return
            }
        }
    }

    override fun setBreadcrumbReceiver(receiver: BreadcrumbSink) {
        target = receiver
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Registered Firebase Analytics event receiver for breadcrumbs", null)
        }
    }

    override fun getSession(): ConnectionPlanner {
        return target as ConnectionPlanner
    }

    /**
     * Keeps trying plans until the call is canceled. Cancelling always ends in
     * IOException("Canceled"), even if earlier failures were recorded.
     */
    override fun execute(): OpenConnection {
        var failure: IOException? = null
        while (!(target as ConnectionPlanner).call.canceled) {
            try {
                val plan = (target as ConnectionPlanner).plan()
                if (!plan.isReady) {
                    var step = plan.connect()
                    // connectFurther is tried only when connect gave neither a next plan nor a
                    // failure.
                    if (step.nextPlan == null && step.failure == null) {
                        step = plan.connectFurther()
                    }
                    val next = step.nextPlan
                    val error = step.failure
                    if (error != null) {
                        throw error
                    }
                    // A follow-up plan goes to the front of deferredPlans so the next plan() call
                    // can return it first.
                    if (next != null) {
                        (target as ConnectionPlanner).deferredPlans.addFirst(next)
                        continue
                    }
                }
                return plan.complete()
            } catch (e: IOException) {
                // The first IOException is kept and is the one thrown. Later failures are passed
                // with it to b0_2.b.
                if (failure == null) failure = e else b0_2.b(failure, e)
                if (!(target as ConnectionPlanner).canRetry(null)) throw failure!!
            }
        }
        throw IOException("Canceled")
    }

    override fun onChildAttached(group: ViewGroup, child: View) {
    }

    override fun build(): ContentPayload {
        return ContentPayload(OfferStore((target as ContentInfo.Builder).build()))
    }

    override fun onFailure(call: HttpCall, th: Throwable) {
        (target as PendingContinuation<Any?>).resumeWith(Result.failure(th))
    }

    /**
     * Kinds 14 and 16 build new objects on each call. Every other kind returns the holder's value
     * after ProvisionChecks.checkProvided.
     */
    override fun get(): Any {
        return when (kind) {
            14 -> {
                val context = (target as Provider).get() as Context
                val intValue = Integer.valueOf(EventSchemaHelper.schemaVersion)
                EventSchemaHelper(context, "com.google.android.datatransport.events", intValue)
            }
            16 -> {
                val cancellable = (target as InstanceProvider).get() as Cancellable
                CancellableHandle(cancellable)
            }
            else -> {
                val value = (target as ProviderHolder).value as SharedInstance
                ProvisionChecks.checkProvided(value)
                value
            }
        }
    }

    /**
     * The insets are returned unchanged. Only a change to the left or right value cancels the
     * running animations and re-runs I() and H(). A bottom change alone does not.
     */
    override fun k(view: View, insets: WindowInsetsCompat, padding: k0_2): WindowInsetsCompat {
        val appBar = target as BottomAppBar
        var leftChanged = false
        if (appBar.k0) {
            appBar.q0 = insets.bottomInset()
        }
        if (appBar.l0) {
            leftChanged = appBar.s0 != insets.leftInset()
            appBar.s0 = insets.leftInset()
        }
        var rightChanged = false
        if (appBar.m0) {
            rightChanged = appBar.r0 != insets.rightInset()
            appBar.r0 = insets.rightInset()
        }
        if (leftChanged || rightChanged) {
            appBar.b0?.cancel()
            appBar.a0?.cancel()
            appBar.I()
            appBar.H()
        }
        return insets
    }

    override fun setSourceUri(uri: Uri?) {
        PlatformApis.setUri(target as ContentInfo.Builder, uri)
    }

    override fun open(fileName: String): SqlConnection {
        val helper = target as DatabaseOpenHelper
        val name = helper.getDatabaseName()
        // A helper with no name serves only ":memory:". A named helper accepts the same name, or a
        // name that matches it under the substringAfterLast('/') comparison. Anything else fails
        // the require.
        if (name == null) {
            if (fileName != ":memory:") {
                require(value = false) { "This driver is configured to open an in-memory database but a file-based named '$fileName' was requested." }
            }
        } else if (name != fileName && StringUtils.substringAfterLast('/', name, name) != StringUtils.substringAfterLast('/', fileName, fileName)) {
            require(value = false) { "This driver is configured to open a database named '${helper.getDatabaseName()}' but '$fileName' was requested." }
        }
        return androidx.sqlite.driver.a_2(helper.getWritableDatabase())
    }

    /**
     * Layout: a short 0, then the entry count as a short, then each pair's name and value. The
     * strings are converted with Kotlin's default UTF-8. toShort keeps only 16 bits, so 40000
     * entries would be written as -25536.
     */
    override fun buildPayload(): ByteArray {
        val buffer = LegacyFileSet(25, false)
        buffer.ensureCapacity(2)
        (buffer.value as ByteBuffer).putShort(0.toShort())
        val list = target as LinkedList<Pair<String, String>>
        buffer.ensureCapacity(2)
        (buffer.value as ByteBuffer).putShort(list.size.toShort())
        for (pair in list) {
            buffer.writeBytes(pair.first.toByteArray())
            buffer.writeBytes(pair.second.toByteArray())
        }
        return buffer.toByteArray()
    }

    override fun onSurfaceReady() {
        val renderer = target as VideoRenderer
        CacheGuard.requireNotNull(renderer.outputSurface)
        val dispatcher = renderer.eventDispatcher
        val surface = renderer.outputSurface
        val handler = dispatcher.value as Handler?
        if (handler != null) {
            val time = SystemClock.elapsedRealtime()
            handler.post(DispatchTask(dispatcher, surface, time, 6))
        }
        // Set even when there is no handler to post the event to.
        renderer.firstFrameRendered = true
    }

    /**
     * Reads MP4 boxes inside data[offset, offset + length). Each box starts with an 8-byte header:
     * a size that includes the header, then a type.
     */
    override fun parse(data: ByteArray, offset: Int, length: Int, options: ParseOptions, output: ValueConsumer) {
        val reader = target as ByteReader
        reader.reset(offset + length, data)
        reader.setPosition(offset)
        val cues = ArrayList<SubtitleCue>()
        while (reader.bytesLeft() > 0) {
            CacheGuard.checkCondition("Incomplete Mp4Webvtt Top Level box header found.", reader.bytesLeft() >= 8)
            // Top-level boxes other than 'vttc' are skipped by size minus the 8-byte header. For
            // example, a 24-byte box skips 16 bytes.
            var remaining = reader.readInt()
            // 'vttc' box
            if (reader.readInt() == 1987343459) {
                remaining -= 8
                var text: CharSequence? = null
                var builder: CueBuilder? = null
                while (remaining > 0) {
                    CacheGuard.checkCondition("Incomplete vtt cue box header found.", remaining >= 8)
                    val boxSize = reader.readInt()
                    val boxType = reader.readInt()
                    remaining -= 8
                    // Each child payload is read as text and consumed, whatever its type, so
                    // unknown child boxes are skipped as well. A later 'sttg' or 'payl' box
                    // overrides an earlier one.
                    val payloadSize = boxSize - 8
                    val bytes = reader.data
                    val position = reader.position
                    val sdkVersion = DeviceInfo.sdkVersion
                    val payload = String(bytes, position, payloadSize, CharsetConstants.textCharset)
                    reader.skipBytes(payloadSize)
                    remaining -= payloadSize
                    // 'sttg' box: cue settings
                    if (boxType == 1937011815) {
                        val info = CueInfoBuilder()
                        CueParser.parseSettings(payload, info)
                        builder = info.toCueBuilder()
                        continue
                    }
                    // 'payl' box: cue text
                    if (boxType == 1885436268) {
                        text = CueParser.parseText(null, payload.trim { it <= ' ' }, Collections.EMPTY_LIST)
                    }
                }
                // A cue without a 'payl' box gets empty text. A cue without 'sttg' gets default
                // settings.
                if (text == null) {
                    text = ""
                }
                val cue: SubtitleCue
                if (builder != null) {
                    builder.text = text
                    cue = builder.build()
                } else {
                    val cuePattern = CueParser.pattern
                    val info = CueInfoBuilder()
                    info.text = text
                    cue = info.toCueBuilder().build()
                }
                cues.add(cue)
                continue
            }
            remaining -= 8
            reader.skipBytes(remaining)
        }
        output.accept(TimedCues(cues, -9223372036854775807L, -9223372036854775807L))
    }

    /**
     * A successful response with a null body resumes with KotlinNullPointerException, naming the
     * ApiService method taken from the request's CallInvocation tag. The `!!` throws if that tag
     * is missing. Non-success responses resume with HttpException.
     */
    override fun onResponse(call: HttpCall, response: HttpResponse) {
        val continuation = target as PendingContinuation<Any?>
        if (response.raw.successful) {
            val body = response.body
            if (body == null) {
                val request = call.request()
                val tagType = CallInvocation::class
                val tag = b0_2.y(tagType).cast(request.tags.lookup(tagType))!!
                val method = (tag as CallInvocation).method
                continuation.resumeWith(Result.failure(KotlinNullPointerException("Response from " + ApiService::class.java.name + '.' + method.name + " was null but response body type was declared as non-null")))
            } else {
                continuation.resumeWith(Result.success(body))
            }
        } else {
            continuation.resumeWith(Result.failure(HttpException(response)))
        }
    }

    override fun isAvailable(): Boolean {
        return true
    }

    override fun logEvent(function: String?, name: String, params: Bundle) {
        val conditional = target as zzpg
        // Without a function name the event is only logged, and nothing is scheduled.
        if (TextUtils.isEmpty(function)) {
            val measurement = conditional.m
            if (measurement != null) {
                val logger = measurement.g
                zzic.l(logger)
                logger.g.b("AppId not known when logging event", name)
            }
            return
        }
        conditional.c().M(LogEventTask(this, function, name, params))
    }

    override fun hideSheet() {
        (target as VideoRenderer).reportDroppedFrames(0, 1)
    }

    override fun setExtras(extras: Bundle?) {
        PlatformApis.setExtras(target as ContentInfo.Builder, extras)
    }

    override fun setFlags(flags: Int) {
        PlatformApis.setFlags(target as ContentInfo.Builder, flags)
    }

    override fun setVisibility(visibility: Int) {
        (target as View).visibility = visibility
    }

    private fun onMenuItemPreview(menu: MenuModel) {
    }

    private fun onMenuItemDismissed(menu: MenuModel) {
    }

    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        when (kind) {
            2 -> return false
            3 -> {
                (target as AdCallback2).javaClass
            }
            else -> {
                val navigationListener = target as s_2
                navigationListener.javaClass
                navigationListener.javaClass
            }
        }
        return false
    }

    override fun onMenuOpened(menu: MenuModel) {
        if (kind == 2) {
            val ackListener = target as l0_2
            val listener = ackListener.b
            if (ackListener.a.a.p()) {
                listener.onPanelClosed(108, menu)
                return
            }
            if (listener.onPreparePanel(0, null, menu)) listener.onMenuOpened(108, menu)
        }
    }

    fun onAudioSinkError(throwable: Exception?) {
        AssertUtil.logError("MediaCodecAudioRenderer", "Audio sink error", throwable)
        val callbacks: ValueHolder = (target as AudioRenderer).eventDispatcher
        val handler = callbacks.value as Handler?
        handler?.post(AudioEventTask(callbacks, throwable, 6))
    }

    // companion object members
        @JvmField
        var ghostViewClass: Class<*>? = null
        @JvmField
        var ghostViewLookedUp: Boolean = false
        @JvmField
        var cachedMethodLookedUp: Boolean = false
        @JvmField
        var cachedMethod: Method? = null
        @JvmField
        var cachedSetVisibility: Method? = null
        @JvmField
        var cachedSetVisibilityLookedUp: Boolean = false

        /**
         * Produces {"name": name, "parameters": {…bundle entries…}}.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun toBreadcrumbJson(event: Bundle, name: String): String {
            val json = JSONObject()
            val payload = JSONObject()
            for (key in event.keySet()) {
                payload.put(key, event.get(key))
            }
            json.put("name", name)
            json.put("parameters", payload)
            return json.toString()
        }

        @JvmStatic
        fun fromSymbol(str: String?): OfferHelper {
            // Only a one-character string reaches zzjl.e. Null, empty or longer strings become
            // UNINITIALIZED.
            val type = if (!TextUtils.isEmpty(str) && str!!.length <= 1) zzjl.e(str[0]) else zzji.UNINITIALIZED
            return OfferHelper(type, 6)
        }

        @JvmStatic
        fun loadGhostViewClass() {
            if (!ghostViewLookedUp) {
                try {
                    ghostViewClass = Class.forName("android.view.GhostView")
                } catch (e: ClassNotFoundException) {
                    Log.i("GhostViewApi21", "Failed to retrieve GhostView class", e)
                }
                // Set after the first attempt whether or not the class was found, so a missing
                // class is not looked up again.
                ghostViewLookedUp = true
            }
        }

    override fun notifyStarted(response: ApiResponse<Any?>) {
        val ptrHelper = target as PullToRefreshRecyclerView
        ptrHelper.javaClass
        throw NullPointerException()
    }

    override fun notifyResult(o: Any?, result: ApiResponse<Any?>) {
        val ptrHelper = target as PullToRefreshRecyclerView
        // Results that arrive after release are ignored.
        if (ptrHelper.released) return
        // Page 1 is a fresh load: headers and items are cleared and the footer reset before the
        // adapter is notified.
        if (ptrHelper.getPageIndex() == 1) {
            if (ptrHelper.recyclerView.getAdapter() is UltimateRecyclerAdapter<*>) {
                val adapter = ptrHelper.recyclerView.getAdapter() as UltimateRecyclerAdapter<*>
                adapter.headers?.clear()
                adapter.items?.clear()
                adapter.footerStatus = UltimateRecyclerAdapterFooterStatus.FOOTER_DEFAULT
            }
            ptrHelper.recyclerView.getAdapter().d()
        }
        ptrHelper.refreshLayout.setRefreshing(false)
        if (result.data != null) {
            ptrHelper.showResult(PullToRefreshResultType.LOAD_SUCCESS)
            throw NullPointerException()
        }
        ptrHelper.showResult(PullToRefreshResultType.EMPTY)
    }

    override fun notifyFailed(a: ApiResponse<Any?>, exception: Throwable?) {
        val ptrHelper = target as PullToRefreshRecyclerView
        ptrHelper.refreshLayout.setRefreshing(false)
        ptrHelper.recyclerView.setFooterStatus(UltimateRecyclerAdapterFooterStatus.FOOTER_DEFAULT)
        ptrHelper.showResult(PullToRefreshResultType.LOAD_FAILURE)
        ptrHelper.messageView.setText(a.message)
        ptrHelper.javaClass
        throw NullPointerException()
    }

    fun hasError(): Boolean {
        val listener = target as zabe
        // A null e counts as no error.
        return listener.e?.h() == true
    }

}
