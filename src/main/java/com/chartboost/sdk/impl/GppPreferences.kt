/*
 * Reads the GPP string and section ids from shared preferences, returning null when a key is
 * unset.
 */
package com.chartboost.sdk.impl

import android.content.SharedPreferences

public class GppPreferences(public val defaultSharedPreferences: SharedPreferences) {

    public fun getGppString(): String? = defaultSharedPreferences.getString("IABGPP_HDR_GppString", null)

    public fun getGppSid(): String? = defaultSharedPreferences.getString("IABGPP_GppSID", null)
}
