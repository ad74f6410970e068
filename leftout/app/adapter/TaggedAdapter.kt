// Lines moved out of src/main/java/app/adapter/TaggedAdapter.kt: every role but kind 13 (the ad revenue
// listener) and the (kind, flag) constructor, with their imports. They are library roles (AppCompat menus and
// toolbar, insets of CollapsingToolbarLayout/CoordinatorLayout, Material typefaces, Firebase Crashlytics NDK
// files and report continuation, Firebase measurement, Glide engine, Room migrations, Firebase Perf frame
// metrics, a component provider, an OkHttp connection pool and call future) that need those libraries' hidden
// internals. Their builders are library glue too (SwitchCallbacks' Firebase registrar, AssetFileDescriptorLoader's
// component, TaggedWrapper's call future); ProxyProbe's connection pool is OkHttp's public ConnectionPool.
// Not compiled.

import app.ads.InterstitialAdLoader
import app.callbacks.VpnAnalytics
import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.c0_2
import androidx.appcompat.app.d0_2
import androidx.appcompat.app.l0_2
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.s1_2
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.auth.nativeflow.JalsaNoUtils
import app.auth.nativeflow.RequestContext
import cache.CacheProvider
import callback.AdCallback2
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.measurement.internal.zzlj
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.material.appbar.CollapsingToolbarLayout
import app.config.ProviderSupplier
import common.TaggedRunnable
import common.TypefaceListener
import compat.OnApplyWindowInsetsListener
import compat.ViewCompat
import compat.WindowInsetsCompat
import config.Settings2
import app.device.DeviceCallback
import crash.SessionFileProvider
import crashinfo.CallbackHolder
import di.ComponentHolder
import di.ContextModule
import events.ClientEventListener
import fetch.FetchContext
import http.HttpCallback
import http.HttpResponse
import http.PurchaseCallback
import http.ResponseFuture
import loader.JobFactory
import app.base2.ExceptionLogger
import menu.CascadingPopup
import menu.CascadingPopupEntry
import menu.MenuBuilder
import menu.MenuBuilderCallback
import menu.MenuItemImpl
import menu.MenuPresenterCallback
import metrics.FrameMetricsListener
import migration.SchemaMigration
import pool.ObjectFactory
import providers.ProviderFactory
import providers.ProviderModule
import reports.CrashReportTask
import repository.SettingsRepository
import app.teltetor.AppRuntimeHelper
import settings.RetryPolicy
import source.ObjectSource
import app.billing2.OfferStore
import tasks.TaskScheduler
import app.wrapper.TaggedWrapper
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Objects
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Shared callback implementation: [kind] selects which behaviour the shared methods use,
 * [delegate] holds the object they act on.
 */
