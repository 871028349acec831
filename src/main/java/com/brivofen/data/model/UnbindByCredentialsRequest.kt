package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

/** Request body for unbinding a device with account credentials. */
data class UnbindByCredentialsRequest(
    val email: String,
    val password: String,
    @SerializedName("device_id") val deviceId: String
)
