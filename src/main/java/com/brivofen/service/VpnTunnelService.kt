/*
 * Runs a WireGuard client tunnel inside an Android VPN service that other components bind to
 * in-process. onCreate creates the GoBackend and notification channel. connect then builds a
 * full-tunnel config and brings it up, storing the tunnel and entering the foreground.
 * awaitHandshake, handshakeAgeMs and isConnected read the stored tunnel through the backend, and
 * disconnect tears it down and stops the service.
 */
package com.brivofen.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.brivofen.R
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import java.net.InetAddress
import kotlinx.coroutines.delay

class VpnTunnelService : VpnService() {

    private val binder = LocalBinder()
    private var backend: GoBackend? = null
    /**
     * Set only after the backend accepts the UP state and cleared by disconnect; while null, the
     * status methods report false or null.
     */
    private var currentTunnel: Tunnel? = null

    override fun onBind(intent: Intent): IBinder = binder

    inner class LocalBinder : Binder() {
        /**
         * Bound callers get the service object itself, so they call connect and the other methods
         * directly.
         */
        val service: VpnTunnelService get() = this@VpnTunnelService
    }

    override fun onCreate() {
        super.onCreate()
        backend = GoBackend(this)
        createNotificationChannel()
    }

    /** 最近一次 connect() 失败的原因 */
    @Volatile
    var lastError: String? = null
        private set

    /** 建立 wg 通道（客户端身份），最多尝试 3 次 */
    fun connect(
        serverPubkey: String,
        serverEndpoint: String,
        tunnelIp: String,
        dns: String,
        clientPrivateKey: String
    ): Boolean {
        // Cleared first so a successful call leaves no error from an earlier attempt.
        lastError = null
        // Up to three attempts with an 800 ms Thread.sleep between them but not after the last, so
        // a full failure blocks the calling thread for at least 1.6 s.
        repeat(3) { attempt ->
            try {
                val iface = Interface.Builder()
                    .addAddress(InetNetwork.parse(tunnelIp))
                    .addDnsServer(InetAddress.getByName(dns))
                    .parsePrivateKey(clientPrivateKey)
                    .build()

                // The two allowed IPs route every IPv4 and IPv6 destination through this single
                // peer.
                val peer = Peer.Builder()
                    .parsePublicKey(serverPubkey)
                    .parseEndpoint(serverEndpoint)
                    .addAllowedIp(InetNetwork.parse("0.0.0.0/0"))
                    .addAllowedIp(InetNetwork.parse("::/0"))
                    .setPersistentKeepalive(25)
                    .build()

                val config = Config.Builder()
                    .setInterface(iface)
                    .addPeer(peer)
                    .build()

                // 提供给 GoBackend 的 tunnel 对象
                val tunnel = object : Tunnel {
                    override fun getName() = "brivofen"
                    override fun onStateChange(newState: Tunnel.State) {
                        // 由 wireguard-android 内部维护状态，这里无需处理
                    }
                }
                // If onCreate has not run, backend is null and this throws NullPointerException,
                // which the catch records like any other failure.
                backend!!.setState(tunnel, Tunnel.State.UP, config)
                currentTunnel = tunnel
                // The foreground notification starts only after a successful UP.
                startForeground(NOTIFICATION_ID, buildNotification("已连接 $serverEndpoint"))
                return true
            } catch (e: Exception) {
                // Keeps the exception message unless it is null or blank, falling back to the
                // class's simple name.
                lastError = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
                Log.e(TAG, "tunnel up failed (attempt ${attempt + 1})", e)
                if (attempt < 2) Thread.sleep(800)
            }
        }
        return false
    }

    /** 等待握手：若在 timeoutMs（默认 8 秒）内无握手则视为失败 */
    suspend fun awaitHandshake(timeoutMs: Long = 8000): Boolean {
        val tunnel = currentTunnel ?: return false
        // With the default 8000 ms and a 400 ms delay, this polls about 20 times.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val ok = runCatching {
                val stats = backend?.getStatistics(tunnel)
                // Succeeds once any peer reports a nonzero handshake time; an exception while
                // reading statistics counts as no handshake yet.
                stats?.peers()?.any { key ->
                    (stats.peer(key)?.latestHandshakeEpochMillis() ?: 0L) > 0L
                } == true
            }.getOrDefault(false)
            if (ok) return true
            delay(400)
        }
        return false
    }

    /** 距最近一次握手的毫秒数；尚无握手或无法获取时返回 null */
    fun handshakeAgeMs(): Long? {
        val tunnel = currentTunnel ?: return null
        return runCatching {
            // Because runCatching is inline, this return exits handshakeAgeMs itself with null.
            val stats = backend?.getStatistics(tunnel) ?: return null
            val latest = stats.peers().maxOfOrNull { key ->
                stats.peer(key)?.latestHandshakeEpochMillis() ?: 0L
            } ?: 0L
            // A handshake time of 0 means none has happened yet and gives null; a latest handshake
            // 3000 ms ago returns 3000.
            if (latest > 0L) System.currentTimeMillis() - latest else null
        }.getOrNull()
    }

    fun disconnect() {
        currentTunnel?.let {
            // Backend errors are swallowed, and the tunnel reference is cleared whether or not
            // DOWN succeeded.
            try { backend?.setState(it, Tunnel.State.DOWN, null) } catch (_: Throwable) {}
            currentTunnel = null
        }
        // This runs even when no tunnel was stored, so the service always leaves the foreground
        // and stops.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    fun isConnected(): Boolean {
        val tunnel = currentTunnel ?: return false
        return runCatching {
            // Any backend exception is reported as not connected.
            backend?.getState(tunnel) == Tunnel.State.UP
        }.getOrDefault(false)
    }

    private fun createNotificationChannel() {
        // Must exist before buildNotification's output is passed to startForeground, which is why
        // onCreate creates it.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "VPN 连接",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentTitle("VPN")
            .setContentText(text)
            .setOngoing(true)
            .build()

    companion object {
        private const val TAG = "VpnTunnelService"
        private const val CHANNEL_ID = "vpn_channel"
        private const val NOTIFICATION_ID = 1001
    }
}
