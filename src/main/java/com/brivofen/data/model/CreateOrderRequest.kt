/*
 * Body for creating an order, with snake_case keys; Gson by default omits payCurrency when it is
 * null.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class CreateOrderRequest(
    @SerializedName("plan_id") val planId: String,
    @SerializedName("payment_method") val paymentMethod: String,
    @SerializedName("pay_currency") val payCurrency: String? = null
)
