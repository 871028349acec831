/*
 * Request body carrying a refresh token, with an optional device id sent as device_id.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class RefreshRequest(
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("device_id") val deviceId: String? = null,
)
