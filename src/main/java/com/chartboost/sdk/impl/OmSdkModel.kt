package com.chartboost.sdk.impl

/**
 * Open measurement configuration for OMSDK
 *
 * @param isEnabled SDK is enabled or not
 * @param verificationEnabled verification is enabled or not
 * @param minVisibleDips minimum visible dips
 * @param minVisibleDurationMs minimum visible duration in milliseconds
 * @param visibilityCheckIntervalMs interval between visibility checks in milliseconds
 * @param traversalLimit traversal limit
 * @param verificationList list of verification scripts
 */
data class OmSdkModel(
    var isEnabled: Boolean = false,
    var verificationEnabled: Boolean = false,
    var minVisibleDips: Int = 1,
    var minVisibleDurationMs: Int = 0,
    var visibilityCheckIntervalMs: Long = 100,
    var traversalLimit: Int = 25,
    var verificationList: List<*>? = null
)
