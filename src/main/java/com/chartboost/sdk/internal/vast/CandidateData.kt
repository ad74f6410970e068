/*
 * Serializable record of one media candidate's attributes, scores and optional exclusion reason,
 * with snake_case keys for its multiword serialized fields.
 */
package com.chartboost.sdk.internal.vast

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The transient MediaFile needs its null default, because it is never encoded and is null after
 * decoding.
 */
@Serializable
public data class CandidateData(
    public val url: String?,
    @SerialName("vast_mime")
    public val vastMime: String?,
    public val codecs: String?,
    public val width: Double?,
    public val height: Double?,
    public val bitrate: Double?,
    @SerialName("format_score")
    public val formatScore: Double?,
    @SerialName("fit_score")
    public val fitScore: Double?,
    @SerialName("quality_score")
    public val qualityScore: Double?,
    @SerialName("composite_score")
    public val compositeScore: Double?,
    @SerialName("excluded_reason")
    public val excludedReason: ExclusionReason?,
    @Transient
    public val mediaFile: MediaFile? = null
)
