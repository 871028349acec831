package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

/**
 * code is the one sent by mail with purpose "reset".
 */
data class ResetPasswordRequest(
    val email: String,
    val code: String,
    @SerializedName("new_password") val newPassword: String,
)
