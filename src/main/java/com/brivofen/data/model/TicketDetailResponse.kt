/*
 * Pairs one ticket with its message thread, which defaults to an empty list.
 */
package com.brivofen.data.model

data class TicketDetailResponse(
    val ticket: SupportTicket,
    val messages: List<SupportMessage> = emptyList()
)
