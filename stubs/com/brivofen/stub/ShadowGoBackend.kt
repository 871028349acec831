// Stand-in for WireGuard's GoBackend (com.wireguard.android.backend.GoBackend), whose native
// library libwg-go.so is built for Android only and cannot load on this JVM. Robolectric uses this
// shadow in its place (robolectric.properties: shadows=, instrumentedPackages=). It keeps each
// tunnel's state, reports state changes to the Tunnel and answers a fresh handshake for the
// configured peers, the way a live WireGuard device would; no packets are moved.
package com.brivofen.stub

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = GoBackend::class, isInAndroidSdk = false)
class ShadowGoBackend {

    /** An UP tunnel: its config and when it came up (its first handshake). */
    private class Up(val config: Config, val since: Long)

    private val up = LinkedHashMap<Tunnel, Up>()

    /** Skips the real constructor, which loads the native library. */
    @Implementation
    protected fun __constructor__(context: Context) {
    }

    @Implementation
    @Synchronized
    protected fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val current = if (tunnel in up) Tunnel.State.UP else Tunnel.State.DOWN
        val target = if (state == Tunnel.State.TOGGLE) {
            if (current == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        } else state
        if (target == Tunnel.State.UP) {
            val cfg = config ?: throw NullPointerException("Trying to bring up a tunnel without a config")
            if (up[tunnel]?.config == cfg) return current
            // Like GoBackend, one tunnel at a time: any other UP tunnel goes down first.
            (up.keys - tunnel).forEach { other ->
                up.remove(other)
                other.onStateChange(Tunnel.State.DOWN)
            }
            up[tunnel] = Up(cfg, System.currentTimeMillis())
        } else {
            if (up.remove(tunnel) == null) return current
        }
        tunnel.onStateChange(target)
        return target
    }

    @Implementation
    @Synchronized
    protected fun getState(tunnel: Tunnel): Tunnel.State =
        if (tunnel in up) Tunnel.State.UP else Tunnel.State.DOWN

    @Implementation
    @Synchronized
    protected fun getRunningTunnelNames(): Set<String> = up.keys.map { it.name }.toSet()

    /**
     * Zero traffic and, for each configured peer, a handshake at the time the tunnel came up,
     * renewed every two minutes as WireGuard re-keys. An empty Statistics for a tunnel that is
     * not UP, as GoBackend gives.
     */
    @Implementation
    @Synchronized
    protected fun getStatistics(tunnel: Tunnel): Statistics {
        // Statistics' constructor and add() are package-private: reached by reflection.
        val stats = Statistics::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val entry = up[tunnel] ?: return stats
        val add = Statistics::class.java.getDeclaredMethod(
            "add", Key::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
            Long::class.javaPrimitiveType,
        ).apply { isAccessible = true }
        val now = System.currentTimeMillis()
        val handshake = now - (now - entry.since) % REKEY_MS
        entry.config.peers.forEach { peer -> add.invoke(stats, peer.publicKey, 0L, 0L, handshake) }
        return stats
    }

    @Implementation
    protected fun getVersion(): String = "stub"

    private companion object {
        const val REKEY_MS = 120_000L
    }
}
