/*
 * Wraps a single password string; with no SerializedName annotation, its JSON key is the property
 * name.
 */
package com.brivofen.data.model

data class DeleteAccountRequest(val password: String)
