/*
 * Body of a connect call; Gson writes snake_case keys and by default leaves out ipId when it is
 * null.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class ConnectRequest(
    @SerializedName("node_id") val nodeId: String,
    @SerializedName("client_pubkey") val clientPubkey: String,
    @SerializedName("ip_id") val ipId: String? = null
)
