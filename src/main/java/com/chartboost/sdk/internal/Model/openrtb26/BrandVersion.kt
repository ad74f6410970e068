/*
 * Serializable holder of an optional brand name and an optional list of version strings.
 */
package com.chartboost.sdk.internal.Model.openrtb26

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so either may be absent when decoding.
 */
@Serializable
data class BrandVersion(
    val brand: String? = null,
    val version: List<String>? = null,
)
