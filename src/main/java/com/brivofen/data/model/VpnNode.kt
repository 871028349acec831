/*
 * Gson-mapped VPN node made Parcelable by kotlinx.parcelize so it can travel in an Intent or
 * Bundle.
 */
package com.brivofen.data.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Parcel code is generated from the constructor properties, and locked defaults to false when a
 * caller omits it.
 */
@Parcelize
data class VpnNode(
    val id: String, val name: String, val country: String,
    @SerializedName("country_code") val countryCode: String,
    val city: String,
    @SerializedName("host_ip") val hostIp: String,
    @SerializedName("wg_port") val wgPort: Int,
    val status: String,
    @SerializedName("load_score") val loadScore: Int,
    @SerializedName("access_level") val accessLevel: String,
    val locked: Boolean = false
) : Parcelable
