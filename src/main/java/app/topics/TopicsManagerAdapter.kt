/*
 * Adapts a platform TopicsManager wrapper so that request building and response conversion depend
 * on variant. Variants 0, 1, 2 and 4 build their GetTopicsRequest through RequestBuilderCompat,
 * and any other variant uses the superclass. Only variants 0 and 2 convert responses through
 * EdgeToEdgeHelper, so 1 and 4 mix a custom request with the default conversion.
 */
package app.topics

import android.adservices.topics.GetTopicsRequest
import android.adservices.topics.GetTopicsResponse
import android.adservices.topics.TopicsManager

import androidx.privacysandbox.ads.adservices.topics.TopicsManagerImplCommon

import app.adservices.RequestBuilderCompat
import app.helpers.EdgeToEdgeHelper

class TopicsManagerAdapter(
    topicsManager: TopicsManager,
    val variant: Int
) : TopicsManagerImplCommon(
    topicsManager
) {

    /**
     * The four listed branches build the same request, copying only shouldRecordObservation from
     * the caller's request; variant 3 and any other value fall through to super.
     */
    override fun W(request: OfferIdentity): GetTopicsRequest {
        return when (variant) {
            0 -> {
                RequestBuilderCompat.configure(
                    RequestBuilderCompat.newBuilder()
                )
                    .setShouldRecordObservation(request.shouldRecordObservation)
                    .build()
            }

            1 -> {
                RequestBuilderCompat.configure(
                    RequestBuilderCompat.newBuilder()
                )
                    .setShouldRecordObservation(request.shouldRecordObservation)
                    .build()
            }

            2 -> {
                RequestBuilderCompat.configure(
                    RequestBuilderCompat.newBuilder()
                )
                    .setShouldRecordObservation(request.shouldRecordObservation)
                    .build()
            }

            4 -> {
                RequestBuilderCompat.configure(
                    RequestBuilderCompat.newBuilder()
                )
                    .setShouldRecordObservation(request.shouldRecordObservation)
                    .build()
            }

            else -> {
                super.W(request)
            }
        }
    }

    /**
     * Variants 1 and 4 reach super here even though W builds their requests itself.
     */
    override fun X(response: GetTopicsResponse): TopicsResponse {
        return when (variant) {
            0 -> {
                EdgeToEdgeHelper.convertTopicsResponse(response)
            }

            2 -> {
                EdgeToEdgeHelper.convertTopicsResponse(response)
            }

            else -> {
                super.X(response)
            }
        }
    }
}
