/*
 * Reply to a connect call, read by Gson; Gson skips Kotlin null checks, so a missing key leaves a
 * non-null field null.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class ConnectResponse(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("server_pubkey") val serverPubkey: String,
    @SerializedName("server_endpoint") val serverEndpoint: String,
    @SerializedName("tunnel_ip") val tunnelIp: String,
    @SerializedName("exit_ip") val exitIp: String,
    val dns: String
)
