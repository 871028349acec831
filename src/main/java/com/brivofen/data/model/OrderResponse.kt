/*
 * Carries the server's reply to creating an order, mapping snake_case JSON keys onto Kotlin
 * properties through Gson annotations.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only orderId and amount are required; every payment field is nullable and defaults to null.
 */
data class OrderResponse(
    @SerializedName("order_id") val orderId: String,
    val amount: Int,
    @SerializedName("pay_url") val payUrl: String? = null,
    @SerializedName("pay_address") val payAddress: String? = null,
    @SerializedName("pay_amount") val payAmount: String? = null,
    @SerializedName("pay_currency") val payCurrency: String? = null,
    val network: String? = null,
    @SerializedName("extra_id") val extraId: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
)
