/*
 * Combines email and password with the device's id and name, the last two serialized under
 * snake_case keys.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val email: String,
    val password: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String,
)
