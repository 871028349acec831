/*
 * Gson-mapped subscription record linking a SubscriptionPlan to its expiry, status and
 * remaining-day fields read from snake_case JSON keys.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class UserSubscription(
    val id: String, val plan: SubscriptionPlan,
    @SerializedName("expires_at") val expiresAt: String,
    val status: String,
    @SerializedName("days_left") val daysLeft: Int = 0,
    @SerializedName("expiring_soon") val expiringSoon: Boolean = false
)
