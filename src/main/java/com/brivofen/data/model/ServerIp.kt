/*
 * Holds one server address with its location, load and access flags, read from JSON through the
 * SerializedName keys; full is worked out from busy and level rather than stored.
 */
package com.brivofen.data.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Parcelize writes only the constructor properties into the Parcel.
 */
@Parcelize
data class ServerIp(
    val id: String,
    val ip: String,
    @SerializedName("node_id") val nodeId: String,
    val country: String,
    @SerializedName("country_code") val countryCode: String,
    val city: String,
    val type: String,
    @SerializedName("load_score") val loadScore: Int = 0,
    val locked: Boolean = false,
    val busy: Boolean = false,
    val users: Int = 0,
    @SerializedName("max_users") val maxUsers: Int = 0,
    val level: String? = null,
    val owned: Boolean = false,
    val claimable: Boolean = false,
) : Parcelable {
    // Full when explicitly busy or when level is "black"; locked does not count.
    val full: Boolean get() = busy || level == "black"
}
