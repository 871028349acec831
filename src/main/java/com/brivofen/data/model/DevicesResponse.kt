/*
 * Pairs the device list with binding limits: max_devices defaults to 1, the unbind counters to 0,
 * next_unbind_at to null and over_limit to false; unbinds_left is read as its own field rather
 * than computed from limit minus used.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class DevicesResponse(
    val devices: List<DeviceItem> = emptyList(),
    @SerializedName("max_devices") val maxDevices: Int = 1,
    @SerializedName("unbinds_limit") val unbindsLimit: Int = 0,
    @SerializedName("unbinds_used") val unbindsUsed: Int = 0,
    @SerializedName("unbinds_left") val unbindsLeft: Int = 0,
    @SerializedName("next_unbind_at") val nextUnbindAt: String? = null,
    @SerializedName("over_limit") val overLimit: Boolean = false,
)