class TaggedAdapter(
    var delegate: Any?,
    val kind: Int
) : ComponentHolder, MenuPresenterCallback, MenuBuilderCallback, ObjectFactory, TypefaceListener,
    OnApplyWindowInsetsListener, ObjectSource, SessionFileProvider, OnPaidEventListener, ProviderFactory,
    HttpCallback, s1_2, ClientEventListener, SuccessContinuation<Any?, Void?> {

    constructor(kind: Int, flag: Boolean) : this(null, kind)

    constructor(initial: Boolean) : this(null, 27) {
        this.delegate = AtomicBoolean(initial)
    }

    /**
     * Allocates the backing container for kinds that own one. Any kind not listed gets an empty
     * HashSet.
     */
    constructor(kind: Int) : this(null, kind) {
        this.delegate = when (kind) {
            21 -> AtomicInteger(0)
            8 -> HashMap<Any, Any>()
            5 -> LinkedHashMap<Any, Any>()
            6 -> ProviderSupplier(21)
            14 -> FetchContext()
            4 -> AtomicReference<Any?>(null)
            else -> HashSet<Any>()
        }
    }

    /**
     * Kind 16 wraps a DeviceCallback built on TaskScheduler.DEFAULT with the given idle limit and
     * keep-alive.
     */
    constructor(maxIdle: Int, keepAlive: Long, unit: TimeUnit) : this(null, 16) {
        this.delegate = DeviceCallback(TaskScheduler.DEFAULT, maxIdle, keepAlive, unit)
    }

    constructor(task: CrashReportTask, name: String) : this(task, 29)

    /**
     * Completes the pending future with the error, so anyone waiting on it sees the failure
     * instead of a response.
     */
    override fun failWith(call: PurchaseCallback, e: Throwable) {
        (delegate as ResponseFuture).completeExceptionally(e)
    }

    override fun getCallbackHolder(): CallbackHolder? {
        return (delegate as com.google.firebase.crashlytics.ndk.f_2).a?.callbackHolder as CallbackHolder?
    }

    override fun getKeyFile(): File {
        return (delegate as com.google.firebase.crashlytics.ndk.f_2).f
    }

    override fun getMetadataFile(): File {
        return (delegate as com.google.firebase.crashlytics.ndk.f_2).b
    }

    override fun getLogFile(): File {
        return (delegate as com.google.firebase.crashlytics.ndk.f_2).d
    }

    override fun getAppDir(): File {
        return (delegate as com.google.firebase.crashlytics.ndk.f_2).c
    }

    override fun getSignalFile(): File {
        return (delegate as com.google.firebase.crashlytics.ndk.f_2).e
    }

    override fun getNativeFile(): File {
        return (delegate as com.google.firebase.crashlytics.ndk.f_2).a.nativeFile as File
    }

    override fun get(): Any? {
        return when (kind) {
            1 -> {
                AppRuntimeHelper(
                    (delegate as ContextModule).context as Context,
                    RequestContext(),
                    JalsaNoUtils(),
                    1
                )
            }
            else -> {
                SettingsRepository((delegate as ProviderModule).settings as Settings2)
            }
        }
    }

    /**
     * Kind 9 is for CollapsingToolbarLayout and any other kind for CoordinatorLayout.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        return when (kind) {
            9 -> {
                val collapsingToolbarLayout = delegate as CollapsingToolbarLayout
                // Insets are kept only while the layout fits system windows. Otherwise null is
                // stored, so stale insets are dropped.
                val newInsets = if (collapsingToolbarLayout.fitsSystemWindows) insets else null
                // Relayout only when the stored insets actually change, to avoid a layout pass on
                // every dispatch.
                if (!Objects.equals(collapsingToolbarLayout.F, newInsets)) {
                    collapsingToolbarLayout.F = newInsets
                    collapsingToolbarLayout.requestLayout()
                }
                // The collapsing layout consumes the system window insets. The coordinator branch
                // returns them unchanged.
                insets.impl.consumeSystemWindowInsets()
            }
            else -> {
                val impl = insets.impl
                val coordinatorLayout = delegate as CoordinatorLayout
                if (!Objects.equals(coordinatorLayout.o, insets)) {
                    coordinatorLayout.o = insets
                    // A positive top inset, e.g. 24px, sets p. With no top inset and no
                    // background, drawing is skipped.
                    val hasTopInset = insets.systemWindowInsetTop() > 0
                    coordinatorLayout.p = hasTopInset
                    coordinatorLayout.setWillNotDraw(!hasTopInset && coordinatorLayout.background == null)
                    if (!impl.isConsumed()) {
                        for (i in 0 until coordinatorLayout.childCount) {
                            val child = coordinatorLayout.getChildAt(i)
                            ViewCompat.viewPropertyAnimatorMap
                            if (child.fitsSystemWindows
                                && (child.layoutParams as androidx.coordinatorlayout.widget.c_2).a != null
                                && impl.isConsumed()
                            ) {
                                break
                            }
                        }
                    }
                    coordinatorLayout.requestLayout()
                }
                insets
            }
        }
    }

    override fun onTypefaceLoaded(typeface: Typeface?) {
        val textHelper = delegate as com.google.android.material.internal.d_2
        if (textHelper.z(typeface)) {
            textHelper.l(false)
        }
    }

    /**
     * With null settings, no reports are sent and an already-completed task is returned, so the
     * chain continues without failing.
     */
    override fun then(result: Any?): Task<Void?> {
        val settings = result as RetryPolicy?
        val appConfig = (delegate as CrashReportTask).controller
        if (settings == null) {
            Log.w("FirebaseCrashlytics", "Received null app settings, cannot send reports at crash time.", null)
            return com.google.android.gms.tasks.Tasks.forResult(null)
        }
        // The returned task completes only after both report tasks finish.
        return com.google.android.gms.tasks.Tasks.whenAll(
            *arrayOf(
                com.google.firebase.crashlytics.internal.common.a_2.a(appConfig),
                appConfig.m.n(null, appConfig.e.a)
            )
        )
    }

    override fun createEngine(): Any {
        val jobFactory = delegate as JobFactory
        return com.bumptech.glide.load.engine.a_2(
            jobFactory.diskCacheProvider as CacheProvider,
            jobFactory.pool as AdCallback2
        )
    }

    override fun succeed(call: PurchaseCallback, response: HttpResponse) {
        (delegate as ResponseFuture).complete(response)
    }

    override fun dispatchMenuChange(menuBuilder: MenuBuilder) {
        (delegate as ActionMenuView).w?.dispatchMenuChange(menuBuilder)
    }

    override fun onToolbarItemSelected(menuBuilder: MenuBuilder, menuItem: MenuItem): Boolean {
        val listener = (delegate as ActionMenuView).B
        if (listener != null) {
            val offerStore = listener as OfferStore
            val toolbar = offerStore.target as Toolbar
            val menuHost = toolbar.H
            // menuHost.a() gets the first chance to handle the item. The click listener is asked
            // only if it declines.
            val handled = if (menuHost.a()) {
                true
            } else {
                val clickListener = toolbar.J
                if (clickListener != null) {
                    ((clickListener as TaggedWrapper).target as l0_2).b.onMenuItemSelected(0, menuItem)
                } else {
                    false
                }
            }
            if (handled) {
                return true
            }
        }
        // False when no listener is set or neither handler consumed the item.
        return false
    }

    /**
     * Cancels only callbacks posted with this menu as token, which is the token used by o().
     */
    override fun e(menuBuilder: MenuBuilder, menuItem: MenuItem) {
        (delegate as CascadingPopup).hoverHandler.removeCallbacksAndMessages(menuBuilder)
    }

    /**
     * Clears every pending hover callback first (null token), so only the latest hover is
     * scheduled.
     */
    override fun o(menuBuilder: MenuBuilder, menuItem: MenuItemImpl) {
        val popup = delegate as CascadingPopup
        val handler = popup.hoverHandler
        handler.removeCallbacksAndMessages(null)
        val list = popup.showingMenus
        val index = list.indexOfFirst { (it as CascadingPopupEntry).menu === menuBuilder }
        // A menu that is no longer showing schedules nothing.
        if (index == -1) return
        val nextIndex = index + 1
        // The next entry is null when the hovered menu is the innermost one shown.
        val nextEntry = if (nextIndex < list.size) list[nextIndex] as CascadingPopupEntry else null
        // Runs 200 ms after the hover. The menu is the token, so e() can cancel it before it
        // fires.
        handler.postAtTime(
            TaggedRunnable(this, nextEntry, menuItem, menuBuilder, 11, false),
            menuBuilder,
            SystemClock.uptimeMillis() + 200L
        )
    }

    override fun onMenuClosed(menuBuilder: MenuBuilder, closeAll: Boolean) {
        val adapter = delegate as d0_2
        val rootBuilder = menuBuilder.rootMenu()
        // A submenu close is resolved to the panel of its root menu.
        val isSubMenu = rootBuilder !== menuBuilder
        var targetBuilder = menuBuilder
        if (isSubMenu) {
            targetBuilder = rootBuilder
        }

        val panels = adapter.L
        // A null panel list counts as zero panels, so nothing is closed.
        val panelCount = panels?.size ?: 0
        var panel: c0_2? = null

        for (i in 0 until panelCount) {
            val candidate = panels!![i]
            if (candidate != null && candidate.h === targetBuilder) {
                panel = candidate
                break
            }
        }

        if (panel != null) {
            // For a submenu, q() runs on the root panel first, and then the panel is always closed
            // fully. A root close honours closeAll.
            if (isSubMenu) {
                adapter.q(panel.a, panel, rootBuilder)
                adapter.t(panel, true)
            } else {
                adapter.t(panel, closeAll)
            }
        }
    }

    override fun onMenuOpened(menu: MenuBuilder): Boolean {
        val adapter = delegate as d0_2
        // Only the root menu is reported, and only while F is set and Q is clear. The method
        // always returns true.
        if (menu === menu.rootMenu() && adapter.F) {
            val window = adapter.m
            val callback = window.callback
            if (callback != null && !adapter.Q) {
                callback.onMenuOpened(108, menu)
            }
        }
        return true
    }

    override fun logClientEvent(origin: String?, event: String?, bundle: Bundle?) {
        val measurement = delegate as zzlj
        // Only calls with a null or empty origin are accepted and logged as "_err" under origin
        // "auto". Any named origin throws.
        if (TextUtils.isEmpty(origin)) {
            measurement.H("auto", "_err", bundle)
        } else {
            throw IllegalStateException("Unexpected call on client side")
        }
    }

    /**
     * Migrations are grouped by start version, then sorted by end version. For example, 1→2 and
     * 1→3 both sit under key 1, ordered 2, 3.
     */
    fun addMigration(migration: SchemaMigration) {
        val startVersion = migration.startVersion
        val endVersion = migration.endVersion
        val map = delegate as LinkedHashMap<Int, Any>
        var migrations = map[startVersion]
        if (migrations == null) {
            migrations = TreeMap<Int, SchemaMigration>()
            map[startVersion] = migrations
        }
        val treeMap = migrations as TreeMap<Int, SchemaMigration>
        // A second migration with the same start and end replaces the first, and only a warning is
        // logged.
        if (treeMap.containsKey(endVersion)) {
            Log.w("ROOM", "Overriding migration ${treeMap[endVersion]} with $migration")
        }
        treeMap[endVersion] = migration
    }

    fun unregisterActivity(activity: Activity) {
        val fetchContext = delegate as FetchContext
        val arrayList = fetchContext.activities as ArrayList<Any?>
        // Removing inside the loop is allowed only because the loop breaks right after. Only the
        // first matching reference is removed.
        for (i in 0 until arrayList.size) {
            val weakRef = arrayList[i] as WeakReference<*>
            if (weakRef.get() === activity) {
                arrayList.remove(weakRef)
                break
            }
        }
        // The frame metrics listener is removed even when the activity was not in the list.
        activity.getWindow().removeOnFrameMetricsAvailableListener(
            fetchContext.listener as FrameMetricsListener
        )
    }

