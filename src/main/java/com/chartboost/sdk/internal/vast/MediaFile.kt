/*
 * Plain, non-serializable description of one media file, where only mimeType and url must be
 * non-null.
 */
package com.chartboost.sdk.internal.vast

public data class MediaFile(
    public val mimeType: String,
    public val width: Int?,
    public val height: Int?,
    public val bitrate: Int?,
    public val url: String,
    public val weight: Double?,
    public val apiFramework: String?,
    public val codec: String?
)
