// Lines moved out of src/main/java/app/wrapper/TaggedWrapper.kt: the library roles that no app
// code constructs: the WebView support-library boundary proxies, the Glide asset loaders and job
// component, the Firebase Crashlytics settings continuation, the WorkManager counter, the Play
// services measurement session, the window insets scrim, the checked items, the transfer state,
// the Dagger-style providers of tags 12 and 14 (built only by the datatransport component copy
// app.billing.AssetFileDescriptorLoader), the TaggedAdapter map (tag 6) and the accessibility
// collection info (tag 27), with the interfaces and imports they used, and the createTarget
// branches of tags 13, 18 and 29. (Tag 19's target, written as ValueStore, is the TokenSlot that
// VpnManager reads.) Not compiled.

import android.app.ActivityManager
import android.content.Context
import android.content.res.AssetManager
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView

import androidx.appcompat.widget.u0_2
import androidx.appcompat.widget.w2_2
import androidx.work.impl.WorkDatabase

import com.google.android.gms.measurement.internal.zzfy
import com.google.android.gms.measurement.internal.zzic
import com.google.android.gms.measurement.internal.zzoc
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.internal.ScrimInsetsFrameLayout

import java.lang.reflect.Type
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.MutableStateFlow

import org.chromium.support_lib_boundary.DropDataContentProviderBoundaryInterface
import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface

import app.adapter.TaggedAdapter
import app.adapters.DispatchHolder
import app.util3.AppUtils
import b8.ComponentHolder
import bd.AdCallback2
import d6.ProviderHolder
import ea.CheckedItems
import model.PreferenceEntry
import il.ValueProvider
import jf.FirebaseModule
import jo.CallFuture
import jo.RemoteCall
import l0.InsetValues
import l1.Finished
import l1.InProgress
import l1.Interrupted
import l1.NotStarted
import l1.TransferState
import l7.Listener
import lf.FirebaseHolder
import lf.ProviderFactory
import app.billing.ValueStore
import ob.Source
import q6.LoadJob
import app.core2.PreferenceAccess
import t0.InsetsCallback
import t0.InsetsSnapshot
import t5.WebViewProviderSource
import t6.TaskExecutor
import app.factory.NullChecks
import u6.AssetDataFactory
import u6.FetchRequest
import u6.FileFetcher
import u6.LoaderCache
import u6.ResourceLoaderFactory
import wd.FileDirectory
import yd.RetryPolicy


/**
 * The tag fixes which role this class plays, and every method casts target to the type its role
 * needs, so calling a method meant for another tag throws ClassCastException. The roles cover
 * WebView boundary proxies, providers, Glide loaders, insets, checked items, a transfer state
 * flow, a WorkManager counter and measurement sessions.
 */
