/*
 * Keeps at most one WireGuard tunnel and drives the GoBackend through it. setKeyPair must be
 * called before connect, which builds a full-tunnel config from a VpnServer and raises the tunnel.
 * disconnect, getStatistics and isConnected all act on the tunnel stored by the last connect.
 */
package com.brivofen.service

import com.brivofen.data.VpnServer
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.InetAddress

class VpnTunnelManager(private val backend: GoBackend) {
    /**
     * Assigned only after backend.setState returns; if that call throws, the field keeps its
     * earlier value.
     */
    private var currentTunnel: VpnTunnel? = null
    private var clientKeyPair: KeyPair? = null

    fun setKeyPair(keyPair: KeyPair) {
        clientKeyPair = keyPair
    }

    fun connect(server: VpnServer, onStateChanged: (Tunnel.State) -> Unit) {
        // Fails before any tunnel or config is built when no key pair has been set.
        val keyPair = clientKeyPair ?: throw IllegalStateException("Client key pair not set")
        // The server id becomes the tunnel name, and the caller's callback receives the backend's
        // state reports.
        val tunnel = VpnTunnel(
            tunnelName = server.id,
            onStateChanged = onStateChanged
        )

        val config = buildConfig(server, keyPair)
        backend.setState(tunnel, Tunnel.State.UP, config)
        currentTunnel = tunnel
    }

    fun disconnect() {
        currentTunnel?.let { tunnel ->
            if (backend.getState(tunnel) == Tunnel.State.UP) {
                // The tunnel is brought down only if the backend still reports it as UP.
                backend.setState(tunnel, Tunnel.State.DOWN, null)
            }
        }
        // Cleared in every case, so getStatistics then returns null and isConnected returns false.
        currentTunnel = null
    }

    fun getStatistics(): Statistics? {
        val tunnel = currentTunnel ?: return null
        return backend.getStatistics(tunnel)
    }

    fun isConnected(): Boolean {
        // Reads the backend's current state on each call rather than a cached flag.
        return currentTunnel?.let {
            backend.getState(it) == Tunnel.State.UP
        } ?: false
    }

    private fun buildConfig(server: VpnServer, keyPair: KeyPair): Config {
        val address = if (server.address.contains("/")) server.address else "${server.address}/32"
        val dnsServers = server.dns.split(",").map { it.trim() }

        val interfaceBuilder = Interface.Builder()
            .setKeyPair(keyPair)
            .addAddress(InetNetwork.parse(address))
        
        dnsServers.forEach { dns ->
            interfaceBuilder.addDnsServer(InetAddress.getByName(dns))
        }
        val iface = interfaceBuilder.build()

        val peer = Peer.Builder()
            .setPublicKey(Key.fromBase64(server.publicKey))
            .setEndpoint(InetEndpoint.parse(server.endpoint))
            .addAllowedIp(InetNetwork.parse("0.0.0.0/0"))
            .addAllowedIp(InetNetwork.parse("::/0"))
            .build()

        return Config.Builder()
            .setInterface(iface)
            .addPeer(peer)
            .build()
    }
}
