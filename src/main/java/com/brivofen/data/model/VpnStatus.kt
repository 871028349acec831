/*
 * Gson-mapped connection state whose session id, exit IP and tunnel IP are nullable and default to
 * null.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class VpnStatus(
    val connected: Boolean,
    @SerializedName("session_id") val sessionId: String? = null,
    @SerializedName("exit_ip") val exitIp: String? = null,
    @SerializedName("tunnel_ip") val tunnelIp: String? = null
)
