/*
 * Request body pairing an email address with the purpose a code is sent for.
 */
package com.brivofen.data.model

data class SendCodeRequest(
    val email: String,
    val purpose: String,
)
