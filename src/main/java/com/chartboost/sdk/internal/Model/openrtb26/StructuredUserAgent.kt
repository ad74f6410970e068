/*
 * Describes a user agent as optional, serializable fields, every one defaulting to null.
 */
package com.chartboost.sdk.internal.Model.openrtb26

import kotlinx.serialization.Serializable

/**
 * Null defaults are skipped when encoding unless the format enables encodeDefaults.
 */
@Serializable
data class StructuredUserAgent(
    val browsers: List<BrandVersion>? = null,
    val platform: BrandVersion? = null,
    val mobile: Int? = null,
    val architecture: String? = null,
    val bitness: String? = null,
    val model: String? = null,
    val source: Int? = null,
)
