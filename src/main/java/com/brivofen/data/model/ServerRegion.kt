package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

/**
 * 会员线路按区域分组（如 亚洲 / 北美 / 欧洲），每个区域下挂若干国家。
 * Each country here carries the same region and region_name as the group.
 */
data class ServerRegion(
    val region: String,
    val name: String,
    @SerializedName("name_en") val nameEn: String? = null,
    val countries: List<ServerCountry> = emptyList(),
)
