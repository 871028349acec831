/*
 * Reply wrapper whose single ticket field holds the created SupportTicket.
 */
package com.brivofen.data.model

data class CreateTicketResponse(val ticket: SupportTicket)
