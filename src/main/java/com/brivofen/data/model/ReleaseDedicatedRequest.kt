/*
 * Request body naming one dedicated IP to release, sent under ip_id.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class ReleaseDedicatedRequest(
    @SerializedName("ip_id") val ipId: String,
)
