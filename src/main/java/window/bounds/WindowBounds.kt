/*
 * Copies a Rect's four edges into immutable ints, so later changes to the source Rect never reach
 * this object. Equality, hashing and the text form all work from those four edges, and toRect
 * builds a new Rect from them on every call.
 */
package window.bounds

import android.graphics.Rect

class WindowBounds(rect: Rect) {
    /**
     * A convenience method to convert [WindowBounds] to an Android graphics [Rect].
     */
    fun toRect(): Rect {
        return Rect(left, top, right, bottom)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as WindowBounds

        if (left != other.left) return false
        if (top != other.top) return false
        if (right != other.right) return false
        if (bottom != other.bottom) return false

        return true
    }

    /**
     * Folds the edges in a fixed order with multiplier 31, so equal bounds give equal hashes; for
     * example, edges (1,2,3,4) give ((1*31+2)*31+3)*31+4 = 31810.
     */
    override fun hashCode(): Int {
        var result = left.hashCode()
        result = 31 * result + top.hashCode()
        result = 31 * result + right.hashCode()
        result = 31 * result + bottom.hashCode()
        return result
    }

    override fun toString(): String {
        // Produces text such as "WindowBounds { [0,0,100,200] }".
        return "${javaClass.simpleName} { [$left,$top,$right,$bottom] }"
    }

    val left: Int
    val top: Int
    val right: Int
    val bottom: Int

    init {
        this.left = rect.left
        this.top = rect.top
        this.right = rect.right
        this.bottom = rect.bottom
    }
}
