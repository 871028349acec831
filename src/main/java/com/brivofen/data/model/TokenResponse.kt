package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

/**
 * Login and register answer with both tokens under snake_case keys.
 */
data class TokenResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
)
