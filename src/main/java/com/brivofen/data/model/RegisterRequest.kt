/*
 * Request body for registration with email, password and device details; code stays null unless
 * given.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    val email: String,
    val password: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String,
    val code: String? = null,
)
