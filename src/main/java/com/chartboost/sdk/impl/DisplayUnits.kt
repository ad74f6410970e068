/*
 * Converts pixels to dp using the context's display density.
 */
package com.chartboost.sdk.impl

import android.content.Context

object DisplayUnits {
    fun getDensity(context: Context): Float {
        return context.resources.displayMetrics.density
    }

    fun toDp(px: Int, context: Context): Int {
        val density = getDensity(context)
        // Zero density returns 0; for example, 300 px at density 2 gives 150.
        return if (density == 0f) {
            0
        } else {
            Math.round(px / density)
        }
    }
}
