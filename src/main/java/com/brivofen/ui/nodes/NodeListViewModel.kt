/*
 * Loads the server list from VpnRepository and measures latency to each server, exposing
 * everything to the UI as read-only StateFlows. load runs once at construction: it fills
 * countries, regions and tier, picks the initial tab, and on success starts measure. Favorites and
 * recent choices are kept in the "server_prefs" SharedPreferences and mirrored in flows, so each
 * change updates both. The chosen node lives in the shared ServerSelection flow, where null means
 * automatic selection.
 */
package com.brivofen.ui.nodes

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.data.ServerSelection
import com.brivofen.data.model.ServerCountry
import com.brivofen.data.model.ServerIp
import com.brivofen.data.model.ServerRegion
import com.brivofen.data.net.LatencyProbe
import com.brivofen.data.repository.VpnRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/** 延迟测不出（ping 无结果）时记入的值。 */
const val NO_PING: Int = -2

/**
 * 节点列表：拉取节点 → 国家/区域 Tab + 卡片
 * + 测节点延迟，星标收藏（本地），选节点写进 ServerSelection。
 */
@HiltViewModel
class NodeListViewModel @Inject constructor(
    @param:ApplicationContext private val ctx: Context,
    private val vpnRepo: VpnRepository,
    private val selection: ServerSelection,
) : ViewModel() {

    /**
     * Stays null until the first successful load chooses a tab from the tier; later loads keep
     * whatever value is already set, including one from setTab.
     */
    private val _tab = MutableStateFlow<String?>(null)   // "free" 国家 | "member" 区域；null=未定
    val tab: StateFlow<String?> = _tab.asStateFlow()

    private val _tier = MutableStateFlow("free")
    val tier: StateFlow<String> = _tier.asStateFlow()

    private val _countries = MutableStateFlow<List<ServerCountry>>(emptyList())
    val countries: StateFlow<List<ServerCountry>> = _countries.asStateFlow()

    private val _regions = MutableStateFlow<List<ServerRegion>>(emptyList())
    val regions: StateFlow<List<ServerRegion>> = _regions.asStateFlow()

    /** 节点 ping(ms)，按节点 id：无记录=测试中/未测，NO_PING=测不出 */
    private val _latency = MutableStateFlow<Map<String, Int>>(emptyMap())
    val latency: StateFlow<Map<String, Int>> = _latency.asStateFlow()

    /** 当前是否走着隧道(VPN) */
    private val _viaTunnel = MutableStateFlow(false)
    val viaTunnel: StateFlow<Boolean> = _viaTunnel.asStateFlow()
    private val _measuring = MutableStateFlow(false)
    val measuring: StateFlow<Boolean> = _measuring.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val prefs = ctx.getSharedPreferences("server_prefs", Context.MODE_PRIVATE)
    private val _favorites = MutableStateFlow(prefs.getStringSet("favorites", emptySet())!!.toSet())
    val favorites: StateFlow<Set<String>> = _favorites.asStateFlow()
    /**
     * Stored as one comma-joined string; splitting an empty string gives one empty element, which
     * the filter drops, so a fresh install starts with an empty list.
     */
    private val _recent = MutableStateFlow(prefs.getString("recent","")!!.split(',').filter { it.isNotEmpty() })
    val recent: StateFlow<List<String>> = _recent.asStateFlow()

    fun setTab(t: String) { _tab.value = t }

    fun toggleFavorite(code: String) {
        val cur = _favorites.value
        // Flips membership, e.g. {US} toggling JP gives {US, JP}, and toggling US again gives
        // {JP}.
        val next = if (code in cur) cur - code else cur + code
        _favorites.value = next
        prefs.edit().putStringSet("favorites", next).apply()
    }

    /** 自动选择：清空选中节点。 */
    fun selectAuto() { selection.selected.value = null }

    /**
     * 选节点：记入「最近选择」（最多 6 个，去重、最新在前）+ 实际选中。
     * 最近选择记的是国家 code。
     */
    fun select(ip: ServerIp) {
        selection.selected.value = ip
        // The chosen country moves to the front without duplicates, capped at six: recent [US, JP,
        // DE] and selecting a JP node gives [JP, US, DE].
        val next = (listOf(ip.countryCode) + _recent.value.filter { it != ip.countryCode }).take(6)
        _recent.value = next
        prefs.edit().putString("recent", next.joinToString(",")).apply()
    }

    init { load() }

    /** 当前选中节点（共享 ServerSelection，null=自动） */
    val selectedIp: MutableStateFlow<ServerIp?> = selection.selected

    fun load() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            vpnRepo.getServersFull()
                .onSuccess { dto ->
                    _countries.value = dto.countries
                    _regions.value = dto.regions
                    _tier.value = dto.tier ?: "free"
                    // Any tier other than "free" opens the region tab, e.g. a tier of "vip"
                    // selects "member"; a missing tier counts as "free".
                    if (_tab.value == null) _tab.value = if (_tier.value != "free") "member" else "free"
                }
                .onFailure { _error.value = it.message ?: "加载失败" }
            _isLoading.value = false
            // The error is cleared at the start of each load, so a failed earlier load does not
            // block measuring after a later success.
            if (_error.value == null) measure()   // 进来就测一轮
        }
    }

    private var measureJob: Job? = null

    /** 批量测延迟：收集所有国家下的 ip → 6 并发测一轮。
     *  先取消旧测量并清空旧结果。 */
    fun measure() {
        measureJob?.cancel()
        // Only nodes listed under countries are probed; region entries get no latency values.
        val ips = _countries.value.flatMap { it.ips }
        _latency.value = emptyMap()
        // The VPN state is sampled once per round, so results can be read as going through the
        // tunnel or not.
        _viaTunnel.value = vpnActive()
        measureJob = viewModelScope.launch {
            _measuring.value = true
            // Every node gets an async task at once, but the semaphore lets at most six pings run
            // at a time.
            val gate = Semaphore(6)
            ips.map { node ->
                async {
                    gate.acquire()
                    try {
                        val ms = LatencyProbe.ping(node.ip)
                        // update applies the change atomically, so concurrent tasks adding entries
                        // do not overwrite each other's results; a null ping is stored as NO_PING.
                        _latency.update { it + (node.id to (ms ?: NO_PING)) }
                    } finally {
                        gate.release()
                    }
                }
            }.awaitAll()
            _measuring.value = false
        }
    }

    /** 活动网络是否为 VPN；查询失败时视为否。 */
    private fun vpnActive(): Boolean = runCatching {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // A null active network or missing capabilities makes the comparison false rather than
        // throwing.
        cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }.getOrDefault(false)
}
