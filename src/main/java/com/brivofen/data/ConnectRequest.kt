/*
 * Serializable pair of a client public key and a node id.
 */
package com.brivofen.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Property names map to snake_case JSON keys.
 */
@Serializable
data class ConnectRequest(
    @SerialName("client_public_key") val clientPublicKey: String,
    @SerialName("node_id") val nodeId: String
)
