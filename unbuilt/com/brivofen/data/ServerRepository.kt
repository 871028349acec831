package com.brivofen.data

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Fetches and caches the server list.
 * getServers() is synchronous using a blocking call guarded by a Mutex so
 * concurrent callers never fire two requests at once.
 */
class ServerRepository(private val api: VpnApi) {

    @Volatile private var cachedServers: List<VpnServer>? = null
    private val fetchMutex = Mutex()

    fun getServers(token: String): List<VpnServer> {
        cachedServers?.let { return it }
        return runBlocking {
            fetchMutex.withLock {
                // Re-checked under the lock, so a caller that waited on the mutex reuses the list
                // fetched by the caller ahead of it instead of sending a second request.
                cachedServers ?: api.getServers(token).map { VpnServer.fromServerInfo(it) }
                    .also { cachedServers = it }
            }
        }
    }

    /**
     * Throws NoSuchElementException when the server list is empty.
     */
    fun getDefaultServer(token: String): VpnServer = getServers(token).first()

    fun clearCache() { cachedServers = null }
}
