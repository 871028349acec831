/*
 * Gson request body holding a single device identifier under the key device_id.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class UnbindRequest(@SerializedName("device_id") val deviceId: String)
