/*
 * Body for a support ticket; only appVersion is renamed, to app_version.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class CreateTicketRequest(
    val category: String,
    val subject: String,
    val content: String,
    @SerializedName("app_version") val appVersion: String
)
