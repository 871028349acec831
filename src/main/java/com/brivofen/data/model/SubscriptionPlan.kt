/*
 * Holds a subscription plan whose snake_case JSON keys map to camelCase properties through
 * SerializedName. Two computed getters derive a tier label and a yearly flag, and both are
 * recalculated on every access.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class SubscriptionPlan(
    val id: String,
    val name: String,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("price_cents") val priceCents: Int,
    @SerializedName("duration_days") val durationDays: Int,
    @SerializedName("max_devices") val maxDevices: Int,
    @SerializedName("speed_limit") val speedLimit: Int = 0,
    @SerializedName("node_access") val nodeAccess: String,
    @SerializedName("monthly_unbinds") val monthlyUnbinds: Int = 0,
    @SerializedName("tier") val tierRaw: String? = null,
    @SerializedName("dedicated_ips") val dedicatedIps: Int = 0
) {
    // Use the raw tier when present; otherwise derive it from the name.
    val tier: String get() = tierRaw?.takeIf { it.isNotEmpty() }
        ?: when {
            // A null or empty tierRaw falls through to these prefix checks. They are tested in
            // order, so a name like "premium_basic" yields "premium", and a name with neither
            // prefix gets "free".
            name.startsWith("premium") -> "premium"
            name.startsWith("basic") -> "basic"
            else -> "free"
        }

    // Yearly billing is identified by duration.
    val yearly: Boolean get() = durationDays >= 360
}
