/*
 * Wraps a name and callback as a WireGuard Tunnel, forwarding each backend state change to that
 * callback.
 */
package com.brivofen.service

import com.wireguard.android.backend.Tunnel

class VpnTunnel(
    private val tunnelName: String,
    private val onStateChanged: (Tunnel.State) -> Unit = {}
) : Tunnel {

    override fun getName(): String = tunnelName

    override fun onStateChange(newState: Tunnel.State) {
        onStateChanged(newState)
    }
}
