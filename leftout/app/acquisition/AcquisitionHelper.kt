// Lines moved out of src/main/java/app/acquisition/AcquisitionHelper.kt: the roles that no app
// code constructs: kind 0 (the saved-state map with observable values), kinds 2 and 13 (the
// ExoPlayer subtitle timelines: findIndex, buildLayout, getTimestamp, size), kind 11 (the Material
// circular-reveal overlay: drawBackground, getPositionCopy, isReady, setOverlay, setPaintColor,
// setPosition), kinds 1 and 3 and the default of get() (the Firebase datatransport scheduler and
// sessions settings, built only by the left-out component copy app.billing.AssetFileDescriptorLoader),
// sendEvent (the datatransport event send), kinds 9 and 10 (library dispatcher and task runner)
// and kind 6 (an auth-step callback for a flow that no code in the tree builds and whose types
// AuthStepCallback, JalsaNoResult, AuthError, PurchaseRequestCallback are not in the tree), with
// the interfaces and imports they used. Not compiled.

// class AcquisitionHelper : InstanceFactory, CueTimeline, SessionFactory, AuthStepCallback, OverlayTimeline

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import app.authflow.AuthManager
import app.authflow.AuthStepCallback
import app.authflow.AuthTransaction
import app.authflow.JalsaNoResult
import app.backend.BackendSet
import app.billing.PriceCalculator
import app.billing.RemovableSpan
import app.billing.StyleInfo
import app.binding.LazyProvider
import app.concurrent.TaskRunner
import app.connection.DefaultHandler
import app.connection.DefaultPolicy
import app.content.PurchaseInterceptor
import app.content.PurchaseInterceptorBuilder
import app.coroutines.BackgroundContext
import app.dispatch.Dispatcher
import app.eventstore.EventStore
import app.flow.ObservableValue
import app.inject.InstanceFactory
import app.install.ArrayUtil
import app.installations.InstallationIds
import app.lifecycle.SavedStateCallback
import app.overlay.OverlayBuilder
import app.overlay.OverlayTimeline
import app.overlay.OverlayWithImages
import app.platform.AppHandle
import app.pricing.PriceCalculatorV2
import app.pricing.RemovableSpanV2
import app.pricing.StyleInfoV2
import app.provision.ValueProvider
import app.scheduling.DefaultScheduler
import app.teltetor.WorkScheduler
import app.sessiondata.ApplicationInfoSource
import app.sessiondata.DispatcherContext
import app.sessiondata.EventEncoder
import app.sessions.InstanceValue
import app.sessions.SessionFactory
import app.sessions.SessionProvider
import app.settingsstore.SettingsStore
import app.shared.ArraySearch
import app.shared.AuthError
import app.subtitle.CueTimeline
import app.sync.SyncGuard
import app.telemetry.TelemetryCallback
import app.telemetry.TelemetryEvent
import app.telemetry.Transformer
import app.transport.EncodedPayload
import app.transport.EventBuilder
import app.transport.EventContext
import app.transport.EventRuntime
import app.ui2.Overlay
import app.ui2.PositionInfo
import com.fenrivel.haloswan.auth.nativeflow.JalsaNoError
import com.fenrivel.haloswan.ui.auth.PurchaseRequestCallback
import java.util.Collections
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.Executor

    /**
     * Looks up epochMs in the ascending, duplicate-free timestamp array that the kind 2 or kind 13
     * constructor builds. Kind 2 searches with ArraySearch.ceilIndex and every other kind with
     * ArrayUtil.ceilIndex, both with the same false flag.
     */
    override fun findIndex(epochMs: Long): Int {
        when (kind) {
            2 -> {
                val b = store as LongArray
                val idx = ArraySearch.ceilIndex(b, epochMs, false)
                // A search result equal to or past b.size means no stored time qualifies, so -1 is
                // returned instead of an index that getTimestamp would reject. On an empty array
                // every lookup gives -1.
                return if (idx >= b.size) -1 else idx
            }
            else -> {
                val b = store as LongArray
                val idx = ArrayUtil.ceilIndex(b, epochMs, false)
                return if (idx >= b.size) -1 else idx
            }
        }
    }

    /**
     * Builds the cue list for one playback time. The calculator fills a list of pairs and a
     * TreeMap of text builders, and applyStyles resolves styles into them. Image cues are then
     * emitted first and text cues after, with the text in the TreeMap's key order.
     */
    override fun buildLayout(elapsedMs: Long): List<Any?> {
        when (kind) {
            2 -> {
                val priceCalculator = holder as PriceCalculator
                val lyricsMap = cache as Map<*, *>
                val styleInfoMap = pending as HashMap<*, *>
                val decryptedBitmapMap = sink as HashMap<*, *>
                val emptyRules = ArrayList<Pair<*, *>>()
                // emptyRules starts empty and is filled by collectImageRegions. Each pair's first
                // item keys the style map and its second keys the image map.
                priceCalculator.collectImageRegions(elapsedMs, priceCalculator.regionId, emptyRules)
                val currentLyrics = TreeMap<Any?, Any?>()
                priceCalculator.collectText(elapsedMs, false, priceCalculator.regionId, currentLyrics)
                priceCalculator.applyStyles(elapsedMs, lyricsMap, styleInfoMap, priceCalculator.regionId, currentLyrics)
                val spannableList = ArrayList<Any>()
                for (imageRule in emptyRules) {
                    // An image id with no entry in the images map is skipped, so a region whose
                    // picture is absent yields no cue rather than an error.
                    val imgDataUrl = decryptedBitmapMap[imageRule.second] ?: continue
                    // The stored value is Base64 text. BitmapFactory.decodeByteArray returns null
                    // for bytes it cannot decode, and that null is passed on as the cue bitmap.
                    val decoded = Base64.decode(imgDataUrl as String, Base64.DEFAULT)
                    val bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
                    // Each region id needs an entry in the style map, since a null fails this
                    // cast.
                    val styleInfo = styleInfoMap[imageRule.first] as StyleInfo
                    spannableList.add(
                        PurchaseInterceptor(
                            null, null, null, bmp, styleInfo.line, 0, styleInfo.lineAnchor, styleInfo.position, 0,
                            Int.MIN_VALUE, -3.4028235E38f, styleInfo.size, styleInfo.bitmapHeight, false,
                            -16777216, styleInfo.verticalType, 0.0f,
                        ),
                    )
                }
                // currentLyrics is a TreeMap, so text cues come out sorted by key. Each builder
                // receives the eight layout fields of its style before its text is cleaned.
                for (textRule in currentLyrics.entries) {
                    val info = styleInfoMap[textRule.key] as StyleInfo
                    val value = textRule.value as PurchaseInterceptorBuilder
                    value.line = info.line
                    value.lineType = info.lineType
                    value.lineAnchor = info.lineAnchor
                    value.position = info.position
                    value.size = info.size
                    value.textSize = info.textSize
                    value.textSizeType = info.textSizeType
                    value.verticalType = info.verticalType
                    val spannable = value.text
                    val spannableBuilder = spannable as SpannableStringBuilder
                    // Text covered by RemovableSpan marks is cut out before whitespace is
                    // normalised, so the spaces left on both sides of a cut are collapsed by the
                    // passes below.
                    val commonSpans = spannableBuilder.getSpans(0, spannableBuilder.length, RemovableSpan::class.java)
                    for (spanToRemove in commonSpans) {
                        val start = spannableBuilder.getSpanStart(spanToRemove)
                        val end = spannableBuilder.getSpanEnd(spanToRemove)
                        spannableBuilder.replace(start, end, "")
                    }
                    // Collapses every run of spaces to one space. At a space, the spaces that
                    // follow are counted and that many characters are deleted starting at i, which
                    // leaves the run's last space. Example: in "a   b" the spaces sit at 1..3,
                    // spaceCount is 2, and delete(1, 3) leaves "a b".
                    var i = 0
                    while (i < spannableBuilder.length) {
                        if (spannableBuilder[i] == ' ') {
                            var j = i + 1
                            val startSpace = j
                            while (j < spannableBuilder.length && spannableBuilder[j] == ' ') {
                                j++
                            }
                            val spaceCount = j - startSpace
                            if (spaceCount > 0) {
                                spannableBuilder.delete(i, i + spaceCount)
                            }
                        }
                        i++
                    }
                    // After collapsing, at most one leading space can remain, so one delete
                    // removes it.
                    if (spannableBuilder.length > 0 && spannableBuilder[0] == ' ') {
                        spannableBuilder.delete(0, 1)
                    }
                    // Drops a space that follows a line break. Runs are already single spaces, so
                    // one delete per break is enough.
                    i = 0
                    while (i < spannableBuilder.length - 1) {
                        if (spannableBuilder[i] == '\n' && spannableBuilder[i + 1] == ' ') {
                            spannableBuilder.delete(i + 1, i + 2)
                        }
                        i++
                    }
                    // Removes a single trailing space. Example: "x\n " becomes "x\n", which the
                    // final step then trims to "x".
                    if (spannableBuilder.length > 0 && spannableBuilder[spannableBuilder.length - 1] == ' ') {
                        spannableBuilder.delete(spannableBuilder.length - 1, spannableBuilder.length)
                    }
                    // Deletes a space that comes before a line break. Example: "x \n" becomes
                    // "x\n", which the final step trims to "x".
                    i = 0
                    while (i < spannableBuilder.length - 1) {
                        if (spannableBuilder[i] == ' ' && spannableBuilder[i + 1] == '\n') {
                            spannableBuilder.delete(i, i + 1)
                        }
                        i++
                    }
                    // Only one trailing line break is removed, so "x\n\n" ends as "x\n".
                    if (spannableBuilder.length > 0 && spannableBuilder[spannableBuilder.length - 1] == '\n') {
                        spannableBuilder.delete(spannableBuilder.length - 1, spannableBuilder.length)
                    }
                    // build() runs after the text edits, so the cue carries the cleaned text and
                    // the style fields set above.
                    val interceptorInstance = value.build()
                    spannableList.add(interceptorInstance as Any)
                }
                return spannableList
            }
            else -> {
                // Kind 13 repeats the kind 2 pipeline step for step with the V2 calculator,
                // StyleInfoV2, RemovableSpanV2, OverlayWithImages and OverlayBuilder. The two
                // branches must be kept in step for both kinds to give alike output.
                val priceCalculator = holder as PriceCalculatorV2
                val lyricsMap = cache as Map<*, *>
                val styleInfoMap = pending as HashMap<*, *>
                val decryptedBitmapMap = sink as HashMap<*, *>
                val emptyRules = ArrayList<Pair<*, *>>()
                priceCalculator.collectImageRegions(elapsedMs, priceCalculator.regionId, emptyRules)
                val currentLyrics = TreeMap<Any?, Any?>()
                priceCalculator.collectText(elapsedMs, false, priceCalculator.regionId, currentLyrics)
                priceCalculator.applyStyles(elapsedMs, lyricsMap, styleInfoMap, priceCalculator.regionId, currentLyrics)
                val spannableList = ArrayList<Any>()
                for (imageRule in emptyRules) {
                    val imgDataUrl = decryptedBitmapMap[imageRule.second] ?: continue
                    val decoded = Base64.decode(imgDataUrl as String, Base64.DEFAULT)
                    val bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
                    val styleInfo = styleInfoMap[imageRule.first] as StyleInfoV2
                    spannableList.add(
                        OverlayWithImages(
                            null, null, null, bmp, styleInfo.line, 0, styleInfo.lineAnchor, styleInfo.position, 0,
                            Int.MIN_VALUE, -3.4028235E38f, styleInfo.size, styleInfo.bitmapHeight, false,
                            -16777216, styleInfo.verticalType, 0.0f,
                        ),
                    )
                }
                for (textRule in currentLyrics.entries) {
                    val info = styleInfoMap[textRule.key] as StyleInfoV2
                    val value = textRule.value as OverlayBuilder
                    value.line = info.line
                    value.lineType = info.lineType
                    value.lineAnchor = info.lineAnchor
                    value.position = info.position
                    value.size = info.size
                    value.textSize = info.textSize
                    value.textSizeType = info.textSizeType
                    value.verticalType = info.verticalType
                    val spannable = value.text
                    val spannableBuilder = spannable as SpannableStringBuilder
                    val commonSpans = spannableBuilder.getSpans(0, spannableBuilder.length, RemovableSpanV2::class.java)
                    for (spanToRemove in commonSpans) {
                        val start = spannableBuilder.getSpanStart(spanToRemove)
                        val end = spannableBuilder.getSpanEnd(spanToRemove)
                        spannableBuilder.replace(start, end, "")
                    }
                    var i = 0
                    while (i < spannableBuilder.length) {
                        if (spannableBuilder[i] == ' ') {
                            var j = i + 1
                            val startSpace = j
                            while (j < spannableBuilder.length && spannableBuilder[j] == ' ') {
                                j++
                            }
                            val spaceCount = j - startSpace
                            if (spaceCount > 0) {
                                spannableBuilder.delete(i, i + spaceCount)
                            }
                        }
                        i++
                    }
                    if (spannableBuilder.length > 0 && spannableBuilder[0] == ' ') {
                        spannableBuilder.delete(0, 1)
                    }
                    i = 0
                    while (i < spannableBuilder.length - 1) {
                        if (spannableBuilder[i] == '\n' && spannableBuilder[i + 1] == ' ') {
                            spannableBuilder.delete(i + 1, i + 2)
                        }
                        i++
                    }
                    if (spannableBuilder.length > 0 && spannableBuilder[spannableBuilder.length - 1] == ' ') {
                        spannableBuilder.delete(spannableBuilder.length - 1, spannableBuilder.length)
                    }
                    i = 0
                    while (i < spannableBuilder.length - 1) {
                        if (spannableBuilder[i] == ' ' && spannableBuilder[i + 1] == '\n') {
                            spannableBuilder.delete(i, i + 1)
                        }
                        i++
                    }
                    if (spannableBuilder.length > 0 && spannableBuilder[spannableBuilder.length - 1] == '\n') {
                        spannableBuilder.delete(spannableBuilder.length - 1, spannableBuilder.length)
                    }
                    val interceptorInstance = value.build()
                    spannableList.add(interceptorInstance as Any)
                }
                return spannableList
            }
        }
    }

    /**
     * Draws the kind 11 overlay in three steps. First comes the Overlay's own content, then a fill
     * of the whole container with the stored paint when its colour has non-zero alpha, then the
     * optional drawable centred on the stored reveal position. At the initial colour 0 the alpha
     * is 0, so the fill is skipped until setPaintColor sets another colour.
     */
    fun drawBackground(canvas: Canvas) {
        val paint = cache as Paint
        val element = holder as ViewGroup
        val container = store as ViewGroup
        val info = pending as PositionInfo?

        val useInternalPath = info == null || info.radius == Float.MAX_VALUE

        if (!useInternalPath) {
            val pathToClip = element as Overlay
            pathToClip.drawContent(canvas)
            if (Color.alpha(paint.color) != 0) canvas.drawRect(0f, 0f, container.width.toFloat(), container.height.toFloat(), paint)
        } else {
            val pathToClip = element as Overlay
            pathToClip.drawContent(canvas)
            if (Color.alpha(paint.color) != 0) canvas.drawRect(0f, 0f, container.width.toFloat(), container.height.toFloat(), paint)
        }

        // The drawable is drawn only when both a drawable and a position are stored.
        val wallpaper = sink as Drawable?
        if (wallpaper != null && pending != null) {
            val bodyCenter = wallpaper.bounds
            val targetPos = pending as PositionInfo
            // These offsets place a drawable whose bounds start at (0,0) with its middle on the
            // position centre. Example: 40x20 bounds and a centre of (100, 50) give dx 80 and dy
            // 40.
            val dx = targetPos.centerX - bodyCenter.width() / 2f
            val dy = targetPos.centerY - bodyCenter.height() / 2f
            canvas.translate(dx, dy)
            (sink as Drawable).draw(canvas)
            // Translating back restores the canvas origin, so drawing after this call is not
            // shifted.
            canvas.translate(-dx, -dy)
        }
    }

    /**
     * Reads the sorted timestamp array of kinds 2 and 13. An index outside 0 until size() throws
     * ArrayIndexOutOfBoundsException.
     */
    override fun getTimestamp(index: Int): Long = (store as LongArray)[index]

    /**
     * Builds a new object on every call from five providers held in holder, store, cache, pending
     * and sink. Kind 1 builds a DefaultScheduler, kind 3 a sessions c_2, and every other kind a
     * settings a_2. Each provider's get() is called again on each call, in that field order.
     */
    override fun get(): Any? {
        when (kind) {
            1 -> {
                // Kind 1 reads cache through LazyProvider, while the other four slots are
                // ValueProviders.
                val executor = (holder as ValueProvider).get() as Executor
                val backends = (store as ValueProvider).get() as BackendSet
                val workScheduler = (cache as LazyProvider).get() as WorkScheduler
                val eventStore = (pending as ValueProvider).get() as EventStore
                val guard = (sink as ValueProvider).get() as SyncGuard
                return DefaultScheduler(executor, backends, workScheduler, eventStore, guard)
            }
            3 -> {
                // Kind 3 takes holder's instance directly instead of calling get() on it.
                val o = (holder as InstanceValue).instance as AppHandle
                val e = (store as SessionProvider).get() as InstallationIds
                val b = (cache as SessionProvider).get() as com.google.firebase.sessions.settings.b_2
                val k = (pending as SessionProvider).get() as EventEncoder
                val h = (sink as SessionProvider).get() as BackgroundContext
                return com.google.firebase.sessions.c_2(o, e, b, k, h)
            }
            else -> {
                val dispatcherContext = (holder as SessionProvider).get() as DispatcherContext
                val installationIds = (store as SessionProvider).get() as InstallationIds
                val appInfo = (cache as SessionProvider).get() as ApplicationInfoSource
                val settingsStore = (pending as SessionProvider).get() as SettingsStore
                val settings = (sink as SessionProvider).get() as com.google.firebase.sessions.settings.c_2
                return com.google.firebase.sessions.settings.a_2(
                    dispatcherContext,
                    installationIds,
                    appInfo,
                    settingsStore,
                    settings,
                )
            }
        }
    }

    /**
     * Reports the fallback error stored in pending at construction to AuthManager.fail, together
     * with the stored callback.
     */
    override fun reportError(j: AuthError?) {
        (sink as AuthManager).fail(
            store as PurchaseRequestCallback,
            pending as AuthError,
        )
    }

    /**
     * Returns null when no position is stored. Otherwise it returns a new PositionInfo built from
     * the stored one. If that copy carries the Float.MAX_VALUE radius, which setPosition sets when
     * the circle covers the container, the radius is swapped for the distance to the container's
     * furthest corner.
     */
    fun getPositionCopy(): PositionInfo? {
        val selectedView = pending as PositionInfo? ?: return null

        val result = PositionInfo(selectedView)
        // The real radius is written only on the new object, while the stored position keeps the
        // sentinel that isReady and drawBackground test.
        if (result.radius == Float.MAX_VALUE) {
            val push = result.centerX
            val pull = result.centerY
            val container = store as ViewGroup
            result.radius = PayloadUtils.distanceToFurthestCorner(
                push,
                pull,
                container.width,
                container.height,
            )
        }
        return result
    }

    /**
     * Gives the number of distinct event times, which is zero when the calculator reported none.
     */
    override fun size(): Int = (store as LongArray).size

    /**
     * Returns true only when the Overlay reports opaque content and the reveal is either absent or
     * marked full by the sentinel radius. A partial circle gives false.
     */
    fun isReady(): Boolean {
        val view = holder as Overlay
        if (view.isContentOpaque()) {
            val info = pending as PositionInfo?
            if (info == null || info.radius == Float.MAX_VALUE) {
                return true
            }
        }
        return false
    }

    /**
     * Handles the auth result for kind 6. If AuthManager no longer treats the transaction as
     * current, it fails with STALE_GENERATION before any state changes. Otherwise the stored code
     * is combined with the transaction and the result's tokens.
     */
    fun onSuccess(account: Any?) {
        val auth = account as JalsaNoResult
        val service = sink as AuthManager
        if (!service.isCurrent(holder as AuthTransaction)) {
            (sink as AuthManager).fail(
                store as PurchaseRequestCallback,
                AuthError.of(JalsaNoError.Code.STALE_GENERATION),
            )
            return
        }
        val transaction = holder as AuthTransaction
        val code = cache as String?
        val user = transaction.copyWith(
            transaction.provider,
            code,
            transaction.verifier,
            transaction.nonce,
        ).withResult(auth.stateToken, auth.sessionToken)
        // A complete result is set as current, saved, and then handed to proceed, in that order.
        // An incomplete one fails with the fallback error from pending.
        if (auth.isComplete) {
            (sink as AuthManager).current = user
            (sink as AuthManager).save(user)
            AuthManager.proceed(sink as AuthManager, store as PurchaseRequestCallback, user)
            return
        }
        (sink as AuthManager).fail(
            store as PurchaseRequestCallback,
            pending as AuthError,
        )
    }

    /**
     * Sends one telemetry event. It checks that transport name and transformer are present, stamps
     * the event and uptime clock times, and encodes the payload through the transformer. It then
     * hands the record, with the priority-adjusted context, to the scheduler's executor.
     */
    fun sendEvent(event: TelemetryEvent, callback: TelemetryCallback) {
        val runtime = sink as EventRuntime
        val key = holder as EventContext
        // Both required values are checked before anything is built, so a missing one throws
        // NullPointerException naming it and nothing is scheduled.
        val transportName = store as String?
            ?: throw NullPointerException("Null transportName")
        val enc = pending as Transformer?
            ?: throw NullPointerException("Null transformer")
        val encoding = cache as Encoding
        val executor = runtime.scheduler
        // The context handed on carries the event's priority through withPriority.
        val managedKey = key.withPriority(event.priority)
        val builder = EventBuilder()
        builder.metadata = HashMap<Any?, Any?>()
        builder.eventMillis = runtime.eventClock.getTime()
        builder.uptimeMillis = runtime.uptimeClock.getTime()
        builder.transportName = transportName
        // The transformer's output must be a ByteArray, and any other type fails this cast.
        builder.payload = EncodedPayload(encoding, enc.apply(event.payload) as ByteArray)
        builder.code = null
        val record = builder.build()
        val scheduler = executor as DefaultScheduler
        // The task is handed to the scheduler's executor with callback and the record. Whether it
        // runs at once or later depends on that executor.
        scheduler.executor.execute(com.ironsource.bi(scheduler, managedKey, callback, record, 3))
    }

    /**
     * Handles a saved-state write for kind 0. It stores value under key, then pushes it to the
     * observable registered under the same key in cache and in pending, where one exists. The map
     * is updated first, so a collector that reads it during the push sees the new value.
     */
    fun putValue(value: Any?, key: String) {
        val storage = holder as LinkedHashMap<String, Any?>
        storage[key] = value
        val sharedFlow = (cache as LinkedHashMap<*, *>)[key] as ObservableValue?
        if (sharedFlow != null) {
            (sharedFlow as kotlinx.coroutines.flow.i_2).k(value)
        }
        val flow = (pending as LinkedHashMap<*, *>)[key] as ObservableValue?
        if (flow != null) {
            (flow as kotlinx.coroutines.flow.i_2).k(value)
        }
    }

    /**
     * Stores the drawable that drawBackground draws, and invalidates the container so it is
     * redrawn. Passing null removes the drawable.
     */
    fun setOverlay(drawable: Drawable?) {
        sink = drawable
        (store as ViewGroup).invalidate()
    }

    /**
     * A colour of 0, or any colour with zero alpha, turns the full-container fill off.
     */
    fun setPaintColor(i: Int) {
        (cache as Paint).color = i
        (store as ViewGroup).invalidate()
    }

    /**
     * Stores or clears the reveal circle. Null clears it; otherwise the existing PositionInfo is
     * updated in place, or a new one is made from viewInfo. The container is invalidated in every
     * case.
     */
    fun setPosition(viewInfo: PositionInfo?) {
        val container = store as ViewGroup
        if (viewInfo == null) {
            pending = null
        } else {
            val selected = pending as PositionInfo?
            if (selected == null) {
                pending = PositionInfo(viewInfo)
            } else {
                selected.centerX = viewInfo.centerX
                selected.centerY = viewInfo.centerY
                selected.radius = viewInfo.radius
            }
            // The distance is computed from viewInfo against the container's current size.
            val distance = PayloadUtils.distanceToFurthestCorner(
                viewInfo.centerX,
                viewInfo.centerY,
                container.width,
                container.height,
            )
            // A radius that reaches the furthest corner, within a 0.0001 tolerance, is stored as
            // Float.MAX_VALUE to mark a full reveal. Example: with a distance of 500, a radius of
            // 499.99995 qualifies and 499.9 does not.
            if (viewInfo.radius + 0.0001f >= distance) {
                (pending as PositionInfo).radius = Float.MAX_VALUE
            }
        }
        container.invalidate()
    }

    /**
     * Kind 0: holder gets a new LinkedHashMap holding the given map's entries. store, cache and
     * pending start as empty maps, and sink holds a SavedStateCallback bound to this object.
     */
    constructor(map: Map<*, *>) {
        kind = 0
        holder = LinkedHashMap<Any?, Any?>(map)
        store = LinkedHashMap<Any?, Any?>()
        cache = LinkedHashMap<Any?, Any?>()
        pending = LinkedHashMap<Any?, Any?>()
        sink = SavedStateCallback(this, 1)
    }

    /**
     * Kind 2: cache is a read-only view of map, so later changes the caller makes to map still
     * show through. The calculator's event times pass through a TreeSet, so the array is ascending
     * with duplicates dropped. Example: times 5, 1, 5, 3 give [1, 3, 5].
     */
    constructor(root: PriceCalculator, map: HashMap<*, *>, styles: HashMap<*, *>?, images: HashMap<*, *>?) {
        kind = 2
        holder = root
        pending = styles
        sink = images
        cache = Collections.unmodifiableMap(map)
        val set = TreeSet<Long>()
        var i = 0
        root.collectEventTimes(set, false)
        val times = LongArray(set.size)
        val iterator = set.iterator()
        while (iterator.hasNext()) {
            times[i] = iterator.next()
            i++
        }
        store = times
    }

    /**
     * Kind 13 builds the same ascending, duplicate-free array from the V2 calculator.
     */
    constructor(root: PriceCalculatorV2, map: HashMap<*, *>, styles: HashMap<*, *>?, images: HashMap<*, *>?) {
        kind = 13
        holder = root
        pending = styles
        sink = images
        cache = Collections.unmodifiableMap(map)
        val set = TreeSet<Long>()
        var i = 0
        root.collectEventTimes(set, false)
        val times = LongArray(set.size)
        val iterator = set.iterator()
        while (iterator.hasNext()) {
            times[i] = iterator.next()
            i++
        }
        store = times
    }

    /**
     * Kind 11: holder and store are the same container object. setWillNotDraw(false) is needed
     * because a ViewGroup otherwise skips its own drawing.
     */
    constructor(container: Overlay) {
        kind = 12 - 1
        holder = container as ViewGroup
        val view = container as View
        store = view as ViewGroup
        view.setWillNotDraw(false)
        Path()
        Paint(7)
        val paint = Paint(1)
        cache = paint
        // The fill paint starts at colour 0, so drawBackground draws no fill until setPaintColor
        // is called.
        paint.color = 0
    }


    /**
     * Kind 6 keeps the auth service in sink, the transaction in holder, the callback in store, the
     * code in cache and the fallback error in pending. These are the slots that onSuccess and
     * reportError read.
     */
    constructor(
        service: AuthManager?,
        transaction: AuthTransaction?,
        callback: PurchaseRequestCallback?,
        code: String?,
        fallbackError: AuthError?,
    ) {
        kind = 6
        sink = service
        holder = transaction
        store = callback
        cache = code
        pending = fallbackError
    }

    /**
     * Kind 9 keeps the dispatcher in holder, with empty maps in store and pending and an empty set
     * in cache.
     */
    constructor(dispatcher: Dispatcher?) {
        kind = 9
        holder = dispatcher
        store = HashMap<Any?, Any?>()
        cache = HashSet<Any?>()
        pending = HashMap<Any?, Any?>()
    }

    /**
     * Kind 10 pairs the task runner with the shared DefaultPolicy and DefaultHandler instances,
     * held in pending and sink.
     */
    constructor(taskRunner: TaskRunner) {
        kind = 10
        holder = taskRunner
        pending = DefaultPolicy.instance
        sink = DefaultHandler.instance
    }
