/*
 * Wraps a list of tickets in data alongside a separate unread count.
 */
package com.brivofen.data.model

data class TicketsResponse(
    val data: List<SupportTicket> = emptyList(),
    val unread: Int = 0
)
