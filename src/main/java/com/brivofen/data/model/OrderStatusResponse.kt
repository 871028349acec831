/*
 * Holds the single status string read from an order status reply.
 */
package com.brivofen.data.model

data class OrderStatusResponse(
    val status: String,
)
