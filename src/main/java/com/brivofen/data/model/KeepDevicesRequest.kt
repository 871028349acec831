/*
 * Carries a list of device id strings under the device_ids JSON key.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class KeepDevicesRequest(@SerializedName("device_ids") val deviceIds: List<String>)
