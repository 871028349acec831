/*
 * Pairs a status message with an error flag that defaults to false.
 */
package com.brivofen.ui.home

data class StatusMsg(val text: String, val error: Boolean = false)
