/*
 * Serializable reply giving the server key, endpoint, assigned IP and DNS.
 */
package com.brivofen.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConnectResponse(
    @SerialName("server_public_key") val serverPublicKey: String,
    @SerialName("server_endpoint") val serverEndpoint: String,
    @SerialName("assigned_ip") val assignedIp: String,
    val dns: String
)
