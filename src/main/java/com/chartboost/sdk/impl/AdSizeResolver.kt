package com.chartboost.sdk.impl

/**
 * A resolver class that handles the logic to calculate the pixels size for ad views in relation with
 * the available space provided by the context. For this, the size logic depends on the
 * [AdSize2] [AdSize2.sizeType] described (and chosen) by the developer.
 */
object AdSizeResolver {
    /**
     * Resolves the pixels size for an explicitly set ad view
     * size ([AdSize2.OfferIdentity.FIXED]) comparing it to the size of its parent, using the layout
     * params specified ([availableWidth] and [availableHeight]).
     */
    fun fixedSize(adSize: AdSize2, dp: DensityProvider, availableWidth: Int, availableHeight: Int): Size {
        // A missing dimension falls back to the available space in pixels, not in dp.
        val width = adSize.width()?.let { dp.dpToPx(it.toInt()) } ?: availableWidth
        val height = adSize.height()?.let { dp.dpToPx(it.toInt()) } ?: availableHeight

        return Size(width, height)
    }

    /**
     * Resolves the pixels size for an aspect ratio based ad view
     * size ([AdSize2.OfferIdentity.ASPECT]) comparing it to the size of its parent, using the layout
     * params specified ([availableWidth] and [availableHeight]). This method preserves the aspect
     * ratio defined in DP, maximizing the resolved pixel size within the available area.
     */
    fun aspectRatioSize(adSize: AdSize2, dp: DensityProvider, availableWidth: Int, availableHeight: Int): Size {
        val idealWidth = adSize.width()?.let { dp.dpToPx(it.toInt()) } ?: availableWidth
        val idealHeight = adSize.height()?.let { dp.dpToPx(it.toInt()) } ?: availableHeight

        // A zero ideal dimension would give a ratio of 0 or a division by zero, so this falls back
        // to filling the available space.
        if (idealHeight == 0 || idealWidth == 0) {
            return fillSize(adSize, availableWidth, availableHeight)
        }

        val idealRatio = idealWidth.toFloat() / idealHeight.toFloat()
        // If availableHeight is 0, this ratio is infinite or NaN, so the comparison is false and
        // the else branch returns a 0 height.
        val fittingRatio = availableWidth.toFloat() / availableHeight.toFloat()

        // The wider side sets the bound. For example, ideal 640x100 px (ratio 6.4) in 1080x1920 px
        // (ratio 0.5625) gives 1080 wide and 1080/6.4 = 168.75, truncated to 168 high.
        val (width, height) = if (idealRatio > fittingRatio) {
            availableWidth to (availableWidth / idealRatio).toInt()
        } else {
            (availableHeight * idealRatio).toInt() to availableHeight
        }

        return Size(width, height)
    }

    /**
     * Resolves the pixels size for an ad view that intends to take up all available space
     * ([AdSize2.OfferIdentity.FILL]) comparing it to the size of its parent, using the layout
     * params specified ([availableWidth] and [availableHeight]).
     */
    fun fillSize(adSize: AdSize2, availableWidth: Int, availableHeight: Int) =
        Size(availableWidth, availableHeight)

    /**
     * Resolves the pixels size for a given ad view size comparing it to the size
     * of its parent, using the layout params specified ([availableWidth] and [availableHeight]).
     * The relationship between the different sizes is described by the [AdSize2].
     */
    fun AdSize2.resolveSize(densityProvider: DensityProvider, availableWidth: Int, availableHeight: Int): Size =
        when (sizeType()) {
            AdSize2.OfferIdentity.FIXED -> fixedSize(this, densityProvider, availableWidth, availableHeight)
            AdSize2.OfferIdentity.ASPECT -> aspectRatioSize(this, densityProvider, availableWidth, availableHeight)
            AdSize2.OfferIdentity.FILL -> fillSize(this, availableWidth, availableHeight)
        }
}
