/*
 * Describes one payable currency, its minimum USD amount and whether it is available.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class PayCurrency(
    val code: String,
    val label: String,
    @SerializedName("min_usd") val minUsd: Double = 0.0,
    val available: Boolean = false,
)
