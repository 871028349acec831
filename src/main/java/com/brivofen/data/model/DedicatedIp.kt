/*
 * Dedicated IP record; Gson bypasses the constructor, so a missing active key gives false rather
 * than the true default.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class DedicatedIp(
    val id: String,
    val ip: String,
    @SerializedName("node_id") val nodeId: String,
    val country: String,
    @SerializedName("country_code") val countryCode: String,
    val city: String,
    val active: Boolean = true
)
