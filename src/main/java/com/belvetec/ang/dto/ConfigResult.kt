package com.belvetec.ang.dto

/** The outcome of building a core config: status true when content holds the JSON for the core. */
data class ConfigResult(
    var status: Boolean,
    var content: String = "",
)
