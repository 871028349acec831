package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class ServerCountry(
    val country: String,
    @SerializedName("country_code") val countryCode: String,
    val ips: List<ServerIp> = emptyList(),
    // Localized names. name_zh may be null or empty; the accessor below
    // guards against both.
    @SerializedName("name_zh") val nameZhRaw: String? = null,
    @SerializedName("name_en") val nameEn: String? = null,
    val region: String? = null,
    @SerializedName("region_name") val regionName: String? = null,
) {
    /** Chinese country name that treats null and "" uniformly as missing.
     *  Falls back to `country` so the name is never blank. */
    val nameZh: String
        get() = nameZhRaw?.takeIf { it.isNotEmpty() } ?: country
}
