// Lines moved out of src/main/java/app/core2/FlexHolder.kt: the roles that no app code constructs
// and that are library internals (Material/ViewPager2 accessibility, custom-tabs browser
// selection (AppAuth), Glide active resources, emoji2 metadata, a socket wrapper, a Firebase
// sessions provider, the JalsaNo native flow callback and an ExoPlayer PGS subtitle decoder), with
// their imports. The class also implemented i_2, lf.b_2, JalsaNoCallback and c0_2 for them. Not
// compiled.

import app.glue.l1_2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Typeface
import androidx.appcompat.app.j0
import androidx.viewpager2.widget.ViewPager2
import com.fenrivel.haloswan.auth.nativeflow.JalsaNoError.Code
import com.fenrivel.haloswan.auth.nativeflow.JalsaNoStatus
import d4.i_2
import dd.g
import dn.j_2
import java.io.IOException
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.net.Socket
import java.nio.ByteBuffer
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.Inflater
import jf.k0_2
import app.adapters.q_2
import jalsano.JalsaNoCallback
import jalsano.JalsaNoRequest
import jalsano.JalsaNoResponse
import jalsano.JalsaNoSession
import jalsano.JalsaNoState
import nl.h_2
import app.billing2.k_2
import q6.o_2
import t0.t0_2
import xn.b0_2
import xn.c0_2
import xn.d0_2

    /**
     * Stores the four values in the slots in the order given; which methods later read them, and
     * as what type, depends on kind, so a caller must pass values that match that role.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int, sourceFirst: Boolean) {
        this.kind = kind
        source = first
        target = second
        buffer = third
        handle = fourth
    }

    /**
     * Only kinds 8 and 13 get prepared state here, and any other kind leaves every slot null. Kind
     * 8 pairs two l2.j_2 holders with a g4.a_2 for p() and leaves handle null, so p() can create
     * its Inflater the first time it needs one.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            8 -> {
                source = l2.j_2()
                target = l2.j_2()
                buffer = g4.a_2(0)
            }

            // Kind 13 keeps the executor in source, the map used by activate() and
            // cleanupActiveReference() in target, and the ReferenceQueue given to each q6.a_2 in
            // buffer. All three are assigned before execute(), so the submitted j0 task, which
            // receives this holder, never finds them null.
            13 -> {
                val executor: Executor = Executors.newSingleThreadExecutor(q0.j_2(1))
                target = HashMap<Any, Any>()
                buffer = ReferenceQueue<Any>()
                source = executor
                executor.execute(j0(this, 29))
            }
        }
    }

    @Throws(IOException::class)
    constructor(socket: Socket) {
        // Kind 15 wraps the socket: c() and l() hand out the yn.e_2 and yn.d_2 built here,
        // toString() shows the socket's text, and target starts as an AtomicInteger at zero.
        kind = 15
        source = socket
        target = AtomicInteger()
        buffer = yn.e_2(this)
        handle = yn.d_2(this)
    }

    /**
     * Kind 5 reaches the context only through a WeakReference, so this holder does not keep it
     * from being collected. The kind 4 constructor uses such a holder as its tab manager: it
     * stores an en.c_2 in handle and counts the single-count latch down when binding is not
     * possible.
     */
    constructor(context: Context) {
        kind = 5
        source = WeakReference(context)
        target = AtomicReference<Any?>()
        buffer = CountDownLatch(1)
    }

    /**
     * Kind 14 builds a lookup over the emoji metadata list, with two chars per item in target and
     * every item added to the t1.q_2 root in buffer. When metadataList.a(6) gives 0, the list
     * counts as empty, so target has length zero and the loop is skipped.
     */
    constructor(typeface: Typeface, metadataList: u1.b_2) {
        kind = 14
        handle = typeface
        source = metadataList
        buffer = t1.q_2(1024)
        val listOffset = metadataList.a(6)
        val listLength: Int
        if (listOffset != 0) {
            val position = listOffset + metadataList.b
            val vectorPosition = (metadataList.e as ByteBuffer).getInt(position) + position
            listLength = (metadataList.e as ByteBuffer).getInt(vectorPosition)
        } else {
            listLength = 0
        }
        // Two chars per item because one code point can need a surrogate pair; with 3 items the
        // array holds 6 chars, and item 2 writes at indices 4 and 5.
        target = CharArray(listLength * 2)
        val itemsOffset = metadataList.a(6)
        val itemCount: Int
        if (itemsOffset != 0) {
            val position = itemsOffset + metadataList.b
            val vectorPosition = (metadataList.e as ByteBuffer).getInt(position) + position
            itemCount = (metadataList.e as ByteBuffer).getInt(vectorPosition)
        } else {
            itemCount = 0
        }
        for (index in 0 until itemCount) {
            val item = t1.t_2(this, index)
            val idMetadata = item.b()
            val idOffset = idMetadata.a(4)
            // Character.toChars writes one char for an id up to 0xFFFF and two above that, always
            // starting at index * 2; an item without the id field writes the char for 0.
            Character.toChars(
                if (idOffset != 0) (idMetadata.e as ByteBuffer).getInt(idOffset + idMetadata.b) else 0,
                target as CharArray,
                index * 2
            )
            val checkMetadata = item.b()
            val checkOffset = checkMetadata.a(16)
            val codepointCount: Int
            if (checkOffset != 0) {
                val position = checkOffset + checkMetadata.b
                val vectorPosition = (checkMetadata.e as ByteBuffer).getInt(position) + position
                codepointCount = (checkMetadata.e as ByteBuffer).getInt(vectorPosition)
            } else {
                codepointCount = 0
            }
            // The check receives codepointCount > 0. The same field-16 lookup is then repeated for
            // codepointsLength, so both values are equal, and the last index given to rootNode.a
            // is that length minus one, for example 1 for a two-code-point sequence.
            zn.b_2.c("invalid metadata codepoint length", codepointCount > 0)
            val rootNode = buffer as t1.q_2
            val lengthMetadata = item.b()
            val lengthOffset = lengthMetadata.a(16)
            val codepointsLength: Int
            if (lengthOffset != 0) {
                val position = lengthOffset + lengthMetadata.b
                val vectorPosition = (lengthMetadata.e as ByteBuffer).getInt(position) + position
                codepointsLength = (lengthMetadata.e as ByteBuffer).getInt(vectorPosition)
            } else {
                codepointsLength = 0
            }
            rootNode.a(item, 0, codepointsLength - 1)
        }
    }

    /**
     * Kind 4 collects the installed apps that can open web links, picks one, and binds the custom
     * tabs service when that one supports it; a NameNotFoundException from getPackageInfo is
     * caught for each app separately.
     */
    @Throws(PackageManager.NameNotFoundException::class, NoSuchAlgorithmException::class)
    constructor(context: Context, configuration: dn.a_2) {
        kind = 4
        val packageManager = context.packageManager
        val browsers = ArrayList<en.a_2>()
        val browserIntent = en.b_2.a
        // The default handler of browserIntent is looked up only to learn its package; when none
        // resolves, defaultBrowserPackage stays null and no candidate is moved to the front.
        val defaultResolveInfo = packageManager.resolveActivity(browserIntent, 0)
        val defaultBrowserPackage: String?
        if (defaultResolveInfo != null) {
            defaultBrowserPackage = defaultResolveInfo.activityInfo.packageName
        } else {
            defaultBrowserPackage = null
        }
        for (info in packageManager.queryIntentActivities(browserIntent, 131136)) {
            val filter: IntentFilter? = info.filter
            // An activity qualifies only if its filter handles VIEW in the BROWSABLE category,
            // names schemes and names no authorities, so apps that register only for particular
            // hosts are left out.
            if (filter != null && filter.hasAction("android.intent.action.VIEW")
                && info.filter.hasCategory("android.intent.category.BROWSABLE")
                && info.filter.schemesIterator() != null && info.filter.authoritiesIterator() == null
            ) {
                val schemes = info.filter.schemesIterator()
                var supportsHttp = false
                var supportsHttps = false
                while (schemes.hasNext()) {
                    val scheme = schemes.next()
                    supportsHttp = supportsHttp or ("http" == scheme)
                    supportsHttps = supportsHttps or ("https" == scheme)
                    // Once a filter has listed both http and https, the package is added and break
                    // leaves the scheme loop, so each qualifying activity adds its entries once; a
                    // filter that lacks either scheme adds nothing.
                    if (supportsHttp && supportsHttps) {
                        try {
                            val packageInfo = packageManager.getPackageInfo(info.activityInfo.packageName, 64)
                            val packageName = info.activityInfo.packageName
                            val serviceIntent = Intent()
                            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService")
                            serviceIntent.setPackage(packageName)
                            var fullBrowserIndex: Int
                            // A package that also resolves the custom tabs service gets two
                            // entries, one marked true and one false. For the default browser the
                            // true entry goes to index 0 and the false one to index 1; for any
                            // other browser both are appended, true first.
                            if (packageManager.resolveService(serviceIntent, 0) != null) {
                                fullBrowserIndex = 1
                                val customTabBrowser = en.a_2(packageInfo, true)
                                if (info.activityInfo.packageName == defaultBrowserPackage) {
                                    browsers.add(0, customTabBrowser)
                                } else {
                                    browsers.add(customTabBrowser)
                                    fullBrowserIndex = 0
                                }
                            } else {
                                fullBrowserIndex = 0
                            }
                            val fullBrowser = en.a_2(packageInfo, false)
                            // Without custom tabs fullBrowserIndex is 0, so the default browser's
                            // single entry becomes the first element.
                            if (info.activityInfo.packageName == defaultBrowserPackage) {
                                browsers.add(fullBrowserIndex, fullBrowser)
                                break
                            }
                            browsers.add(fullBrowser)
                            break
                        } catch (e: PackageManager.NameNotFoundException) {
                            break
                        }
                    }
                }
            }
        }
        // Prefer the first browser with custom tabs support, else the first one found.
        val size = browsers.size
        var index = 0
        var selected: en.a_2? = null
        while (index < size) {
            val candidate = browsers[index]
            index++
            if (candidate.d) {
                selected = candidate
                break
            }
            if (selected == null) {
                selected = candidate
            }
        }
        val tabManager = FlexHolder(context)
        source = context
        target = configuration
        buffer = tabManager
        // handle stays null when no browser qualified, and then no binding is attempted.
        handle = selected
        val browser = selected
        if (browser != null && browser.d) {
            val browserPackage = browser.a
            // Locking the tab manager and checking its handle means binding is attempted at most
            // once per manager. When the weak context is gone or o.g.a returns false, a log line
            // is written and the latch is counted down, so it does not stay at one.
            synchronized(tabManager) {
                if (tabManager.handle == null) {
                    tabManager.handle = en.c_2(tabManager)
                    val boundContext = (tabManager.source as WeakReference<*>).get() as Context?
                    if (boundContext == null || !o.g.a(boundContext, browserPackage, tabManager.handle as en.c_2)) {
                        gn.a_2.c().d(4, null, "Unable to bind custom tabs service")
                        (tabManager.buffer as CountDownLatch).countDown()
                    }
                }
            }
        }
    }

    /**
     * Kind 12 keeps the caller's flags array and allocates two new all-false arrays whose length
     * is owner.b.
     */
    constructor(owner: o9.w0_2, flags: BooleanArray) {
        kind = 12
        source = owner
        target = flags
        val count = owner.b
        buffer = BooleanArray(count)
        handle = BooleanArray(count)
    }

    /**
     * Same layout as kind 12, with the array length taken from owner.a.
     */
    constructor(owner: l1_2, flags: BooleanArray) {
        kind = 1
        source = owner
        target = flags
        val count = owner.a
        buffer = BooleanArray(count)
        handle = BooleanArray(count)
    }

    /**
     * Kind 2 builds the two commands that run() registers: source, a k_2, serves as the next-page
     * command and target, a t5.j_2, as the previous-page one, and each is given this holder.
     */
    constructor(viewPager: ViewPager2) {
        kind = 2
        handle = viewPager
        source = k_2(this, 4)
        target = t5.j_2(this, 4)
    }

    /**
     * Under this holder's lock, puts a new q6.a_2 for the key into the target map, tied to the
     * ReferenceQueue in buffer. A replaced entry has its c set to null and is cleared, so if it
     * later reaches cleanupActiveReference() that method returns before building anything.
     */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun activate(key: o6.d_2, resource: o_2<*>) {
        val reference = q6.a_2(key, resource, buffer as ReferenceQueue<in o_2<*>>)
        val previous = (target as HashMap<o6.d_2, q6.a_2>).put(key, reference)
        if (previous != null) {
            previous.c = null
            previous.clear()
        }
    }

    /**
     * The key is removed from the map under the lock. Because synchronized is inline, the returns
     * inside it leave the whole method, so nothing is rebuilt when b is false or c is null.
     * Otherwise an o_2 is built from c after the lock is released and handed with the key to the
     * b_2 in handle.
     */
    fun cleanupActiveReference(reference: q6.a_2) {
        val resource = synchronized(this) {
            (target as HashMap<*, *>).remove(reference.a)
            if (!reference.b) {
                return
            }
            reference.c ?: return
        }
        val engineResource = o_2(resource, true, false, reference.a, handle as com.bumptech.glide.load.engine.b_2)
        (handle as com.bumptech.glide.load.engine.b_2).e(reference.a, engineResource)
    }

    /**
     * c() and l() expect a kind 15 holder, whose constructor put the yn.e_2 in buffer and the
     * yn.d_2 in handle; for any other kind the casts throw.
     */
    override fun c(): d0_2 = buffer as yn.e_2

    /**
     * Expects a kind 4 holder, whose target is the dn.a_2 configuration. After logging
     * request.a.b, it starts a net.openid.appauth.a_2 built from the request, configuration.a, the
     * callback and configuration.b.
     */
    fun performTokenRequest(request: dn.u_2, callback: j_2) {
        gn.a_2.a("Initiating code exchange request to %s", request.a.b)
        val configuration = target as dn.a_2
        net.openid.appauth.a_2(request, configuration.a, callback, configuration.b).execute()
    }

    /**
     * Reads the lf.c_2 in source directly and calls get() on each of the three lf.d_2 providers on
     * every call, then passes the four values to com.google.firebase.sessions.a_2 in that order.
     */
    override fun get(): Any {
        val firebaseApp = (source as lf.c_2).b as g
        val sessionSettings = (target as lf.d_2).get() as com.google.firebase.sessions.settings.b_2
        val backgroundContext = (buffer as lf.d_2).get() as h_2
        val lifecycleService = (handle as lf.d_2).get() as k0_2
        return com.google.firebase.sessions.a_2(firebaseApp, sessionSettings, backgroundContext, lifecycleService)
    }

    /**
     * Rebuilds the page actions of the ViewPager2 for kind 2. All four are removed before any
     * check, so a pager with no adapter, no pages or s false ends up with none, and each call
     * starts from an empty set.
     */
    fun run() {
        val previousPageCommand = target as t5.j_2
        val nextPageCommand = source as k_2
        val viewPager = handle as ViewPager2
        // Clear bindings installed by a previous, richer state first.
        t0_2.l(viewPager, android.R.id.accessibilityActionPageLeft)
        t0_2.i(viewPager, 0)
        t0_2.l(viewPager, android.R.id.accessibilityActionPageRight)
        t0_2.i(viewPager, 0)
        t0_2.l(viewPager, android.R.id.accessibilityActionPageUp)
        t0_2.i(viewPager, 0)
        t0_2.l(viewPager, android.R.id.accessibilityActionPageDown)
        t0_2.i(viewPager, 0)

        val adapter = viewPager.adapter ?: return
        val pageCount = adapter.a()
        if (pageCount == 0 || !viewPager.s) {
            return
        }
        // In horizontal orientation forward means PageRight, or PageLeft when the layout is
        // right-to-left. For example, a right-to-left pager on page 0 of 3 gets only PageLeft,
        // bound to the next-page command, because e is 0 and there is no earlier page.
        if (viewPager.orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
            val rtl = viewPager.h.b.layoutDirection ==
            android.util.LayoutDirection.RTL
            val forwardId = if (rtl) {
                android.R.id.accessibilityActionPageLeft
            } else {
                android.R.id.accessibilityActionPageRight
            }
            val backwardId = if (rtl) {
                android.R.id.accessibilityActionPageRight
            } else {
                android.R.id.accessibilityActionPageLeft
            }
            if (viewPager.e < pageCount - 1) {
                t0_2.m(viewPager,
                u0.b_2(forwardId, null), null, nextPageCommand)
            }
            if (viewPager.e > 0) {
                t0_2.m(viewPager,
                u0.b_2(backwardId, null), null, previousPageCommand)
            }
        } else {
            // Vertical pagers always use PageDown for the next page and PageUp for the previous
            // one, with the same bounds on e.
            if (viewPager.e < pageCount - 1) {
                t0_2.m(viewPager,
                u0.b_2(
                android.R.id.accessibilityActionPageDown, null), null, nextPageCommand)
            }
            if (viewPager.e > 0) {
                t0_2.m(viewPager,
                u0.b_2(
                android.R.id.accessibilityActionPageUp, null), null, previousPageCommand)
            }
        }
    }

    /**
     * Reports the given error for the stored request to the session in handle; onSuccess() uses
     * the same fail() for both of its rejections.
     */
    override fun submitResult(error: l2.a_2) {
        (handle as JalsaNoSession).fail(target as JalsaNoRequest, error)
    }

    override fun l(): b0_2 = handle as yn.d_2

    /**
     * The stale check comes first: if state is no longer current, the request fails with
     * STALE_GENERATION and the response is ignored. advance() then runs before the pending check,
     * so it is called even for a non-terminal PENDING response, which fails with the error in
     * buffer; any other response completes with the advanced state.
     */
    override fun onSuccess(result: Any?) {
        val response = result as JalsaNoResponse
        val request = target as JalsaNoRequest
        val session = handle as JalsaNoSession
        val state = source as JalsaNoState
        if (!session.isCurrent(state)) {
            session.fail(request, l2.a_2.w(Code.STALE_GENERATION))
            return
        }
        val nextState = JalsaNoSession.advance(session, state, response.status, response.payload)
        if (!response.terminal && response.status == JalsaNoStatus.PENDING) {
            session.fail(request, buffer as l2.a_2)
            return
        }
        JalsaNoSession.complete(session, request, nextState)
    }

    /**
     * Turns one subtitle sample, data from offset to offset + length, into a single list of cues
     * for output. The kind 8 slots carry state across calls: source holds the sample, target is
     * scratch space for inflation, buffer gathers palette, plane and bitmap fields, and the
     * Inflater in handle is created once and then reused.
     */
    override fun p(
        data: ByteArray,
        offset: Int,
        length: Int,
        outputOptions: d4.h_2,
        output: l2.d_2<d4.a_2>
    ) {
        val cueBuilder = buffer as g4.a_2
        val sectionData = source as l2.j_2
        sectionData.D(offset + length, data)
        sectionData.F(offset)
        val inflated = target as l2.j_2
        // When the first unread value is 120, the data goes to q_2.B with the scratch holder and
        // the Inflater. Only when that returns true does sectionData switch to the inflated array;
        // otherwise decoding continues on the original data.
        if (sectionData.a() > 0 && (sectionData.a[sectionData.b].toInt() and 0xff) == 120) {
            if (handle == null) {
                handle = Inflater()
            }
            if (q_2.B(sectionData, inflated, handle as Inflater)) {
                val inflatedData = inflated.a
                sectionData.D(inflated.c, inflatedData)
            }
        }
        // Cue state is reset before each sample so fields left by an earlier call cannot leak into
        // this one; the same reset also runs after each type 128 section.
        cueBuilder.c = 0
        val palette = cueBuilder.a
        val bitmapData = cueBuilder.i as l2.j_2
        cueBuilder.d = 0
        cueBuilder.e = 0
        cueBuilder.f = 0
        cueBuilder.g = 0
        cueBuilder.h = 0
        bitmapData.C(0)
        cueBuilder.b = false
        val cues = ArrayList<k2.b_2>()
        // Each pass takes a type and a length and then jumps to nextSectionPosition, however much
        // the handler consumed. A section that claims to run past limit moves the position to
        // limit and produces no cue.
        while (sectionData.a() >= 3) {
            val limit = sectionData.c
            val sectionType = sectionData.t()
            val sectionLength = sectionData.z()
            val nextSectionPosition = sectionData.b + sectionLength
            var cue: k2.b_2?
            if (nextSectionPosition > limit) {
                sectionData.F(limit)
                cue = null
            } else {
                if (sectionType != 128) {
                    when (sectionType) {
                        20 -> {
                            // A type 20 section needs a length of the form 5n + 2: for length 12,
                            // after G(2) the loop reads 2 entries. The palette is zeroed first, so
                            // any index that is not listed stays 0, which is transparent in ARGB.
                            if (sectionLength % 5 == 2) {
                                sectionData.G(2)
                                Arrays.fill(palette, 0)
                                val entryCount = sectionLength / 5
                                for (entry in 0 until entryCount) {
                                    // Each entry: index, Y, Cr, Cb, alpha.
                                    val paletteIndex = sectionData.t()
                                    val luma = sectionData.t()
                                    val cr = sectionData.t()
                                    val cb = sectionData.t()
                                    val alpha = sectionData.t()
                                    val y = luma.toDouble()
                                    val crOffset = (cr - 128).toDouble()
                                    val cbOffset = (cb - 128).toDouble()
                                    // Converts Y, Cr and Cb to red, green and blue, passes each to
                                    // q_2.h with 0 and 255, and packs alpha into the top byte.
                                    // With Y, Cr and Cb all at 128, both offsets are 0, so red,
                                    // green and blue are each 128.
                                    palette[paletteIndex] = (q_2.h((1.402 * crOffset + y).toInt(), 0, 255) shl 16) or
                                        (alpha shl 24) or
                                        (q_2.h((y - 0.34414 * cbOffset - crOffset * 0.71414).toInt(), 0, 255) shl 8) or
                                        q_2.h((cbOffset * 1.772 + y).toInt(), 0, 255)
                                }
                                cueBuilder.b = true
                            }
                        }

                        21 -> {
                            // A type 21 section needs at least 4 values. When bit 0x80 is set it
                            // also needs 7 more and a total length of at least 4; bitmapData is
                            // then sized to that total minus 4, and width and height are stored.
                            // With sectionLength 100, remaining is 89 in that case and 96
                            // otherwise.
                            if (sectionLength >= 4) {
                                sectionData.G(3)
                                val isBaseSection = (0x80 and sectionData.t()) != 0
                                var remaining = sectionLength - 4
                                var valid = true
                                if (isBaseSection) {
                                    if (remaining < 7) {
                                        valid = false
                                    } else {
                                        var totalLength = sectionData.w()
                                        if (totalLength < 4) {
                                            valid = false
                                        } else {
                                            cueBuilder.g = sectionData.z()
                                            cueBuilder.h = sectionData.z()
                                            totalLength -= 4
                                            bitmapData.C(totalLength)
                                            remaining = sectionLength - 11
                                        }
                                    }
                                }
                                if (valid) {
                                    val position = bitmapData.b
                                    val dataLimit = bitmapData.c
                                    // Copies no more than fits: with 89 remaining and 50 free in
                                    // bitmapData, 50 are taken, and the rest is skipped when
                                    // sectionData jumps to nextSectionPosition.
                                    if (position < dataLimit && remaining > 0) {
                                        val min = Math.min(remaining, dataLimit - position)
                                        sectionData.e(position, bitmapData.a, min)
                                        bitmapData.F(position + min)
                                    }
                                }
                            }
                        }

                        22 -> {
                            // A type 22 section of 19 or more sets the plane width and height in c
                            // and d, then, after G(11), the horizontal and vertical position in e
                            // and f.
                            if (sectionLength >= 19) {
                                cueBuilder.c = sectionData.z()
                                cueBuilder.d = sectionData.z()
                                sectionData.G(11)
                                cueBuilder.e = sectionData.z()
                                cueBuilder.f = sectionData.z()
                            }
                        }
                    }
                    cue = null
                } else {
                    // A type 128 section builds a cue only when the plane and object sizes are
                    // non-zero, bitmapData is non-empty with its position at its limit, and a
                    // palette was read; either way all cue state is cleared afterwards.
                    if (cueBuilder.c != 0 && cueBuilder.d != 0 && cueBuilder.g != 0 && cueBuilder.h != 0 &&
                        bitmapData.c != 0 && bitmapData.b == bitmapData.c && cueBuilder.b
                    ) {
                        bitmapData.F(0)
                        val pixelCount = cueBuilder.g * cueBuilder.h
                        val argb = IntArray(pixelCount)
                        var pixelIndex = 0
                        while (pixelIndex < pixelCount) {
                            val colorIndex = bitmapData.t()
                            val nextIndex: Int
                            if (colorIndex != 0) {
                                nextIndex = pixelIndex + 1
                                argb[pixelIndex] = palette[colorIndex]
                            } else {
                                // Run-length encoded span; a zero marks the end of a line.
                                val switchBits = bitmapData.t()
                                if (switchBits == 0) {
                                    continue
                                }
                                // Example: switchBits 0x45 has bit 0x40 set, so the next value,
                                // say 0x10, joins it as (5 shl 8) or 16, a run of 1296 pixels; bit
                                // 0x80 is clear, so the run uses palette[0].
                                val runLength = if ((switchBits and 0x40) == 0) switchBits and 0x3f
                                else ((switchBits and 0x3f) shl 8) or bitmapData.t()
                                val color = if ((switchBits and 0x80) == 0) palette[0] else palette[bitmapData.t()]
                                nextIndex = runLength + pixelIndex
                                Arrays.fill(argb, pixelIndex, nextIndex, color)
                            }
                            pixelIndex = nextIndex
                        }
                        val bitmap = Bitmap.createBitmap(argb, cueBuilder.g, cueBuilder.h, Bitmap.Config.ARGB_8888)
                        val horizontalPosition = cueBuilder.e.toFloat()
                        val planeWidth = cueBuilder.c.toFloat()
                        val verticalPosition = cueBuilder.f.toFloat()
                        val planeHeight = cueBuilder.d.toFloat()
                        // Position and size are fractions of the plane: a 960 by 540 object at
                        // 480, 270 on a 1920 by 1080 plane gives a line of 0.25, a position of
                        // 0.25 and size fractions of 0.5.
                        val widthFraction = cueBuilder.g / planeWidth
                        val heightFraction = cueBuilder.h / planeHeight
                        cue = k2.b_2(null, null, null, bitmap, verticalPosition / planeHeight, 0, 0,
                            horizontalPosition / planeWidth, 0, Int.MIN_VALUE, -3.4028235E38f,
                            widthFraction, heightFraction, false, -16777216, Int.MIN_VALUE, 0.0f)
                    } else {
                        cue = null
                    }
                    cueBuilder.c = 0
                    cueBuilder.d = 0
                    cueBuilder.e = 0
                    cueBuilder.f = 0
                    cueBuilder.g = 0
                    cueBuilder.h = 0
                    bitmapData.C(0)
                    cueBuilder.b = false
                }
                sectionData.F(nextSectionPosition)
            }
            if (cue != null) {
                cues.add(cue)
            }
        }
        // All cues from the sample are passed in one call, even when the list is empty.
        output.accept(d4.a_2(cues, -9223372036854775807L, -9223372036854775807L))
    }

    /**
     * Only kind 15 holders describe themselves by their socket; every other kind uses the default
     * object text.
     */
    override fun toString(): String 
        = if (kind != 15) super.toString() else (source as Socket).toString()

// Lines moved out of src/main/java/app/core2/FlexHolder.kt, constructor(database: AppDatabase)
// (kind 0, the swan_record2 DAO): its insert and delete adapters, which no method of the DAO uses
// and whose classes the tree does not have. Not compiled.

        target = RecordInsertAdapter(1)
        /**
         * Kind 0 keeps an insert adapter in target and two RecordDeleteOrUpdateAdapter instances,
         * built with 0 and with 1, in buffer and handle.
         */
        buffer = RecordDeleteOrUpdateAdapter(0)
        handle = RecordDeleteOrUpdateAdapter(1)

// Imports of the replaced lines in findRecordsByHosts (now StringBuilder, appendPlaceholders,
// performBlocking and FunctionDispatcher 6):
// import app.collect.t_2
// import app.dispatch5.w0_2
