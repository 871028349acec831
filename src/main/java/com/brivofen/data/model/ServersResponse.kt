/*
 * Top-level server list reply: countries, regions and an optional tier.
 */
package com.brivofen.data.model

data class ServersResponse(
    val countries: List<ServerCountry> = emptyList(),
    val regions: List<ServerRegion> = emptyList(),
    val tier: String? = null,
)
