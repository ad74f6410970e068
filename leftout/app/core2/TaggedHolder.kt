// Lines moved out of src/main/java/app/core2/TaggedHolder.kt: the roles that no app code constructs
// and that are library internals (Play Billing logger, measurement, WorkManager DAOs and Room's
// driver, transport/datastore providers, OkHttp header builder and Retrofit call adapters, the
// VIP route fetcher on the shortened OkHttp names, ExoPlayer renderers, captions, media source
// events and extractors, Glide registry, Material insets, event queue), with the imports they
// used. The class also implemented BackendProvider, SqlDriver, v_2, InsetsListener,
// PreferenceStore, TagStore, SqlQuery, ValueProvider, RestCallAdapter, HttpCallback,
// MediaSourceEvents and InstanceSupplier for them. Not compiled.

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.os.Handler
import android.provider.Settings
import android.util.Pair
import android.view.View
import androidx.appcompat.app.k0_2
import androidx.room.RoomDatabase
import androidx.room.u_2
import androidx.work.impl.WorkDatabase_Impl
import audio.AudioEncodings
import audio.AudioOutputCaps
import audio.AudioOutputRenderer
import audio.AudioOutputSink
import audio.AudioStage
import audio.BufferSizes
import backendinject.BackendProvider
import backendinject.ContextProvider
import calls.HttpCallHandle
import calls.VipRequest
import codec.CodecSelector
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.v_2
import com.google.android.gms.internal.play_billing.zzc
import com.google.android.gms.internal.play_billing.zzfa
import com.google.android.gms.internal.play_billing.zzjj
import com.google.android.gms.internal.play_billing.zzjl
import com.google.android.gms.internal.play_billing.zzjn
import com.google.android.gms.internal.play_billing.zzjp
import com.google.android.gms.internal.play_billing.zzju
import com.google.android.gms.internal.play_billing.zzjz
import com.google.android.gms.internal.play_billing.zzkd
import com.google.android.gms.internal.play_billing.zzke
import com.google.android.gms.internal.play_billing.zzkg
import com.google.android.gms.internal.play_billing.zzko
import com.google.android.gms.internal.play_billing.zzkw
import com.google.android.gms.internal.play_billing.zzld
import com.google.android.gms.internal.play_billing.zzlg
import com.google.android.gms.measurement.internal.zzoc
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import common.ConfigRecord
import coroutines.Scopes
import corruption.CorruptionHandler
import datastore.DataStores
import dblock.DatabaseLock
import defaults.DefaultValueProvider
import destinations.CloudDestination
import dispatch.DataEventTask
import dispatchers.Dispatcher
import encodings.PayloadEncoding
import eventbus.QueuedEvent
import extractorids.TrackIdGenerator
import extractoroutput.ExtractorSink
import extractoroutput.TrackSink
import extractors.MediaExtractor
import extrarender.ExtraRenderer
import filelock.ProcessFileLock
import http.HttpBody
import app.device.HttpCall
import http.HttpCallback
import http.HttpClient
import http.HttpMediaType
import http.HttpRequest
import http.HttpRequestBody
import http.HttpResponse
import http.RequestBuilder
import lazyvalues.LazyConfig
import listeners.ListenerSource
import loadergraph.LoaderGraph
import logging.LogConfig
import mediasource.LoadData
import mediasource.LoadInfo
import mediasource.MediaSourceEvents
import mediasource.PeriodKey
import player.ComponentListener
import player.ConcatenatedTimeline
import player.LoadEventTask
import player.MediaFormat
import player.MediaFormatBuilder
import player.PlayerRenderer
import player.SourceHolder
import player.SourceList
import playback.PlaybackUpdate
import playerutil.Checks
import playerutil.LoopHandler
import playerutil.Platform
import providers.ContextHolder
import providers.LazyDispatcher
import providers.ValueProvider
import registry.RegistryEntry
import rest.ExecutorRestCall
import rest.RestCall
import rest.RestCallAdapter
import rest.RestCallback
import rest.RestResponse
import rest.RestUtils
import runnables.DispatchTask
import scopes.TaskScope
import settings.SettingsSerializer
import shared.MediaTypes
import shared.ProcessorChain
import sqlite.SqlConnection
import sqlite.SqlDriver
import sqlexec.SqlStatements
import sqlite.SqlProgram
import sqlite.SqlQuery
import subtitles.SubtitleRenderer
import suppliers.InstanceSupplier
import support.LoadErrorTask
import support.Resolver
import timing.CancellationToken
import timing.Clock
import transportbackend.BackendFactory
import transportruntime.TransportHost
import urlcodec.UrlEncoding
import videorender.VideoOutputRenderer
import viewcompat.InsetsListener
import viewcompat.InsetsSnapshot
import vip.VipResult
import vip.VipResults
import workdb.InsertAdapter
import workdb.PreferenceStore
import workdb.TagStore
import workdb.WorkRecord
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Constructor
import java.lang.reflect.Type
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

    /**
     * Stores kind and both slots straight from the arguments; the flag parameter is never read.
     */
    constructor(
        kind: Int,
        second: Any?,
        first: Any?,
        flag: Boolean
    ) {
        this.kind = kind
        this.second = second
        this.first = first
    }

    /**
     * Only kind is set here, so first and second keep whatever values their declarations give
     * them.
     */
    constructor(
        kind: Int,
        flag: Boolean
    ) {
        this.kind = kind
    }

    /**
     * Stores one value in first and clears second, so methods that read second as nullable see
     * null.
     */
    constructor(
        first: Any?,
        kind: Int
    ) {
        this.kind = kind
        this.first = first
        this.second = null
    }

    /**
     * Builds the billing logger with kind 11: second holds the k0_2 sink that every billing log
     * call hands its finished zzkw message to, and first holds the zzkg context that each event
     * carries. Logging then never throws to its callers; any failure ends in a "Unable to log."
     * message.
     */
    constructor(context: Context, zzkg1: zzkg) {
        kind = 11
        val k0_2 = k0_2(0.toByte(), 1)
        try {
            // TransportHost.getInstance is only called after initialize, which it needs in order
            // to return a configured host; if either step throws, the catch below marks the logger
            // as disabled.
            TransportHost.initialize(context)
            k0_2.d = TransportHost.getInstance().newFactory(CloudDestination.INSTANCE)
                .getTransport("PLAY_BILLING_LIBRARY", PayloadEncoding("proto")) { given0 ->
                    (given0 as zzfa).zzQ()
                }
        } catch (th2: Throwable) {
            // Without a transport the logger only records that logging is disabled.
            k0_2.c = true
        }
        second = k0_2
        first = zzkg1
    }

    /**
     * Kind 10 keeps only the zzoc instance, in second; first stays null.
     */
    constructor(d1: zzoc) {
        kind = 10
        first = null
        second = d1
    }

    /**
     * Builds the two list-based roles. For kind 23, addHeader appends names and values to the two
     * lists in step. For any other kind, getOrCreateList and findAssignableEntries use first as
     * the ordered list of names and second as the map from each name to its entries.
     */
    constructor(kind: Int) {
        this.kind = kind
        // Kind 23 keeps two parallel lists; the others keep a name list and a map of lists.
        when (kind) {
            23 -> {
                first = ArrayList<Any?>()
                second = ArrayList<Any?>()
            }
            else -> {
                first = ArrayList<Any?>()
                second = HashMap<Any?, Any?>()
            }
        }
    }

    /**
     * Builds the VIP route fetcher with kind 24. The client is copied with redirects, SSL
     * redirects and connection retries switched off. A redirect reply therefore counts as
     * unsuccessful in fetchVipRoute, so the loop moves on to the next route instead of following
     * it.
     */
    constructor(client: HttpClient) {
        kind = 24
        val resolver = Resolver(29)
        val builder = client.newBuilder()
        builder.followRedirects = false
        builder.followSslRedirects = false
        builder.retryOnConnectionFailure = false
        first = HttpClient(builder)
        second = resolver
    }

    /**
     * Builds a Room DAO over the work database. Kind 17 pairs it with InsertAdapter variant 6, and
     * every other kind pairs it with variant 1; insertItem then uses that adapter inside a
     * transaction.
     */
    constructor(workDatabase: WorkDatabase_Impl, i: Int) {
        this.kind = i
        if (i != 17) {
            first = workDatabase
            second = InsertAdapter(workDatabase, 1)
        } else {
            first = workDatabase
            second = InsertAdapter(workDatabase, 6)
        }
    }

    /**
     * Kind 13 starts with an empty map in first and keeps the LoaderGraph in second.
     */
    constructor(
        d1: LoaderGraph
    ) {
        kind = 13
        first = HashMap<Any?, Any?>()
        second = d1
    }

    /**
     * Builds the caption injector. first holds the caption formats and second holds an array of
     * the same length, which injectCaptions fills so that slot i holds the track made for format
     * i.
     */
    constructor(
        c: List<*>
    ) {
        kind = 2
        first = c
        second = arrayOfNulls<TrackSink>(
            c.size
        )
    }

    /**
     * Kind 15 wraps its map with Collections.synchronizedMap, so single get or put calls on it are
     * serialized across threads.
     */
    constructor(source: ListenerSource) {
        kind = 15
        second = Collections.synchronizedMap(HashMap<Any?, Any?>())
        first = source
    }

    /**
     * Builds the Room driver wrapper. open passes file names through the u_2 manager in second
     * before it calls the wrapped driver in first, and isAvailable asks that wrapped driver
     * directly.
     */
    constructor(
        d1: u_2,
        actual: SqlDriver
    ) {
        kind = 7
        second = d1
        first = actual
    }

    /**
     * Always sets kind 3, whatever kind is passed, and never reads s. A null list becomes the
     * shared empty list; any other list is wrapped in an unmodifiable view, so later changes made
     * through the caller's own reference still show through.
     */
    constructor(
        kind: Int,
        s: String?,
        list: ArrayList<*>?,
        d1: ByteArray?
    ) {
        this.kind = 3
        first = if (list == null) Collections.EMPTY_LIST else Collections.unmodifiableList(list)
        second = d1
    }

    /**
     * Kind 28 keeps the context that createRenderers uses for every renderer, plus the
     * CodecSelector that it passes to the video and audio renderers.
     */
    constructor(context: Context) {
        kind = 28
        first = context
        second = CodecSelector(8)
    }

    /**
     * Kind 5 keeps only the Animator, in second.
     */
    constructor(d1: Animator) {
        kind = 5
        first = null
        second = d1
    }

    /**
     * Builds the extractor factory. first resolves the extension constructor, and the
     * AtomicBoolean in second starts false; createExtractor sets it to true once the extension
     * class turns out to be missing.
     */
    constructor(c: Resolver) {
        kind = 20
        first = c
        second = AtomicBoolean(false)
    }

    /**
     * Binds each element of the array in second to the statement, in array order. Float, Int,
     * Short and Byte are widened to double or long, and Boolean becomes 1 or 0. For example,
     * [null, "a", true] binds NULL at 1, text "a" at 2 and long 1 at 3. A null array binds
     * nothing, and any other element type throws with its 1-based index.
     */
    override fun bindArguments(statement: SqlProgram) {
        val array: Array<Any?>? = second as Array<Any?>?
        if (array != null) {
            var i = 0
            while (i < array.size) {
                val value: Any? = array[i]
                // Statement arguments are bound with 1-based indices.
                i++
                when (value) {
                    null -> statement.bindNull(i)
                    is ByteArray -> statement.bindBlob(i, value)
                    is Float -> statement.bindDouble(i, value.toDouble())
                    is Double -> statement.bindDouble(i, value)
                    is Long -> statement.bindLong(i, value)
                    is Int -> statement.bindLong(i, value.toLong())
                    is Short -> statement.bindLong(i, value.toLong())
                    is Byte -> statement.bindLong(i, value.toLong())
                    is String -> statement.bindText(i, value)
                    is Boolean -> statement.bindLong(i, if (value) 1L else 0L)
                    else -> throw IllegalArgumentException(
                        "Cannot bind " + value + " at index " + i + " Supported types: Null, ByteArray, Float, Double, Long, Int, Short, Byte, String"
                    )
                }
            }
        }
    }

    /**
     * Posts the update to the Handler held in first, wrapped in a DispatchTask. When first is null
     * the update is dropped without any error.
     */
    fun postResult(update: PlaybackUpdate) {
        val handler: Handler? = first as Handler?
        handler?.post(DispatchTask(26, this, update))
    }

    /**
     * Sends the event with the stored zzkg context unchanged. Any failure, including a wrong type
     * in first, is logged and swallowed.
     */
    fun logBillingEvent(zzjl1: zzjl?) {
        try {
            sendBillingLog(zzjl1, first as zzkg?)
        } catch (e: Throwable) {
            zzc.zzo("BillingLogger", "Unable to log.", e)
        }
    }

    /**
     * Rebuilds the stored context with zzc(i) applied and keeps it in first before the event goes
     * out. The new value therefore also applies to every later event from this logger.
     */
    fun logBillingEventWithCount(zzjl1: zzjl?, i: Int) {
        try {
            val zzke1 = (first as zzkg).zzq() as zzke
            zzke1.zzc(i)
            first = zzke1.zzi() as zzkg
            logBillingEvent(zzjl1)
        } catch (th2: Throwable) {
            zzc.zzo("BillingLogger", "Unable to log.", th2)
        }
    }

    /**
     * zzc(i) is written back into first, so it lasts; zze(j) is only applied to a copy made for
     * this event. When j is 0 the event goes out with the stored context as it is.
     */
    fun logBillingEventWithCountAndTime(zzjl1: zzjl?, i: Int, j: Long) {
        try {
            val zzke1: zzke = (first as zzkg).zzq() as zzke
            zzke1.zzc(i)
            var zzkg1: zzkg = zzke1.zzi() as zzkg
            first = zzkg1
            if (j != 0L) {
                val zzke2: zzke = zzkg1.zzq() as zzke
                zzke2.zze(j)
                zzkg1 = zzke2.zzi() as zzkg
            }
            sendBillingLog(zzjl1, zzkg1)
        } catch (th2: Throwable) {
            zzc.zzo("BillingLogger", "Unable to log.", th2)
        }
    }

    /**
     * Copies the event, sets flag on its zze sub-message through zzko.zza and sends the copy.
     * first is never changed here: a nonzero j only goes into a per-event copy of the context.
     */
    fun logBillingEventWithFlag(zzjl1: zzjl?, j: Long, flag: Boolean) {
        try {
            val zzjj1 = zzjl1!!.zzq() as zzjj
            val zzko1 = zzjl1.zze().zzq() as zzko
            zzko1.zza(flag)
            zzjj1.zzd(zzko1)
            val zzjl2 = zzjj1.zzi() as zzjl
            val kg: zzkg?
            if (j == 0L) {
                kg = first as zzkg?
            } else {
                val zzke1 = (first as zzkg).zzq() as zzke
                zzke1.zze(j)
                kg = zzke1.zzi() as zzkg
            }
            sendBillingLog(zzjl2, kg)
        } catch (th2: Throwable) {
            zzc.zzo("BillingLogger", "Unable to log.", th2)
        }
    }

    /**
     * Works like logBillingEventWithCount followed by logBillingEventWithFlag: zzc(i) is saved
     * into first, flag goes into the event's sub-message, and a nonzero j only changes this
     * event's copy of the context.
     */
    fun logBillingEventWithCountTimeFlag(zzjl1: zzjl?, i: Int, j: Long, flag: Boolean) {
        try {
            val zzke1 = (first as zzkg).zzq() as zzke
            zzke1.zzc(i)
            first = zzke1.zzi() as zzkg
            val zzjj1 = zzjl1!!.zzq() as zzjj
            val zzko1 = zzjl1.zze().zzq() as zzko
            zzko1.zza(flag)
            zzjj1.zzd(zzko1)
            val zzjl2 = zzjj1.zzi() as zzjl
            val kg: zzkg?
            if (j == 0L) {
                kg = first as zzkg?
            } else {
                val zzke3 = (first as zzkg).zzq() as zzke
                zzke3.zze(j)
                kg = zzke3.zzi() as zzkg
            }
            sendBillingLog(zzjl2, kg)
        } catch (th2: Throwable) {
            zzc.zzo("BillingLogger", "Unable to log.", th2)
        }
    }

    /**
     * Follows the same steps as logBillingEventWithFlag for the zzjp event type. The flag goes
     * into the zzc sub-message, and the result is sent through sendBillingLogV2.
     */
    fun logBillingEventV2(zzjp1: zzjp?, j: Long, flag: Boolean) {
        try {
            val zzjn1 = zzjp1!!.zzq() as zzjn
            val zzko1 = zzjp1.zzc().zzq() as zzko
            zzko1.zza(flag)
            zzjn1.zzc(zzko1)
            val zzjp2 = zzjn1.zzi() as zzjp
            val kg: zzkg?
            if (j == 0L) {
                kg = first as zzkg?
            } else {
                val zzke1 = (first as zzkg).zzq() as zzke
                zzke1.zze(j)
                kg = zzke1.zzi() as zzkg
            }
            sendBillingLogV2(zzjp2, kg)
        } catch (th2: Throwable) {
            zzc.zzo("BillingLogger", "Unable to log.", th2)
        }
    }

    /**
     * Builds a zzkd action record with zze(4) and the result-update action. The response code and
     * debug message are attached only when billingResult is non-null. A nonzero j is again applied
     * to a per-event copy of the context, and the result is handed straight to the k0_2 sink.
     */
    fun logBillingResult(billingResult: BillingResult?, j: Long) {
        try {
            val zzka1 = zzkd.zza()
            zzka1.zze(4)
            zzka1.zza(zzjz.IN_APP_BILLING_RESULT_UPDATE_ACTION)
            if (billingResult != null) {
                val zzjq1 = zzju.zza()
                zzjq1.zzp(billingResult.responseCode)
                zzjq1.zzb(billingResult.debugMessage)
                zzka1.zzb(zzjq1)
            }
            val zzku1 = zzkw.zza()
            val kg: zzkg?
            if (j == 0L) {
                kg = first as zzkg?
            } else {
                val zzke1 = (first as zzkg).zzq() as zzke
                zzke1.zze(j)
                kg = zzke1.zzi() as zzkg
            }
            zzku1.zzp(kg)
            zzku1.zzd(zzka1)
            val zzkw1 = zzku1.zzi() as zzkw
            (second as k0_2).x(zzkw1)
        } catch (th2: Throwable) {
            zzc.zzo("BillingLogger", "Unable to log.", th2)
        }
    }

    /**
     * Wraps zzld1 in a zzkd record named for the proxy receiver, with zze(2), and sends it with
     * the stored context unchanged.
     */
    fun logProxyReceiverEvent(zzld1: zzld?) {
        try {
            val zzku1 = zzkw.zza()
            zzku1.zzp(first as zzkg?)
            val zzka1 = zzkd.zza()
            zzka1.zzc("ProxyBillingBroadcastReceiver")
            zzka1.zze(2)
            zzka1.zzd(zzld1)
            zzku1.zzd(zzka1)
            val zzkw1 = zzku1.zzi() as zzkw
            (second as k0_2).x(zzkw1)
        } catch (th2: Throwable) {
            zzc.zzo("BillingLogger", "Unable to log.", th2)
        }
    }

    /**
     * Sends the status through zzq on a fresh zzkw together with the stored context, so no zzkd
     * record is built.
     */
    fun logBillingStatus(zzlg1: zzlg?) {
        try {
            val logger = second as k0_2
            val kwEvent = zzkw.zza()
            kwEvent.zzp(first as zzkg?)
            kwEvent.zzq(zzlg1)
            logger.x(kwEvent.zzi() as zzkw)
        } catch (th2: Throwable) {
            zzc.zzo("BillingLogger", "Unable to log.", th2)
        }
    }

    /**
     * A null event is ignored without logging. Otherwise the event is paired with the given
     * context, not the one in first, and handed to the k0_2 sink.
     */
    fun sendBillingLog(zzjl1: zzjl?, zzkg1: zzkg?) {
        if (zzjl1 == null) {
            return
        }
        try {
            val zzku1 = zzkw.zza()
            zzku1.zzp(zzkg1)
            zzku1.zza(zzjl1)
            val zzkw1 = zzku1.zzi() as zzkw
            (second as k0_2).x(zzkw1)
        } catch (th2: Throwable) {
            zzc.zzo("BillingLogger", "Unable to log.", th2)
        }
    }

    /**
     * Follows the same path as sendBillingLog, but attaches the event through zzb instead of zza.
     */
    fun sendBillingLogV2(zzjp1: zzjp?, zzkg1: zzkg?) {
        if (zzjp1 == null) {
            return
        }
        try {
            val zzku1 = zzkw.zza()
            zzku1.zzp(zzkg1)
            zzku1.zzb(zzjp1)
            (second as k0_2).x(zzku1.zzi() as zzkw)
        } catch (th2: Throwable) {
            zzc.zzo("BillingLogger", "Unable to log.", th2)
        }
    }

    /**
     * Throws a ClassCastException unless first was set to a String.
     */
    override fun getName(): String {
        return first as String
    }

    /**
     * Maps the child source's window index and period into the combined playlist's terms, then
     * posts a LoadEventTask with code 0 to the source list's event handler. If the period is not
     * one of this holder's, nothing is posted.
     */
    override fun onLoadStarted(
        i: Int,
        periodKey: PeriodKey?,
        loadInfo: LoadInfo?,
        loadData: LoadData?
    ) {
        val pair = resolvePair(i, periodKey)
        if (pair != null) {
            ((second as SourceList).eventHandler as LoopHandler).post(LoadEventTask(this, pair, loadInfo, loadData, 0))
        }
    }

    /**
     * Adds one header pair: the canonicalized name goes to the list in first and the value to the
     * list in second, so index i in both lists belongs to the same pair. Both strings are
     * canonicalized with the same encode set and options.
     */
    fun addHeader(name: String, value: String) {
        (first as ArrayList<Any?>).add(
            UrlEncoding.canonicalize(
                name,
                0,
                0,
                " !\"#$&'()+,/:;<=>?@[\\]^`{|}~",
                false,
                false,
                false,
                false,
                91
            )
        )
        (second as ArrayList<Any?>).add(
            UrlEncoding.canonicalize(
                value,
                0,
                0,
                " !\"#$&'()+,/:;<=>?@[\\]^`{|}~",
                false,
                false,
                false,
                false,
                91
            )
        )
    }

    /**
     * Returns renderers in a fixed order: video, audio, subtitle, the a_2 renderer, then the extra
     * renderer. The audio sink's capabilities are chosen in this order: a forced external surround
     * setting wins, then a TV or automotive device on API 29 and up, then the last HDMI plug
     * broadcast, and otherwise the default.
     */
    fun createRenderers(
        handler: Handler,
        audioRendererEventListener: ComponentListener?,
        audioRendererEventListener2: ComponentListener?,
        metadataOutput: ComponentListener?,
        textOutput: ComponentListener?
    ): Array<PlayerRenderer> {
        val arrayList: ArrayList<PlayerRenderer> = ArrayList<PlayerRenderer>()
        val context: Context = first as Context
        val drmSessionManager: CodecSelector? = second as CodecSelector?
        arrayList.add(
            VideoOutputRenderer(
                context,
                drmSessionManager,
                handler,
                audioRendererEventListener
            )
        )
        // Builder record for the audio sink; its capabilities and buffer sizes start from the
        // defaults and may be replaced below.
        val defaultAudioSink = ConfigRecord(19, false)
        var c: AudioOutputCaps = AudioOutputCaps.DEFAULT
        defaultAudioSink.capabilities = c
        defaultAudioSink.bufferSizes = BufferSizes.DEFAULT
        // A null receiver makes registerReceiver return the most recent sticky HDMI audio plug
        // intent, or null, without registering anything.
        val intent: Intent? =
            context.registerReceiver(
                null,
                IntentFilter("android.media.action.HDMI_AUDIO_PLUG")
            )
        val i: Int = Platform.SDK_INT
        // A forced external surround setting takes precedence over the other sources.
        var surroundForced = false
        // The Settings.Global value is only read for the two listed manufacturers on API 17 and
        // up; a value of 1 forces external surround and skips every other source.
        if (i >= 17) {
            val c2: String? = Platform.MANUFACTURER
            if ("Amazon" == c2 || "Xiaomi" == c2) {
                if (Settings.Global.getInt(context.contentResolver, "external_surround_sound_enabled", 0) == 1) {
                    c = AudioOutputCaps.EXTERNAL_SURROUND
                    surroundForced = true
                }
            }
        }
        if (!surroundForced) {
            // On API 29 and up, a TV or automotive device gets 8 channels with the default
            // surround encodings. Otherwise, an HDMI intent with a nonzero plug state supplies the
            // encodings and a channel count, which falls back to 8 when the extra is missing.
            if (i >= 29 && (Platform.isTelevision(context) || i >= 23 && context.packageManager.hasSystemFeature("android.hardware.type.automotive"))) {
                val encodings: IntArray? = AudioEncodings.defaultSurroundEncodings()
                c = AudioOutputCaps(8, encodings)
            } else {
                if (intent != null && intent.getIntExtra("android.media.extra.AUDIO_PLUG_STATE", 0) != 0) {
                    val intExtra: IntArray? = intent.getIntArrayExtra("android.media.extra.ENCODINGS")
                    val intExtra2: Int = intent.getIntExtra("android.media.extra.MAX_CHANNEL_COUNT", 8)
                    c = AudioOutputCaps(intExtra2, intExtra)
                }
            }
        }
        defaultAudioSink.capabilities = c
        // Supplies an empty processor chain when none was set, so AudioOutputSink always receives
        // one.
        if (defaultAudioSink.processorChain == null) {
            defaultAudioSink.processorChain = ProcessorChain(arrayOf<AudioStage>())
        }
        val audioSink = AudioOutputSink(defaultAudioSink)
        arrayList.add(
            AudioOutputRenderer(
                first as Context,
                drmSessionManager,
                handler,
                audioRendererEventListener2,
                audioSink
            )
        )
        arrayList.add(SubtitleRenderer(metadataOutput, handler.looper))
        arrayList.add(
            com.google.android.exoplayer2.metadata.a_2(
                textOutput,
                handler.looper
            )
        )
        arrayList.add(ExtraRenderer())
        return arrayList.toTypedArray()
    }

    /**
     * Adds one output track of type 3 for each caption format, in list order, and stores it in the
     * matching slot of second. Any format whose MIME type is not CEA-608 or CEA-708 makes
     * checkArgument throw. A format without an id takes the generator's current format id, and
     * only the listed fields are copied into the new format.
     */
    fun injectCaptions(
        extractorSink: ExtractorSink,
        idGenerator: TrackIdGenerator
    ) {
        val array: Array<TrackSink?> = second as Array<TrackSink?>
        for (i in array.indices) {
            // A new id is generated before checkInitialized, so trackId and formatId below belong
            // to this format.
            idGenerator.generateNewId()
            idGenerator.checkInitialized()
            val trackSink: TrackSink = extractorSink.track(idGenerator.trackId, 3)
            val format: MediaFormat = (first as List<*>)[i] as MediaFormat
            val str: String? = format.mimeType
            val z: Boolean = "application/cea-608" == str || "application/cea-708" == str
            Checks.checkArgument("Invalid closed caption mime type provided: " + str, z)
            var id: String? = format.id
            if (id == null) {
                idGenerator.checkInitialized()
                id = idGenerator.formatId
            }
            val builder = MediaFormatBuilder()
            builder.id = id
            builder.mimeType = str
            builder.selectionFlags = format.selectionFlags
            builder.language = format.language
            builder.accessibilityChannel = format.accessibilityChannel
            builder.initializationData = format.initializationData
            trackSink.format(MediaFormat(builder))
            array[i] = trackSink
        }
    }

    /**
     * Resolves the file name to the app's database path, except for ":memory:". It then takes the
     * in-process lock, and the cross-process file lock when one exists, before it opens and
     * configures the connection. The locks keep two openers from setting up the same file at once.
     */
    override fun open(fileName: String): SqlConnection {
        var s = fileName
        val manager: u_2 = second as u_2
        if (s != ":memory:") {
            s = manager.c.a.getDatabasePath(s).absolutePath
        }
        // A file lock is requested only when manager.a and manager.b are both false and the
        // database is not in memory.
        val databaseLock = DatabaseLock(s, !manager.a && !manager.b && s != ":memory:")
        val threadLock: ReentrantLock = databaseLock.threadLock
        threadLock.lock()
        try {
            val fileLock: ProcessFileLock? = databaseLock.fileLock
            if (fileLock != null) {
                try {
                    fileLock.lock()
                } catch (th2: Throwable) {
                    throw IllegalStateException(
                        "Unable to open database '" + s + "'. Was a proper path / name used in Room's database builder?",
                        th2
                    )
                }
            }
            val connection: SqlConnection
            try {
                // manager.b is true only while u_2.a runs below. If that step reaches open again,
                // this check throws instead of deadlocking or recursing.
                if (manager.b) {
                    throw IllegalStateException("Recursive database initialization detected. Did you try to use the database instance during initialization? Maybe in one of the callbacks?")
                }
                connection = (first as SqlDriver).open(s)
                // When manager.a is false, u_2.a configures the connection with manager.b set, and
                // the finally block clears the flag even on failure. Otherwise u_2.b runs,
                // synchronous is set to NORMAL under write-ahead logging and to FULL for any other
                // journal mode, and manager.d.d is called with the connection.
                if (!manager.a) {
                    try {
                        manager.b = true
                        u_2.a(manager, connection)
                    } finally {
                        manager.b = false
                    }
                } else {
                    u_2.b(connection)
                    if (manager.c.g_3 == RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING) {
                        SqlStatements.execute(connection, "PRAGMA synchronous = NORMAL")
                    } else {
                        SqlStatements.execute(connection, "PRAGMA synchronous = FULL")
                    }
                    manager.d.d(connection)
                }
            } finally {
                // The file lock is released whether or not the connection could be set up.
                if (fileLock != null) {
                    // Closing the channel releases the process file lock. The field is cleared
                    // even when close throws, so a later open does not reuse a closed channel.
                    val channel: FileChannel? = fileLock.channel as FileChannel?
                    if (channel != null) {
                        try {
                            channel.close()
                        } finally {
                            fileLock.channel = null
                        }
                    }
                }
            }
            return connection
        } finally {
            // The thread lock is released last, after the file lock, which is the reverse of the
            // order in which they were taken.
            threadLock.unlock()
        }
    }

    /**
     * Passes the call straight to the wrapped driver in first.
     */
    override fun isAvailable(): Boolean {
        return (first as SqlDriver).isAvailable()
    }

    /**
     * Appends to a singly linked queue whose head is in first and whose tail is in second. The
     * rule that a null tail means a null head is enforced here. notifyAll wakes any thread waiting
     * on this object's monitor for a new event.
     */
    @Synchronized
    fun addLast(event: QueuedEvent) {
        val tail: QueuedEvent? = second as QueuedEvent?
        if (tail != null) {
            tail.next = event
            second = event
        } else {
            if ((first as QueuedEvent?) != null) {
                throw IllegalStateException("Head present, but no tail")
            }
            second = event
            first = event
        }
        (this as java.lang.Object).notifyAll()
    }

    /**
     * Kind 1 builds a BackendFactory from the provider's context and the lazily loaded config.
     * Every other kind builds a data store that uses the settings serializer, a corruption handler
     * with default values, a coroutine scope on the lazily supplied dispatcher, and a file
     * producer for the context.
     */
    override fun get(): Any {
        when (kind) {
            1 -> {
                val context: Context = (first as ContextProvider).context as Context
                val value: Any? = (second as LazyConfig).get()
                return BackendFactory(context, value as ConfigRecord)
            }
            else -> {
                val context: Context = (first as ContextHolder).context as Context
                val dispatcher: Dispatcher = (second as LazyDispatcher).get() as Dispatcher
                val corruptionHandler = CorruptionHandler(DefaultValueProvider(19), 21)
                val scope = Scopes.create(dispatcher)
                val fileProducer = com.unity3d.services.core.di.k_2(context, 2)
                return DataStores.create(SettingsSerializer.INSTANCE, corruptionHandler, scope, fileProducer)
            }
        }
    }

    /**
     * Forwarded like onLoadStarted, but the posted LoadErrorTask also carries the exception and
     * the flag, with code 1.
     */
    override fun onLoadError(
        i: Int,
        periodKey: PeriodKey?,
        loadInfo: LoadInfo?,
        loadData: LoadData?,
        iOException: IOException?,
        flag: Boolean
    ) {
        val pair = resolvePair(i, periodKey)
        if (pair != null) {
            ((second as SourceList).eventHandler as LoopHandler).post(
                LoadErrorTask(this, pair, loadInfo, loadData, iOException, flag, 1)
            )
        }
    }

    /**
     * Tries the routes in list order and POSTs the request body to each. It returns the first
     * decoded result that arrives while the scope is still active and whose code is not 503. It
     * returns null as soon as cancellation is seen. It throws an IOException when every route
     * fails or the deadline passes. Example: with routes [a, b], a result with code 503 from a
     * moves on to b, and a timeout on b ends in "VIP route unavailable".
     */
    @Throws(IOException::class)
    fun fetchVipRoute(
        vipRequest: VipRequest,
        routes: ArrayList<*>,
        clock: Clock,
        scope: TaskScope
    ): VipResult? {
        val cancellation: CancellationToken = scope.token as CancellationToken
        val size = routes.size
        var index = 0
        while (index < size) {
            val route: String = routes[index] as String
            index++
            if (!cancellation.isActive()) {
                return null
            }
            // Once the deadline has passed no further route is tried.
            if (clock.getAsLong() >= vipRequest.deadline) {
                break
            }
            val requestBuilder = RequestBuilder()
            requestBuilder.url(route + "/api/server/short/A/vip/")
            requestBuilder.header("Cache-Control", "no-store")
            requestBuilder.header("Accept", "application/jose")
            val body: String = vipRequest.body as String
            val mediaTypePattern: Regex = HttpMediaType.pattern
            requestBuilder.post(HttpRequestBody.create(body, MediaTypes.parse("application/jose")))
            val request = HttpRequest(requestBuilder)
            try {
                val resolver: Resolver = second as Resolver
                val call: HttpCallHandle = (first as HttpClient).newCall(request)
                // Executes the call synchronously through the Firebase Performance wrapper, which
                // records the request before returning the response.
                val response: HttpResponse = FirebasePerfOkHttpClient.execute(call)
                var result: VipResult? = null
                var cancelled = false
                try {
                    if (response.isSuccessful && response.body != null) {
                        var contentType = ""
                        val header: String? = response.headers.get("Content-Type")
                        if (header != null) {
                            contentType = header
                        }
                        // Only the media type before any parameters is compared, ignoring case.
                        // For example, "application/jose; charset=utf-8" matches, while
                        // "text/html" leaves result null, so the next route is tried.
                        if ("application/jose".equals(contentType.split(";", limit = 2)[0].trim { it <= ' ' }, ignoreCase = true)) {
                            val decoded: VipResult = VipResults.decode(vipRequest, readVipBody(response), clock.getAsLong())
                            // Cancellation is checked again after the body is decoded, so a scope
                            // cancelled during the request gets null even if the reply is valid.
                            if (!cancellation.isActive()) {
                                cancelled = true
                            } else if (decoded.code != 503) {
                                result = decoded
                            }
                        }
                    }
                } catch (th2: Throwable) {
                    // On a failure while reading, the response is closed and any close error is
                    // kept as suppressed. The rethrown Exception reaches the catch below, which
                    // moves on to the next route; a Throwable that is not an Exception escapes the
                    // method.
                    try {
                        response.close()
                    } catch (th3: Throwable) {
                        th2.addSuppressed(th3)
                    }
                    throw th2
                }
                response.close()
                if (cancelled) {
                    return null
                }
                if (result != null) {
                    return result
                }
            } catch (e4: Exception) {
                // Any Exception for this route, including a too-large body or a failed decode,
                // means the next route is tried.
                continue
            }
        }
        // Reached after the last route fails or after the deadline check breaks out of the loop.
        throw IOException("VIP route unavailable")
    }

    /**
     * Forwarded like onLoadStarted, with code 1 in the LoadEventTask.
     */
    override fun onLoadCanceled(i: Int, periodKey: PeriodKey?, loadInfo: LoadInfo?, loadData: LoadData?) {
        val pair = resolvePair(i, periodKey)
        if (pair != null) {
            ((second as SourceList).eventHandler as LoopHandler).post(LoadEventTask(this, pair, loadInfo, loadData, 1))
        }
    }

    /**
     * Forwarded like onLoadStarted, but as a DataEventTask with code 6 that carries no load info.
     */
    override fun onUpstreamDiscarded(i: Int, periodKey: PeriodKey?, loadData: LoadData?) {
        val pair = resolvePair(i, periodKey)
        if (pair != null) {
            ((second as SourceList).eventHandler as LoopHandler).post(DataEventTask(this, pair, loadData, 6))
        }
    }

    /**
     * Forwarded like onLoadStarted, with code 2 in the LoadEventTask.
     */
    override fun onLoadCompleted(i: Int, periodKey: PeriodKey?, loadInfo: LoadInfo?, loadData: LoadData?) {
        val pair = resolvePair(i, periodKey)
        if (pair != null) {
            ((second as SourceList).eventHandler as LoopHandler).post(LoadEventTask(this, pair, loadInfo, loadData, 2))
        }
    }

    /**
     * Offsets the child's window index by the holder's first window index: with firstWindowIndex
     * 3, window 0 becomes 3. A non-null period is matched against the holder's periods by sequence
     * number and given the uid pair (holder uid, original period uid). An unmatched period yields
     * null, while a null period passes through as null.
     */
    fun resolvePair(i: Int, periodKey: PeriodKey?): Pair<Int, PeriodKey?>? {
        val holder: SourceHolder = first as SourceHolder
        var resolved: PeriodKey? = null
        if (periodKey != null) {
            // Only periods that belong to this holder are forwarded.
            var index = 0
            while (index < holder.periodIds.size) {
                if ((holder.periodIds[index] as PeriodKey).sequenceNumber == periodKey.sequenceNumber) {
                    val periodUid: Any? = periodKey.periodUid
                    val holderUid: Any? = holder.uid
                    val defaultIndex = ConcatenatedTimeline.defaultIndex
                    resolved = periodKey.withPeriodUid(Pair.create(holderUid, periodUid))
                    break
                }
                index++
            }
            if (resolved == null) {
                return null
            }
        }
        return Pair.create(i + holder.firstWindowIndex, resolved)
    }

    /**
     * Throws a ClassCastException unless first holds a Type.
     */
    override fun getType(): Type {
        return first as Type
    }

    /**
     * With an executor in second, the call is wrapped so its callbacks go through that executor;
     * without one the call is returned unchanged.
     */
    override fun decorateCall(call: RestCall): Any {
        val executor: Executor? = second as Executor?
        return if (executor == null) call else ExecutorRestCall(executor, call)
    }

    /**
     * Reports the failure to the stored callback against the stored RestCall. A fatal throwable
     * raised by the callback is rethrown by throwIfFatal, and any other is only printed.
     */
    override fun onFailure(call: HttpCall, iOException: IOException) {
        try {
            (first as RestCallback).onFailure(second as RestCall, iOException)
        } catch (th2: Throwable) {
            RestUtils.throwIfFatal(th2)
            th2.printStackTrace()
        }
    }

    /**
     * Calls at most one of the callback's two methods. If parsing throws, onFailure receives the
     * parse error. If parsing succeeds, onResponse receives the parsed result. Non-fatal
     * throwables raised by the callback are printed, not rethrown.
     */
    override fun onResponse(call: HttpCall, response: HttpResponse) {
        val callback: RestCallback = first as RestCallback
        val restCall: RestCall = second as RestCall
        val parsed: RestResponse
        try {
            parsed = restCall.parseResponse(response)
        } catch (th2: Throwable) {
            RestUtils.throwIfFatal(th2)
            try {
                callback.onFailure(restCall, th2)
            } catch (th3: Throwable) {
                RestUtils.throwIfFatal(th3)
                th3.printStackTrace()
            }
            return
        }
        try {
            callback.onResponse(restCall, parsed)
        } catch (th4: Throwable) {
            RestUtils.throwIfFatal(th4)
            th4.printStackTrace()
        }
    }

    /**
     * Resolves the extension constructor while holding the flag's lock. A ClassNotFoundException
     * sets the flag, so this call and every later one return null without another lookup. Any
     * other lookup error becomes a RuntimeException, and a failure in newInstance becomes an
     * IllegalStateException.
     */
    fun createExtractor(vararg objArr: Any?): MediaExtractor? {
        val flag: AtomicBoolean = second as AtomicBoolean
        // A missing extension class is remembered so the lookup is not repeated.
        val constructor0: Constructor<*>? = synchronized(flag) {
            if (!(second as AtomicBoolean).get()) {
                try {
                    (first as Resolver).resolveConstructor()
                } catch (e: ClassNotFoundException) {
                    (second as AtomicBoolean).set(true)
                    null
                } catch (e5: Exception) {
                    throw RuntimeException("Error instantiating extension", e5)
                }
            } else {
                null
            }
        }
        if (constructor0 == null) {
            return null
        }
        try {
            return constructor0.newInstance(*objArr) as MediaExtractor
        } catch (e6: Exception) {
            throw IllegalStateException("Unexpected error creating extractor", e6)
        }
    }

    /**
     * Binds key to the only placeholder and reads the first row. It returns null when no row
     * matches or when long_value is NULL. The cursor and the statement are both released in
     * finally.
     */
    fun getLongPreference(key: String?): Long? {
        val database: RoomDatabase = first as WorkDatabase_Impl
        val statement = androidx.room.g0_2.h(1, "SELECT long_value FROM Preference where `key`=?")
        statement.K(1, key)
        database.assertNotSuspendingTransaction()
        val query: Cursor = database.query(statement, null)
        try {
            return if (query.moveToFirst() && !query.isNull(0)) query.getLong(0) else null
        } finally {
            query.close()
            statement.i()
        }
    }

    /**
     * Records each new name once, keeping the order in which names were first seen, and creates an
     * empty list for it on first use. The list returned is the same one kept in the map, so
     * anything added to it becomes part of the registry.
     */
    @Synchronized
    fun getOrCreateList(str: String?): MutableList<Any?> {
        if (!(first as ArrayList<Any?>).contains(str)) {
            (first as ArrayList<Any?>).add(str)
        }
        var list: MutableList<Any?>? = (second as HashMap<Any?, MutableList<Any?>>)[str]
        if (list == null) {
            list = ArrayList()
            (second as HashMap<Any?, MutableList<Any?>>)[str] = list
        }
        return list
    }

    /**
     * Walks the names in registration order and skips any name with no list. An entry qualifies
     * when its dataClass accepts c and its resourceClass can be assigned to c2. Each resourceClass
     * appears once, at its first match. Example: entries (Object→A) and (Object→A) under two names
     * yield [A].
     */
    @Synchronized
    fun findAssignableEntries(c: Class<*>, c2: Class<*>): ArrayList<Class<*>> {
        val arrayList = ArrayList<Class<*>>()
        val names = first as ArrayList<*>
        val size = names.size
        var i = 0
        while (i < size) {
            val name: String = names[i] as String
            i++
            val list: List<*> = (second as HashMap<*, *>)[name] as List<*>? ?: continue
            for (entry in list as List<RegistryEntry>) {
                if (entry.dataClass.isAssignableFrom(c) && c2.isAssignableFrom(entry.resourceClass) && !arrayList.contains(entry.resourceClass)) {
                    arrayList.add(entry.resourceClass)
                }
            }
        }
        return arrayList
    }

    /**
     * Gives the listener a fresh copy of the stored padding, so any change it makes to the copy
     * leaves the stored values untouched for the next insets pass.
     */
    override fun onApplyWindowInsets(view: View, insets: InsetsSnapshot): InsetsSnapshot {
        val listener = first as com.google.android.material.internal.j0
        val padding = second as com.google.android.material.internal.k0_2
        val paddingCopy = com.google.android.material.internal.k0_2()
        paddingCopy.a = padding.a
        paddingCopy.b = padding.b
        paddingCopy.c = padding.c
        paddingCopy.d = padding.d
        return listener.k(view, insets, paddingCopy)
    }

    /**
     * A null id is bound as SQL NULL through c(1), and any other id as text. DISTINCT returns each
     * tag once, and the list is presized to the cursor's row count before the rows are read in
     * cursor order.
     */
    fun getTagsForWork(str: String?): ArrayList<String?> {
        val database: RoomDatabase = first as WorkDatabase_Impl
        val statement = androidx.room.g0_2.h(
            1,
            "SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?"
        )
        if (str == null) {
            statement.c(1)
        } else {
            statement.K(1, str)
        }
        database.assertNotSuspendingTransaction()
        val query: Cursor = database.query(statement, null)
        val arrayList: ArrayList<String?>
        try {
            arrayList = ArrayList(query.count)
            while (query.moveToNext()) {
                arrayList.add(query.getString(0))
            }
        } finally {
            query.close()
            statement.i()
        }
        return arrayList
    }

    /**
     * setTransactionSuccessful is only reached if the insert does not throw, and endTransaction
     * then commits; otherwise it rolls the insert back.
     */
    fun insertItem(record: WorkRecord) {
        val roomDatabase: RoomDatabase = first as WorkDatabase_Impl
        roomDatabase.assertNotSuspendingTransaction()
        roomDatabase.beginTransaction()
        try {
            (second as InsertAdapter).insert(record)
            roomDatabase.setTransactionSuccessful()
        } finally {
            roomDatabase.endTransaction()
        }
    }

    /**
     * Removes and returns the head without waiting, or returns null when the queue is empty.
     * Clearing the tail when the last element leaves keeps the head-and-tail rule that addLast
     * checks.
     */
    @Synchronized
    fun poll(): QueuedEvent? {
        val head: QueuedEvent? = first as QueuedEvent?
        if (head != null) {
            first = head.next
            if (head.next == null) {
                second = null
            }
        }
        return head
    }

    companion object {

        /**
         * Rejects a body whose announced length is above 2097152 bytes before reading it. An
         * unknown length (-1) passes that check, so the read loop enforces the same cap. Example:
         * chunks totalling 2097153 bytes throw on the chunk that crosses the cap. Both streams are
         * closed by use, and the bytes are decoded as UTF-8.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readVipBody(response: HttpResponse): String {
            val body: HttpBody = response.body ?: throw IOException("Empty VIP response")
            if (body.contentLength() > 2097152L) {
                throw IOException("VIP response too large")
            }
            val stream: InputStream = body.byteStream()
            stream.use {
                ByteArrayOutputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read == -1) {
                            break
                        }
                        // The body is capped even when no content length was announced.
                        if (output.size() + read > 2097152) {
                            throw IOException("VIP response too large")
                        }
                        output.write(buffer, 0, read)
                    }
                    return String(output.toByteArray(), StandardCharsets.UTF_8)
                }
            }
        }
    }
