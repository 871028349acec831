/*
 * Serializable username and password; JSON keys match the property names.
 */
package com.brivofen.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val username: String, val password: String)
