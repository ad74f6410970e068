/*
 * Models each ad format as a sealed set of singletons, each pairing a display name with its load
 * and show endpoints and with flags for inline placement and whether the ad may be closed.
 */
package com.chartboost.sdk.impl

import com.chartboost.sdk.internal.Networking.EndpointRepository

sealed class AdType(
    val name: String,
    val loadEndPoint: EndpointRepository.EndPoint,
    val showEndPoint: EndpointRepository.EndPoint,
    val isInline: Boolean = false,
    val isCloseable: Boolean = true,
) {
    /**
     * Set once at construction as the inverse of isInline, so BannerType is the only type that is
     * not fullscreen.
     */
    val isFullscreen: Boolean = !isInline

    data object InterstitialType : AdType(
        name = "Interstitial",
        loadEndPoint = EndpointRepository.EndPoint.INTERSTITIAL_GET,
        showEndPoint = EndpointRepository.EndPoint.INTERSTITIAL_SHOW,
    )

    data object RewardedType : AdType(
        name = "Rewarded",
        loadEndPoint = EndpointRepository.EndPoint.REWARDED_GET,
        showEndPoint = EndpointRepository.EndPoint.REWARDED_SHOW,
        isCloseable = false,
    )

    data object BannerType : AdType(
        name = "Banner",
        loadEndPoint = EndpointRepository.EndPoint.BANNER_GET,
        showEndPoint = EndpointRepository.EndPoint.BANNER_SHOW,
        isInline = true,
    )
}
