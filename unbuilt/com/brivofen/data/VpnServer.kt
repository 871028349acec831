/*
 * Holds one server's connection details. fromServerInfo copies the matching ServerInfo fields and
 * leaves address and dns at their defaults, an empty string and 1.1.1.1.
 */
package com.brivofen.data

data class VpnServer(
    val id: String,
    val name: String,
    val country: String,
    val city: String,
    val flagEmoji: String,
    val endpoint: String,
    val publicKey: String,
    val address: String = "",
    val dns: String = "1.1.1.1"
) {
    companion object {
        fun fromServerInfo(info: ServerInfo) = VpnServer(
            id = info.id,
            name = info.name,
            country = info.country,
            city = info.city,
            flagEmoji = info.flagEmoji,
            endpoint = info.serverEndpoint,
            publicKey = info.serverPublicKey
        )
    }
}
