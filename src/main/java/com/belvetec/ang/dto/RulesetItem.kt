package com.belvetec.ang.dto

/** One routing ruleset entry of the pref_routing_ruleset setting (a JSON array of these). */
data class RulesetItem(
    var domain: List<String>? = null,
    var outboundTag: String = "",
    var enabled: Boolean = true,
)
