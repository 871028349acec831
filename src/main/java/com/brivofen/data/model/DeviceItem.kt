/*
 * Describes one device, mapping snake_case JSON keys to an id, a name, an optional bound time and
 * a current flag that is false unless given.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class DeviceItem(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("bound_at") val boundAt: String? = null,
    val current: Boolean = false,
)
