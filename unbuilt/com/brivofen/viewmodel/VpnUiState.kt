/*
 * Bundles login progress, the server list and connection status into one immutable snapshot, so
 * each update is a new copy.
 */
package com.brivofen.viewmodel

import com.brivofen.data.VpnServer

/**
 * The defaults describe a logged-out, disconnected start with no server chosen and zeroed
 * counters.
 */
data class VpnUiState(
    val isLoggedIn: Boolean = false,
    val loginError: String? = null,
    val isLoggingIn: Boolean = false,
    val servers: List<VpnServer> = emptyList(),
    val selectedServer: VpnServer? = null,
    val isLoadingServers: Boolean = false,
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val connectionError: String? = null,
    val connectedSince: Long = 0L,
    val rxBytes: Long = 0L,
    val txBytes: Long = 0L,
    val assignedIp: String = "",
    val publicIp: String = ""
)
