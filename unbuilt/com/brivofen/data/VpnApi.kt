/*
 * Sends login, server-list, connect and disconnect requests to a list of base URLs, trying each in
 * order until one answers. All requests share one OkHttp client with a custom DNS resolver, which
 * falls back to fixed IP addresses when system lookup fails, but only for hostnames taken from the
 * configured hosts. Login, getServers and connect go through tryHosts: they throw ApiException on
 * a non-success status, and tryHosts then moves on to the next host, except on status 401, which
 * ends the loop at once. Disconnect has its own loop that ignores every failure.
 */
package com.brivofen.data

import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client for the VPN control API.
 * Server URLs and fallback IPs are provided by the caller.
 * Tries each URL in order; falls back to the given IPs if DNS resolution fails.
 */
class VpnApi(
    private val hosts: List<String>,
    private val fallbackIPs: List<String>,
) {
    private val json = Json { ignoreUnknownKeys = true }

    // Hostnames of the configured hosts; only these may be resolved to the fallback IPs.
    private val knownHostnames: Set<String> = hosts.mapNotNull {
        try {
            URI(it).host
        } catch (e: Exception) {
            null
        }
    }.toSet()

    // When the system DNS lookup fails, resolve known hostnames to the fallback IPs.
    private val customDns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            return try {
                Dns.SYSTEM.lookup(hostname)
            } catch (e: UnknownHostException) {
                if (hostname in knownHostnames && fallbackIPs.isNotEmpty()) {
                    // Every fallback IP is returned for any known hostname. For example, two
                    // fallback IPs give OkHttp two addresses to try for that host. getByName on an
                    // IP literal only checks its format.
                    fallbackIPs.map { InetAddress.getByName(it) }
                } else {
                    // Rethrowing keeps lookups of unknown hosts failing just as they would with
                    // the system resolver alone.
                    throw e
                }
            }
        }
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(10L, TimeUnit.SECONDS)
        .dns(customDns)
        .build()

    private val jsonMediaType = "application/json".toMediaType()

    /** Tries block(baseUrl) for each host in order; returns first success or throws last error. */
    private fun <T> tryHosts(path: String, block: (String) -> T): T {
        var last: Exception? = null
        for (base in hosts) {
            try {
                return block("$base$path")
            } catch (e: ApiException) {
                // A 401 stops the loop at once, so the remaining hosts are never tried with the
                // same credentials or token.
                if (e.code == 401) throw e
                last = e
            } catch (e: Exception) {
                last = e
            }
        }
        // With an empty hosts list, last stays null and this generic exception is thrown instead.
        throw last ?: Exception("All servers unreachable")
    }

    fun login(username: String, password: String): LoginResponse = tryHosts("/api/auth/login") { url ->
        val body = json.encodeToString(LoginRequest.serializer(), LoginRequest(username, password))
            .toRequestBody(jsonMediaType)
        val request = Request.Builder().url(url).post(body).build()
        client.newCall(request).execute().use { resp ->
            val respBody = resp.body?.string() ?: throw ApiException(resp.code, "Empty response")
            if (!resp.isSuccessful) throw ApiException(resp.code, respBody)
            json.decodeFromString(LoginResponse.serializer(), respBody)
        }
    }

    fun getServers(token: String): List<ServerInfo> = tryHosts("/api/servers") { url ->
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer $token").build()
        client.newCall(request).execute().use { resp ->
            val body = resp.body?.string() ?: throw ApiException(resp.code, "Empty response")
            if (!resp.isSuccessful) throw ApiException(resp.code, body)
            json.decodeFromString(ListSerializer(ServerInfo.serializer()), body)
        }
    }

    fun connect(token: String, clientPublicKey: String, nodeId: String): ConnectResponse = tryHosts("/api/connect") { url ->
        val body = json.encodeToString(ConnectRequest.serializer(), ConnectRequest(clientPublicKey, nodeId))
            .toRequestBody(jsonMediaType)
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer $token").post(body).build()
        client.newCall(request).execute().use { resp ->
            val respBody = resp.body?.string() ?: throw ApiException(resp.code, "Empty response")
            if (!resp.isSuccessful) throw ApiException(resp.code, respBody)
            json.decodeFromString(ConnectResponse.serializer(), respBody)
        }
    }

    /**
     * Uses the first host whose request completes without an exception. The status is not checked,
     * so any HTTP answer, even an error, ends the loop. If every host throws, the method returns
     * silently.
     */
    fun disconnect(token: String, clientPublicKey: String, nodeId: String) {
        for (base in hosts) {
            try {
                val body = json.encodeToString(ConnectRequest.serializer(), ConnectRequest(clientPublicKey, nodeId))
                    .toRequestBody(jsonMediaType)
                val request = Request.Builder().url("$base/api/disconnect")
                    .header("Authorization", "Bearer $token").post(body).build()
                client.newCall(request).execute().use { }
                return
            } catch (e: Exception) { }
        }
    }
}
