/*
 * Reasons a candidate was excluded, serialized by lowercase snake_case names.
 */
package com.chartboost.sdk.internal.vast

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class ExclusionReason {
    @SerialName("vpaid")
    VPAID,

    /**
     * Encoded as "unsupported_mime", which differs from the constant's own name.
     */
    @SerialName("unsupported_mime")
    UNSUPPORTED_CONTAINER_MIME,

    /**
     * Unsupported codecs.
     */
    @SerialName("unsupported_codec")
    UNSUPPORTED_CODEC
}
