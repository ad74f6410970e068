package com.belvetec.ang.dto

/** The stream networks of the outbounds the app builds, under their names in the core config. */
enum class NetworkType(val type: String) {
    TCP("tcp"),
    WS("ws"),
    GRPC("grpc"),
    XHTTP("xhttp"),
    HYSTERIA("hysteria"),
}