class TaggedWrapper(
    @JvmField var target: Any?,
    @JvmField val tag: Int
) : w2_2, InsetsCallback, ComponentHolder, u0_2,
    ProviderFactory, jo.g, Source, Listener, SuccessContinuation<Any?, Any?>, ValueProvider,
    WebViewProviderSource, ResourceLoaderFactory, AssetDataFactory {

    /**
     * The adapter's map is copied into a new HashMap and wrapped read-only, so later changes to
     * the adapter's map are not seen through this tag 6 wrapper.
     */
    constructor(targets: TaggedAdapter) :
        this(Collections.unmodifiableMap(HashMap(targets.delegate as HashMap<Any?, Any?>)), 6)

    // Interrupted and not-started states are always replaced, an in-progress state only by a higher level,
    // a finished state never.
    fun updateState(newState: TransferState) {
        val state = target as MutableStateFlow<TransferState>
        // Compare-and-set loop: if another thread changes the value between the read and
        // compareAndSet, the loop re-reads and recomputes. Example: with the current state
        // InProgress at level 3, a new level 5 replaces it, while a new level 3 keeps it, and the
        // CAS of the same value still succeeds.
        do {
            val value = state.value
            val update = if (value is Interrupted || value == NotStarted) {
                newState
            } else {
                // A state of any other type throws NoWhenBranchMatchedException instead of being
                // replaced.
                when (value) {
                    is InProgress -> if (newState.level > value.level) newState else value
                    is Finished -> value
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        } while (!state.compareAndSet(value, update))
    }

    /**
     * Reads the flow's latest value, which may change right afterwards if updateState runs on
     * another thread.
     */
    fun currentState(): TransferState = (target as MutableStateFlow<TransferState>).value

    /**
     * Each WebView getter here reads the matching object from the factory in target and hands it,
     * with the boundary interface class, to AppUtils.newProxy.
     */
    override fun getDropDataProvider(): DropDataContentProviderBoundaryInterface =
        AppUtils.newProxy(DropDataContentProviderBoundaryInterface::class.java, (target as WebViewProviderFactoryBoundaryInterface).dropDataProvider)

    /**
     * Tag 12 returns the package name of the Context from the provider in target. Tag 14 passes
     * the holder's app to FirebaseModule.forApp. Every other tag returns the ProviderHolder's app
     * after NullChecks.checkProvided.
     */
    override fun get(): Any = when (tag) {
        12 -> {
            val packageName = ((target as ValueProvider).get() as Context).packageName
            // A null package name throws NullPointerException with the Provides message rather
            // than being returned.
            if (packageName == null) {
                throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
            }
            packageName
        }
        14 -> {
            val app = (target as FirebaseHolder).value as dd.g
            FirebaseModule.forApp(app)
        }
        else -> {
            val app = (target as ProviderHolder).value as dd.g
            NullChecks.checkProvided(app)
            app
        }
    }

    /**
     * Builds a FileFetcher over the AssetManager in target and passes this wrapper along as its
     * third argument.
     */
    override fun build(factory: FetchRequest) = FileFetcher(0, target as AssetManager, this)

    override fun openAssetFetcher(manager: AssetManager, path: String): com.bumptech.glide.load.data.d_2 =
        com.bumptech.glide.load.data.j_2(manager, path, 1)

    /**
     * The future is created first, then wrapped in a tag 18 TaggedAdapter that is submitted with
     * the call; the future is returned right after submission.
     */
    override fun o(call: RemoteCall): Any = CallFuture(call).also {
        call.submit(TaggedAdapter(it, 18))
    }

    override fun getProfileStore(): ProfileStoreBoundaryInterface =
        AppUtils.newProxy(ProfileStoreBoundaryInterface::class.java, (target as WebViewProviderFactoryBoundaryInterface).profileStore)

    override fun createWebView(view: WebView): WebViewProviderBoundaryInterface =
        AppUtils.newProxy(WebViewProviderBoundaryInterface::class.java, (target as WebViewProviderFactoryBoundaryInterface).createWebView(view))

    override fun n(): Type = target as Type

    override fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface =
        AppUtils.newProxy(WebkitToCompatConverterBoundaryInterface::class.java, (target as WebViewProviderFactoryBoundaryInterface).webkitToCompatConverter)

    /**
     * All seven LoadJob arguments come from the FileDirectory in target: four executors, two
     * listeners and the pool, in the order the constructor takes them.
     */
    override fun createComponent(): Any {
        val directory = target as FileDirectory
        return LoadJob(
            directory.firstExecutor as TaskExecutor,
            directory.secondExecutor as TaskExecutor,
            directory.thirdExecutor as TaskExecutor,
            directory.fourthExecutor as TaskExecutor,
            directory.firstListener as com.bumptech.glide.load.engine.b_2,
            directory.secondListener as com.bumptech.glide.load.engine.b_2,
            directory.pool as AdCallback2
        )
    }

    override fun getFeatures(): Array<String> = (target as WebViewProviderFactoryBoundaryInterface).supportedFeatures

    override fun b(value: Int, fraction: Float) {}

    override fun a(value: Int) {}

    override fun e(value: Int) {}

    /**
     * Checked positions are added to the CheckedItems in target, and unchecked ones are removed
     * from it.
     */
    fun onItemChecked(position: Int, checked: Boolean) {
        val items = target as CheckedItems
        if (checked) {
            items.add(position)
        } else {
            items.remove(position)
        }
    }

    /**
     * Creates the layout's rect on first use and stores the four inset edges in it, then passes
     * the insets to layout.e. Drawing is turned off when the system insets are empty or layout.b
     * is null. Finally it requests a redraw and returns the consumed insets.
     */
    override fun dispatchInsets(view: View, insets: InsetsSnapshot): InsetsSnapshot {
        val layout = target as ScrimInsetsFrameLayout
        if (layout.c == null) {
            layout.c = Rect()
        }
        val rect = layout.c
        val impl = insets.impl
        rect.set(insets.left(), insets.top(), insets.right(), insets.bottom())
        layout.e(insets)
        layout.setWillNotDraw(impl.systemInsets() == InsetValues.EMPTY || layout.b == null)
        layout.postInvalidateOnAnimation()
        return impl.consumeInsets()
    }

    override fun then(v_: Any?): Task<Any?> {
        val appSettings = v_ as RetryPolicy?
        val pair = target as DispatchHolder
        // Null settings log a warning and complete with null, skipping the calls below. Both paths
        // return an already completed task, so this continuation never waits.
        if (appSettings == null) {
            Log.w("FirebaseCrashlytics", "Received null app settings at app startup. Cannot send cached reports", null)
            return Tasks.forResult<Any?>(null)
        }

        val first = pair.second as com.google.firebase.crashlytics.internal.common.a_2
        val second = pair.second as com.google.firebase.crashlytics.internal.common.a_2

        com.google.firebase.crashlytics.internal.common.a_2.a(first)
        second.m.n(null, second.e.a)
        second.q.trySetResult(null)

        return Tasks.forResult(null)
    }

    override fun getStatics(): StaticsBoundaryInterface =
        AppUtils.newProxy(StaticsBoundaryInterface::class.java, (target as WebViewProviderFactoryBoundaryInterface).statics)

    // Returns the stored counter for the key and stores the next one, which wraps to 0 after Int.MAX_VALUE.
    fun onOpenUrl(key: String): Int {
        // Runs in one database transaction: setTransactionSuccessful is reached only after the
        // write, and endTransaction in finally ends the transaction even on a throw, leaving an
        // unmarked write uncommitted. Example: a stored 5 returns 5 and stores 6; nothing stored
        // returns 0 and stores 1.
        val database = target as WorkDatabase
        database.beginTransaction()
        return try {
            val stored = (database.preferenceDao() as PreferenceAccess).readLong(key)
            // The stored Long is narrowed with toInt, so a value beyond the Int range wraps before
            // the increment.
            val current = stored?.toInt() ?: 0
            val next = if (current != Int.MAX_VALUE) current + 1 else 0
            (database.preferenceDao() as PreferenceAccess).insert(PreferenceEntry(key, next.toLong()))
            database.setTransactionSuccessful()
            current
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Does nothing unless the session is expired at the current clock time. In that case it marks
     * a start as pending, and starts a session only if this process reports foreground importance.
     */
    fun onAppForeground() {
        val appMeasurement = target as zzoc
        appMeasurement.D()
        val host = appMeasurement.b as zzic
        val f1 = host.f

        zzic.j(f1)

        val clock = host.l
        if (f1.isSessionExpired(clock.currentTimeMillis())) {
            zzic.j(host.f)
            host.f.startPending.set(true)

            val runningAppProcessInfo = ActivityManager.RunningAppProcessInfo()

            ActivityManager.getMyMemoryState(runningAppProcessInfo)

            if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                val g1 = host.g
                zzic.l(g1)
                g1.o.a("Detected application was in foreground")

                val currentTimeMillis = clock.currentTimeMillis()
                // The elapsed time comes from the clock only when host.e.O(null, zzfy.e1) is true;
                // otherwise 0 is passed.
                val elapsedRealtime = if (host.e.O(null, zzfy.e1)) {
                    clock.elapsedRealtime()
                } else {
                    0L
                }

                startSession(currentTimeMillis, elapsedRealtime)
            }
        }
    }

    /**
     * The expiry check uses the previous last-activity time, because lastActivity is updated only
     * afterwards. An expired session sets the pending flag and calls host.q().I(), and a start
     * still pending from earlier also leads to startSession.
     */
    fun checkSessionTimeout(timeMillis: Long, elapsedRealtime: Long) {
        val appMeasurement = target as zzoc
        appMeasurement.D()
        appMeasurement.H()

        val host = appMeasurement.b as zzic
        val f1 = host.f

        zzic.j(f1)

        if (f1.isSessionExpired(timeMillis)) {
            zzic.j(f1)
            f1.startPending.set(true)
            host.q().I()
        }

        zzic.j(f1)
        f1.lastActivity.set(timeMillis)

        if (f1.startPending.get()) {
            startSession(timeMillis, elapsedRealtime)
        }
    }

    /**
     * Does nothing unless host.f() is true. Otherwise it records timeMillis as the last activity,
     * derives the session id in whole seconds, stores it, clears the pending flag and logs an _s
     * event carrying _sid.
     */
    fun startSession(timeMillis: Long, elapsedRealtime: Long) {
        val appMeasurement = target as zzoc
        appMeasurement.D()
        val host = appMeasurement.b as zzic

        if (host.f()) {
            val f1 = host.f

            zzic.j(f1)
            f1.lastActivity.set(timeMillis)

            val startedAt = host.l.elapsedRealtime()
            val g1 = host.g
            zzic.l(g1)
            g1.o.b("Session started, time", startedAt)

            // Example: a timeMillis of 12_345_678 gives sessionId 12_345, and the leftover
            // milliseconds are dropped.
            val sessionId = timeMillis / 1000L

            val n = host.n
            zzic.k(n)

            n.O(timeMillis, sessionId, "auto", "_sid")
            zzic.j(f1)
            f1.sessionId.set(sessionId)
            f1.startPending.set(false)

            val bundle = Bundle()
            bundle.putLong("_sid", sessionId)

            zzic.k(n)
            n.L("auto", "_s", bundle, timeMillis, elapsedRealtime)

            val sessionTag = f1.sessionTag.get()

            // An _ssr event with the tag under _ffr is logged only for a non-empty session tag.
            if (!TextUtils.isEmpty(sessionTag)) {
                val bundle1 = Bundle()
                bundle1.putString("_ffr", sessionTag)
                zzic.k(n)
                n.L("auto", "_ssr", bundle1, timeMillis, elapsedRealtime)
            }
        }
    }

    companion object {
        /**
         * Wraps a CollectionInfo, with hierarchical set to false, as a tag 27 wrapper.
         */
        @JvmStatic
        fun obtainCollectionInfo(rowCount: Int, columnCount: Int, selectionMode: Int) =
            TaggedWrapper(AccessibilityNodeInfo.CollectionInfo.obtain(rowCount, columnCount, false, selectionMode), 27)

        /**
         * Creates a fresh target per tag. Tag 18 starts the flow at NotStarted, which updateState
         * expects to find. Tags 13, 19 and 29 get new objects, and any other tag gets null.
         */
        private fun createTarget(tag: Int): Any? = when (tag) {
            13 -> CheckedItems(1)
            18 -> MutableStateFlow<TransferState>(NotStarted)
            19 -> ValueStore()
            29 -> LoaderCache(500L)
            else -> null
        }
    }
}
