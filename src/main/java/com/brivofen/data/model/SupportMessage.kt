package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

/** One message in a ticket thread. */
data class SupportMessage(
    val id: String,
    val sender: String,
    val content: String,
    @SerializedName("created_at") val createdAt: String = ""
)
