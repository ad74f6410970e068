// Lines moved out of src/main/java/app/base/ComponentBase.kt: the library roles that no app code
// constructs (ComponentBase is built only as AppPrefs, the shared-preferences role): the
// re-registrable broadcast receiver of AppCompat's night-mode manager, the fragment special-effects
// signal and visibility checks, the menu-item wrapper cache, the Glide model-loader factory
// (s_2<Uri, Any> with l()), the grid span lookup (countWraps, findRowOffset, clearCache, fraction),
// the abstract members those roles declared, and their constructors and imports. Not compiled.

// abstract class ComponentBase : s_2<Uri, Any>

import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.SparseIntArray
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.d0_2
import androidx.appcompat.app.z_2
import androidx.fragment.app.SpecialEffectsController
import androidx.fragment.app.a1_2
import app.slots.Slot
import app.slots.SlotTarget
import app.text.Concat
import app.util3.AppUtils
import u6.r_2
import u6.s_2
import u6.x_2
import app.media.d_2
import java.io.File
import p0.c_2
import n0.a_2
import s.o_2

    abstract fun init()

    abstract fun dispose()

    abstract fun detach()

    abstract fun attach()

    /** Creates the filter for the re-registrable broadcast receiver */
    abstract fun createIntentFilter(): IntentFilter

    abstract fun bind(target: SlotTarget)

    abstract fun load(uri: String?): Any?

    abstract fun getCount(): Int

    abstract fun getItemSize(i: Int): Int

    abstract fun reset()

    abstract fun release()

    /**
     * Safe to call when nothing is registered. host is cleared so the next registerReceiver builds
     * a fresh receiver.
     */
    fun unregisterReceiver() {
        val receiver = host as z_2? ?: return
        try {
            (holder as d0_2).l.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            // receiver was not registered
        }
        host = null
    }

    fun removeObserver() {
        val operation = host as a1_2
        val signal = holder as c_2
        val signals = operation.e
        // b() runs only when this signal was actually present and was the last one. Removing an
        // absent signal changes nothing.
        if (signals.remove(signal) && signals.isEmpty()) {
            operation.b()
        }
    }

    /**
     * Both maps start empty. clearCache empties only the one in host.
     */
    constructor() {
        host = SparseIntArray()
        holder = SparseIntArray()
    }

    /**
     * host stays null. holder gets size fresh Slot instances, one per index.
     */
    constructor(size: Int) {
        this.holder = MutableList(size) { Slot() }
    }

    constructor(name: String, data: Bundle) {
        host = name
        holder = data
    }

    constructor(event: d0_2) {
        holder = event
    }

    constructor(context: Context) {
        host = context
    }

    /** Leaves both fields unset */
    constructor(first: Int, second: Int)

    /**
     * Wrappers are cached by the original item, so the same wrapper is returned for the same item
     * on every call.
     */
    fun wrapMenuItem(menuItem: MenuItem): MenuItem {
        if (menuItem !is a_2) {
            // item doesn't need wrapping
            return menuItem
        }
        if (null == holder) {
            holder = o_2<Any?, Any?>(0)
        }
        @Suppress("UNCHECKED_CAST")
        var wrappedItem = (holder as o_2<Any?, Any?>).get(menuItem) as MenuItem?
        if (wrappedItem == null) {
            wrappedItem = k.r_2(host as Context, menuItem)
            @Suppress("UNCHECKED_CAST")
            (holder as o_2<Any?, Any?>).put(menuItem, wrappedItem)
        }
        return wrappedItem
    }

    /**
     * fetchRequest must be non-null; the !! throws NullPointerException otherwise.
     */
    override fun l(fetchRequest: x_2?): r_2<Uri, Any> {
        @Suppress("UNCHECKED_CAST")
        val clazz = holder as Class<Any>
        return d_2(
            (host as Context),
            fetchRequest!!.b(
                File::class.java,
                clazz
            ),
            fetchRequest.b(Uri::class.java, clazz),
            clazz
        )
    }

    /**
     * Counts the rows that come before the item at position. An item that overflows a row starts
     * the next one, and an exactly full row resets to empty. Example: sizes [2, 3, 2], maxSize 4,
     * position 2: after item 1 the total is 5, so the count is 1 and the total becomes 3. Then 3 +
     * 2 > 4 gives 2.
     */
    fun countWraps(position: Int, maxSize: Int): Int {
        val size = getItemSize(position)
        var count = 0
        var total = 0
        for (i in 0 until position) {
            val itemSize = getItemSize(i)
            total += itemSize
            if (total == maxSize) {
                total = 0
                count++
            } else {
                if (total > maxSize) {
                    total = itemSize
                    count++
                }
            }
        }
        if (total + size > maxSize) {
            count++
        }
        return count
    }

    /**
     * Returns where the item starts within its row, using the same packing as countWraps. Example:
     * sizes [1, 2], maxSize 4, position 1 gives 1. With sizes [2, 3, 2] and position 2 the item
     * wraps, giving 0.
     */
    fun findRowOffset(position: Int, maxSize: Int): Int {
        val last = getItemSize(position)
        if (last == maxSize) {
            return 0
        }
        var total = 0
        for (i in 0 until position) {
            val itemSize = getItemSize(i)
            total += itemSize
            if (total == maxSize) {
                total = 0
            } else {
                if (total > maxSize) {
                    total = itemSize
                }
            }
        }
        if (total + last > maxSize) {
            total = 0
        }
        return total
    }

    fun clearCache() {
        (host as SparseIntArray).clear()
    }

    /**
     * Alpha 0 on a VISIBLE view counts as INVISIBLE. The result is true when the view's state
     * equals the operation's state, or when neither is VISIBLE. Any unknown visibility throws.
     */
    fun isVisibleState(): Boolean {
        val operation = host as a1_2
        val view = operation.c.I
        val alpha = view.alpha
        val visible = SpecialEffectsController.Operation.State.VISIBLE
        var viewState = SpecialEffectsController.Operation.State.INVISIBLE
        if (alpha != 0f || view.visibility != View.VISIBLE) {
            val visibility = view.visibility
            if (visibility != View.VISIBLE) {
                if (visibility != View.INVISIBLE) {
                    if (visibility != View.GONE) {
                        throw IllegalArgumentException(Concat.join(visibility, "Unknown visibility "))
                    }
                    viewState = SpecialEffectsController.Operation.State.GONE
                }
            } else {
                viewState = visible
            }
        }
        val operationState = operation.a
        return viewState == operationState || viewState != visible && operationState != visible
    }

    /**
     * Unregistering first keeps the same receiver from being registered twice. An empty filter
     * leaves nothing registered.
     */
    fun registerReceiver() {
        unregisterReceiver()
        val filter = createIntentFilter()
        if (filter.countActions() == 0) {
            // nothing to listen for
            return
        }
        if (null == host) {
            host = z_2(this, 0)
        }
        (holder as d0_2).l.registerReceiver((host as z_2?), filter)
    }

    companion object {
        /**
         * Returns (value - start) / length, clamped to the range 0-1.
         */
        @JvmStatic
        fun fraction(
            value: Int,
            start: Int,
            length: Int
        ): Float {
            // Example: value 15, start 10, length 20 gives 0.25.
            return AppUtils.clampFloat(
                (value - start).toFloat() / length,
                0f,
                1f
            )
        }
    }
}
