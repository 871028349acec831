/*
 * Lists payable currencies with a USD price, each defaulting when absent.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class PayCurrenciesResponse(
    @SerializedName("price_usd") val priceUsd: Double = 0.0,
    val currencies: List<PayCurrency> = emptyList(),
)
