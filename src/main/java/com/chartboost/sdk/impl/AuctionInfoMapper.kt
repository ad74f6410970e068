/*
 * Flattens auction info into two string entries; a null auction id becomes empty.
 */
package com.chartboost.sdk.impl

import org.json.JSONArray

fun AuctionInfo.toAuctionMap(): Map<String, String> {
    return mapOf(
        "CB_AUCTION_ID" to (auctionId ?: ""),
        "CB_IMPRESSION_IDS" to JSONArray(impressionIds).toString()
    )
}
