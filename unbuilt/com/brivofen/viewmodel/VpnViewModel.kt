/*
 * Holds the VPN screen's state and drives its flows as a ViewModel: login fetches a token and the
 * server list, then starts latency probes; connecting asks the API for tunnel details, brings up
 * the tunnel and checks for traffic before showing CONNECTED. All state is published through one
 * MutableStateFlow of VpnUiState plus a map of ping results, updated with atomic update calls from
 * both main and IO coroutines. The auth token, connect job, statistics job and ping job are shared
 * between methods. Disconnect and logout cancel or await these jobs so that an older connect
 * cannot bring a tunnel up after a tear-down.
 */
package com.brivofen.viewmodel

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.BrivoFen
import com.brivofen.data.PingProbe
import com.brivofen.data.ServerRepository
import com.brivofen.data.VpnApi
import com.brivofen.data.VpnServer
import com.brivofen.service.VpnTunnelManager
import com.wireguard.android.backend.Tunnel
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Dns
import okhttp3.OkHttpClient

class VpnViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws if the process's Application is not BrivoFen; the API, repository and tunnel
     * manager are shared objects taken from the application instance.
     */
    private val app = application as BrivoFen
    private val api: VpnApi = app.api
    private val serverRepository: ServerRepository = app.serverRepository
    private val tunnelManager: VpnTunnelManager = app.tunnelManager

    /**
     * Set by login and cleared by logout; performConnect does nothing while it is null, and
     * disconnect skips the server call.
     */
    private var authToken: String? = null
    private var statisticsJob: Job? = null
    /**
     * The most recent performConnect coroutine; disconnect cancels and joins it before tearing the
     * tunnel down.
     */
    private var connectJob: Job? = null

    private val ipProbeClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    init {
        // Detect the device's public IP on launch (no VPN active yet, so this
        // shows the real ISP-assigned address)
        viewModelScope.launch { refreshPublicIp() }
    }
    // ── UI state ─────────────────────────────────────────────────────────────

    private val _uiState = MutableStateFlow(VpnUiState())
    val uiState: StateFlow<VpnUiState> = _uiState.asStateFlow()

    /**
     * Keyed by server id; -1 marks a server whose endpoint could not be parsed.
     */
    private val _pings = MutableStateFlow<Map<String, Int>>(emptyMap())
    val pings: StateFlow<Map<String, Int>> = _pings.asStateFlow()

    private var pingJob: Job? = null

    // ── Auth ──────────────────────────────────────────────────────────────────

    fun login(username: String, password: String) {
        // Ignores repeat taps while a login is already running.
        if (_uiState.value.isLoggingIn) return

        _uiState.update { it.copy(isLoggingIn = true, loginError = null) }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val token = api.login(username, password)
                authToken = token.token
                // tokenReceived is true only between getting the token and getting the server
                // list, and is reset on both success and failure.
                _uiState.update { it.copy(tokenReceived = true) }
                val servers = serverRepository.getServers(token.token)
                _uiState.update {
                    it.copy(
                        isLoggedIn = true,
                        isLoggingIn = false,
                        servers = servers,
                        selectedServer = servers.firstOrNull(),
                        tokenReceived = false
                    )
                }
                // Probing starts only once the server list is known; any earlier probe job is
                // replaced.
                startPingProbing(servers)
            } catch (e: Exception) {
                // Maps errors by message text, e.g. an exception whose message contains "HTTP 401"
                // becomes the invalid-credentials text, while a timeout becomes "Connection error:
                // " plus its message.
                val msg = when {
                    e.message?.contains("401") == true -> "Invalid username or password"
                    e.message?.contains("Invalid") == true -> "Invalid username or password"
                    else -> "Connection error: ${e.message}"
                }
                _uiState.update { it.copy(isLoggingIn = false, loginError = msg, tokenReceived = false) }
            }
        }
    }

    // ── Server selection ──────────────────────────────────────────────────────

    fun selectServer(server: VpnServer) {
        val current = _uiState.value
        // Reselecting the current server by id is a no-op, so an active tunnel is not needlessly
        // rebuilt.
        if (current.selectedServer?.id == server.id) return

        // CONNECTING counts as active too, so switching servers mid-connect also triggers the
        // reconnect below.
        val wasActive = current.connectionState != ConnectionState.DISCONNECTED

        // Update the displayed server immediately
        _uiState.update { it.copy(selectedServer = server) }

        if (wasActive) {
            // Reconnect to the newly selected server
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    try { tunnelManager.disconnect() } catch (_: Exception) {}
                }
                // Small pause before reconnecting
                kotlinx.coroutines.delay(800)
                performConnect()
            }
        }
        // If disconnected, just store the selection — user taps CONNECT when ready
    }

    // ── Connect / disconnect ──────────────────────────────────────────────────

    fun onVpnPermissionResult(granted: Boolean) {
        // Called with the outcome of the system VPN consent flow; only a grant continues to
        // performConnect.
        if (granted) performConnect()
        else _uiState.update { it.copy(error = "VPN permission is required to connect") }
    }

    private fun performConnect() {
        val token = authToken
        val server = _uiState.value.selectedServer
        // Returns silently without a token or a selected server, leaving the state untouched.
        if (token == null || server == null) return

        // The same public key is sent on connect and disconnect, so the server can identify this
        // client's peer.
        val clientPublicKey = app.clientKeyPair.publicKey.toBase64()

        _uiState.update { it.copy(connectionState = ConnectionState.CONNECTING, error = null) }

        connectJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = api.connect(token, clientPublicKey, server.id)
                // A disconnect during the API call has cancelled this connect; no tunnel comes up.
                ensureActive()

                // Keeps the selected server's other fields and overlays the endpoint, key, address
                // and DNS that the server assigned for this session.
                val configuredServer = server.copy(
                    endpoint = response.serverEndpoint,
                    publicKey = response.serverPublicKey,
                    assignedIp = response.assignedIp,
                    dns = response.dns
                )
                
                tunnelManager.connect(configuredServer) { tunnelState ->
                    when (tunnelState) {
                        // CONNECTED is only set after a forced-VPN IP probe succeeds, so a
                        // handshake alone never marks the connection as working.
                        Tunnel.State.UP -> {
                            viewModelScope.launch {
                                // Let routes settle, then verify traffic actually
                                // flows through the tunnel before declaring success;
                                // roll back otherwise.
                                kotlinx.coroutines.delay(1500)
                                val vpnIp = probePublicIp(forceVpn = true)
                                if (vpnIp != null) {
                                    _uiState.update {
                                        it.copy(
                                            connectionState = ConnectionState.CONNECTED,
                                            connectedAt = System.currentTimeMillis(),
                                            assignedIp = response.assignedIp.substringBefore('/'),
                                            publicIp = vpnIp
                                        )
                                    }
                                    // Statistics polling starts only here, after traffic has been
                                    // verified.
                                    startStatisticsPolling()
                                } else {
                                    // Handshake completed but no traffic — roll back
                                    try { tunnelManager.disconnect() } catch (_: Exception) {}
                                    // The server is told too, best-effort, so it frees the peer it allocated.
                                    withContext(Dispatchers.IO) { try { api.disconnect(token, clientPublicKey, server.id) } catch (_: Exception) {} }
                                    _uiState.update {
                                        it.copy(
                                            connectionState = ConnectionState.DISCONNECTED,
                                            error = "Tunnel up but traffic isn't flowing — disconnected"
                                        )
                                    }
                                }
                            }
                        }
                        Tunnel.State.DOWN -> {
                            stopStatisticsPolling()
                            _uiState.update {
                                // A DOWN report while still CONNECTING leaves the state alone, so
                                // a connect in progress is not shown as disconnected.
                                if (it.connectionState != ConnectionState.CONNECTING) {
                                    it.copy(
                                        connectionState = ConnectionState.DISCONNECTED,
                                        connectedAt = 0L,
                                        bytesIn = 0L,
                                        bytesOut = 0L,
                                        assignedIp = ""
                                    )
                                } else it
                            }
                            // Once the tunnel is down, the public IP is refreshed to show the
                            // non-VPN address.
                            viewModelScope.launch { refreshPublicIp() }
                        }
                        Tunnel.State.TOGGLE -> { /* transient toggle state, ignore */ }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation from disconnect is rethrown so it is not reported as a "Connection
                // failed" error.
                throw e
            } catch (e: Exception) {
                // Any failure from the API call or from tunnelManager.connect resets the state to
                // DISCONNECTED with the exception message.
                _uiState.update {
                    it.copy(
                        connectionState = ConnectionState.DISCONNECTED,
                        error = e.message ?: "Connection failed"
                    )
                }
            }
        }
    }

    fun disconnect() {
        // Token, key and node id are read before any suspension, so logout can clear authToken
        // right after calling this and the server is still told.
        val token = authToken
        val clientPub = app.clientKeyPair.publicKey.toBase64()
        val nodeId = _uiState.value.selectedServer?.id

        stopStatisticsPolling()
        // A connect still in flight is cancelled and awaited before the tear-down, so its tunnel
        // cannot come up afterwards; its CONNECTING is cleared here, so only a newer one is kept.
        val pending = connectJob?.also { it.cancel() }
        // Clears only CONNECTING here; a CONNECTED state stays until the tunnel has actually been
        // torn down below.
        _uiState.update { if (it.connectionState == ConnectionState.CONNECTING) it.copy(connectionState = ConnectionState.DISCONNECTED) else it }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Waits for the cancelled connect to finish, so its tunnelManager.connect cannot
                // run after this disconnect.
                pending?.join()
                tunnelManager.disconnect()
                if (token != null && nodeId != null) {
                    try {
                        api.disconnect(token, clientPub, nodeId)
                    } catch (_: Exception) {
                        // Best-effort — local tunnel is already down
                    }
                }
                // If a newer connect has set CONNECTING in the meantime, its state is kept.
                _uiState.update {
                    if (it.connectionState != ConnectionState.CONNECTING) {
                        it.copy(
                            connectionState = ConnectionState.DISCONNECTED,
                            connectedAt = 0L,
                            bytesIn = 0L,
                            bytesOut = 0L,
                            assignedIp = ""
                        )
                    } else it
                }
            } catch (e: Exception) {
                // Only tunnelManager.disconnect can reach this, because the API failure is
                // swallowed above.
                _uiState.update {
                    it.copy(
                        connectionState = ConnectionState.DISCONNECTED,
                        error = e.message ?: "Disconnect failed"
                    )
                }
            }
        }
    }

    // ── Public IP probe ──────────────────────────────────────────────────────

    /**
     * Query the public-IP-echo service to learn the current public IP. When
     * [forceVpn] is true, the request is bound to the active VPN network so
     * the lookup can only succeed if traffic is actually flowing through the
     * tunnel — used to verify the tunnel is functional end-to-end.
     *
     * Returns null if every endpoint fails (tunnel down, DNS broken, etc.).
     */
    private suspend fun probePublicIp(retries: Int = 4, delayMs: Long = 800, forceVpn: Boolean = false): String? =
        withContext(Dispatchers.IO) {
            // Tried in this order on each attempt; the first successful non-empty body wins.
            val endpoints = listOf(
                "https://api.ipify.org",
                "https://checkip.amazonaws.com",
                "https://4.ifconfig.co/ip"
            )
            // Build the client per call so we can swap per-request socket
            // factories and DNS resolvers without polluting the shared client.
            val clientBuilder = OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)

            if (forceVpn) {
                try {
                    val cm = getApplication<BrivoFen>()
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // Takes the first network with VPN transport. If none exists or the lookup
                    // throws, the client is built without binding and uses the default network.
                    @Suppress("DEPRECATION")
                    val vpnNetwork = cm.allNetworks.firstOrNull { net ->
                        cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                    }
                    if (vpnNetwork != null) {
                        // socketFactory binds sockets to this network; the custom Dns
                        // ensures hostname resolution also goes via the VPN network
                        // (Android's default getaddrinfo uses the default network).
                        clientBuilder.socketFactory(vpnNetwork.socketFactory)
                        // A failed lookup returns an empty list; the call then fails, and the
                        // per-endpoint catch moves on to the next URL.
                        clientBuilder.dns(object : Dns {
                            override fun lookup(hostname: String): List<InetAddress> =
                                try { vpnNetwork.getAllByName(hostname).toList() }
                                catch (_: Exception) { emptyList() }
                        })
                    }
                } catch (_: Exception) {}
            }
            val client = clientBuilder.build()

            try {
                // With the defaults, this makes up to 4 rounds of 3 endpoints, so at most 12
                // requests (each with 3 s timeouts) and 3 pauses of 800 ms before it gives up.
                repeat(retries) { attempt ->
                    for (url in endpoints) {
                        try {
                            val request = okhttp3.Request.Builder().url(url)
                                .header("User-Agent", "curl/8.0")
                                .build()
                            client.newCall(request).execute().use { response ->
                                if (response.isSuccessful) {
                                    val body = response.body?.string()?.trim()
                                    if (!body.isNullOrEmpty()) return@withContext body
                                }
                            }
                        } catch (_: Exception) {
                            // try next endpoint
                        }
                    }
                    // There is no pause after the last round, so failure is returned right away.
                    if (attempt < retries - 1) kotlinx.coroutines.delay(delayMs)
                }
                null
            } finally {
                // Close the per-request client's pools
                client.dispatcher.executorService.shutdown()
                // Shuts down the per-call client's executor and empties its connection pool,
                // whether the probe succeeds, fails or is cancelled.
                client.connectionPool.evictAll()
            }
        }

    private suspend fun refreshPublicIp() {
        // A failed probe leaves the shown IP unchanged.
        val ip = probePublicIp() ?: return
        _uiState.update { state ->
            // Only set publicIp when disconnected (so we show the ISP IP)
            if (state.connectionState == ConnectionState.DISCONNECTED) {
                state.copy(publicIp = ip)
            } else state
        }
    }

    // ── Misc ──────────────────────────────────────────────────────────────────

    fun logout() {
        // disconnect runs first, while authToken is still set, because it captures the token
        // synchronously.
        if (_uiState.value.connectionState != ConnectionState.DISCONNECTED) disconnect()
        stopStatisticsPolling()
        pingJob?.cancel()
        pingJob = null
        authToken = null
        serverRepository.clearCache()
        _pings.value = emptyMap()
        // Replaces the whole state with defaults, which drops servers, selection, errors and login
        // flags.
        _uiState.value = VpnUiState()
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    private fun startStatisticsPolling() {
        // Cancels any earlier poller so that only one loop updates byte counts.
        statisticsJob?.cancel()
        statisticsJob = viewModelScope.launch(Dispatchers.IO) {
            // The loop ends by itself once the state leaves CONNECTED, even if
            // stopStatisticsPolling is never called.
            while (_uiState.value.connectionState == ConnectionState.CONNECTED) {
                try {
                    // A null result skips this tick, and the previous counters stay displayed.
                    tunnelManager.getStatistics()?.let { stats ->
                        _uiState.update {
                            it.copy(
                                bytesIn = stats.totalRx(),
                                bytesOut = stats.totalTx()
                            )
                        }
                    }
                } catch (_: Exception) { /* statistics unavailable */ }
                // Polls once per second; delay is also where cancellation takes effect.
                kotlinx.coroutines.delay(1000)
            }
        }
    }

    private fun stopStatisticsPolling() {
        statisticsJob?.cancel()
        statisticsJob = null
    }

    /**
     * Concurrently probe each server's endpoint.
     * Results are pushed into [pings] as each probe completes, so the UI
     * updates progressively rather than waiting for the slowest server.
     */
    private fun startPingProbing(servers: List<VpnServer>) {
        // A new server list replaces any probes still running for the previous one.
        pingJob?.cancel()
        pingJob = viewModelScope.launch(Dispatchers.IO) {
            servers.map { server ->
                async {
                    // An endpoint that cannot be parsed records -1 instead of being probed.
                    val endpoint = PingProbe.parseEndpoint(server.endpoint)
                    val ms = if (endpoint != null) PingProbe.probe(endpoint.first, endpoint.second) else -1
                    // Each result is merged with an atomic update so concurrent probes do not
                    // overwrite each other; a repeated server id keeps whichever result finishes
                    // last.
                    _pings.update { it + (server.id to ms) }
                }
            }.awaitAll()
        }
    }
}
