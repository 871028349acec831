package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

/**
 * Names the session that connect returned, under the same session_id key.
 */
data class DisconnectRequest(@SerializedName("session_id") val sessionId: String)
