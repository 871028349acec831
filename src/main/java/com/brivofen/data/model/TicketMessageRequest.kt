package com.brivofen.data.model

/** One reply in a ticket thread; the sender is the logged-in user. */
data class TicketMessageRequest(val content: String)
