/*
 * Models a support ticket whose snake_case JSON keys map through SerializedName. It appears both
 * in TicketsResponse lists and in TicketDetailResponse.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class SupportTicket(
    val id: String,
    val category: String = "other",
    val subject: String = "",
    val status: String = "open",
    @SerializedName("user_unread") val userUnread: Boolean = false,
    @SerializedName("last_message_at") val lastMessageAt: String = "",
    @SerializedName("created_at") val createdAt: String = ""
)
