package com.brivofen.ui.home

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.data.ServerSelection
import com.brivofen.data.model.DevicesResponse
import com.brivofen.data.model.ServerIp
import com.brivofen.data.repository.AuthRepository
import com.brivofen.data.repository.ConnectError
import com.brivofen.data.repository.SubscriptionRepository
import com.brivofen.data.repository.VpnRepository
import com.brivofen.service.VpnTunnelService
import com.wireguard.crypto.KeyPair
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 首页：一键连接/断开。
 * 控制面（VpnRepository）开会话 → VpnTunnelService（WireGuard）建隧道并等握手。
 * 未选节点时自动选择负载最低的线路，失败自动切换。
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    @param:ApplicationContext private val ctx: Context,
    private val vpnRepo: VpnRepository,
    private val selection: ServerSelection,
    private val authRepo: AuthRepository,
    private val subRepo: SubscriptionRepository,
) : ViewModel() {

    private val _vpnState = MutableStateFlow(VpnState.DISCONNECTED)
    val vpnState: StateFlow<VpnState> = _vpnState.asStateFlow()

    /** 用户选中的节点（共享 ServerSelection，null=自动） */
    val selectedNode: StateFlow<ServerIp?> = selection.selected.asStateFlow()

    /** 当前连着的节点；未连接时为 null */
    private val _activeNode = MutableStateFlow<ServerIp?>(null)
    val activeNode: StateFlow<ServerIp?> = _activeNode.asStateFlow()

    private val _exitIp = MutableStateFlow<String?>(null)
    val exitIp: StateFlow<String?> = _exitIp.asStateFlow()

    private val _message = MutableStateFlow<StatusMsg?>(null)
    val message: StateFlow<StatusMsg?> = _message.asStateFlow()

    /** true 时 HomeScreen 申请系统 VPN 权限，结果回到 onVpnPermissionResult */
    private val _needVpnPermission = MutableStateFlow(false)
    val needVpnPermission: StateFlow<Boolean> = _needVpnPermission.asStateFlow()

    /** 设备数超上限时的设备列表；非 null 时显示选择弹窗 */
    private val _overLimit = MutableStateFlow<DevicesResponse?>(null)
    val overLimit: StateFlow<DevicesResponse?> = _overLimit.asStateFlow()

    /** 即将到期：(剩余天数, 套餐名) */
    private val _expiring = MutableStateFlow<Pair<Int, String>?>(null)
    val expiring: StateFlow<Pair<Int, String>?> = _expiring.asStateFlow()

    /** 登录已失效（401 后令牌被清除），HomeScreen 回到登录页 */
    private val _loggedOut = MutableStateFlow(false)
    val loggedOut: StateFlow<Boolean> = _loggedOut.asStateFlow()

    private var sessionId: String? = null
    private var tunnel: VpnTunnelService? = null
    private var conn: ServiceConnection? = null

    init {
        viewModelScope.launch {
            // A tunnel left up by an earlier screen: Home takes over its session, so a tap ends it.
            vpnRepo.getStatus().getOrNull()?.takeIf { it.connected }?.let { status ->
                val service = bindTunnel()
                if (service?.isConnected() == true) {
                    sessionId = status.sessionId
                    _exitIp.value = status.exitIp
                    _vpnState.value = VpnState.CONNECTED
                } else {
                    // No tunnel here: the service started only for this check stops again.
                    service?.disconnect()
                    unbindTunnel()
                }
            }
            subRepo.getMySubscription().onSuccess { sub ->
                _expiring.value = sub?.takeIf { it.expiringSoon }?.let { it.daysLeft to it.plan.displayName }
            }
            checkSession()
        }
    }

    fun toggleConnection() {
        when (_vpnState.value) {
            VpnState.DISCONNECTED -> {
                _message.value = null
                _needVpnPermission.value = true
            }
            VpnState.CONNECTED -> disconnect()
            // Transitional states: the button is disabled, a stray tap does nothing.
            else -> Unit
        }
    }

    fun onVpnPermissionResult(granted: Boolean) {
        _needVpnPermission.value = false
        // Only a pending request from DISCONNECTED leads to a connect.
        if (_vpnState.value != VpnState.DISCONNECTED) return
        if (granted) connect()
        else _message.value = StatusMsg("未授予 VPN 权限，无法连接", error = true)
    }

    fun dismissOverLimit() { _overLimit.value = null }

    /** 保留所选设备（其余设备解绑），关闭弹窗 */
    fun keepDevice(deviceId: String) {
        viewModelScope.launch {
            authRepo.keepDevices(listOf(deviceId))
                .onSuccess {
                    // Keeping another device unbinds this one: its login has ended.
                    if (deviceId != authRepo.getCurrentDeviceId()) authRepo.logout()
                    else _message.value = StatusMsg("已保留所选设备，请重新连接")
                }
                .onFailure { _message.value = StatusMsg(it.message ?: "操作失败，请稍后重试", error = true) }
            _overLimit.value = null
            checkSession()
        }
    }

    private fun connect() {
        _vpnState.value = VpnState.CONNECTING
        _message.value = null
        viewModelScope.launch {
            val error = runConnect()
            if (error != null) {
                _vpnState.value = VpnState.DISCONNECTED
                _message.value = StatusMsg(error, error = true)
                checkSession()
            }
        }
    }

    /** 连接成功返回 null，否则返回要显示的错误 */
    private suspend fun runConnect(): String? {
        val picked = selection.selected.value
        val candidates = if (picked != null) listOf(picked) else {
            val countries = vpnRepo.getServers().getOrElse { return "获取线路失败，请稍后重试" }
            // Best first: lowest load among the nodes that are neither locked nor full.
            countries.flatMap { it.ips }
                .filter { !it.locked && !it.full }
                .sortedBy { it.loadScore }
                .take(MAX_AUTO_NODES)
                .ifEmpty { return "暂无可用线路" }
        }

        for ((i, node) in candidates.withIndex()) {
            // A fresh key pair per attempt; the server binds it to this session.
            val keys = KeyPair()
            val result = vpnRepo.connect(node.nodeId, keys.publicKey.toBase64(), node.id)
            val e = result.exceptionOrNull()
            if (e is ConnectError && e.overLimit) {
                authRepo.getDevices().onSuccess { _overLimit.value = it }
                return e.message ?: "设备数超出当前套餐上限"
            }
            // Automatic mode moves on while the error says another node may work.
            if (picked == null && e is ConnectError && e.retry && i < candidates.lastIndex) {
                _message.value = StatusMsg("${e.message}，正在切换线路...")
                continue
            }
            if (e != null) return e.message ?: "连接失败，请稍后重试"
            val resp = result.getOrThrow()

            val service = bindTunnel() ?: run {
                vpnRepo.disconnect(resp.sessionId)
                return "VPN 服务启动失败"
            }
            val up = withContext(Dispatchers.IO) {
                service.connect(resp.serverPubkey, resp.serverEndpoint, resp.tunnelIp, resp.dns, keys.privateKey.toBase64())
            }
            if (up && service.awaitHandshake()) {
                sessionId = resp.sessionId
                _activeNode.value = node
                _exitIp.value = resp.exitIp
                _message.value = null
                _vpnState.value = VpnState.CONNECTED
                return null
            }
            // Tunnel never came up or no handshake: release both ends before reporting.
            val reason = service.lastError?.let { "隧道建立失败：$it" } ?: "握手超时，节点无响应"
            withContext(Dispatchers.IO) { service.disconnect() }
            unbindTunnel()
            vpnRepo.disconnect(resp.sessionId)
            return reason
        }
        return "连接失败，请稍后重试"
    }

    private fun disconnect() {
        _vpnState.value = VpnState.DISCONNECTING
        _message.value = null
        viewModelScope.launch {
            // A failed server-side disconnect is ignored; the session ends on the server anyway
            // and the local tunnel still has to go down.
            sessionId?.let { vpnRepo.disconnect(it) }
            sessionId = null
            tunnel?.let { withContext(Dispatchers.IO) { it.disconnect() } }
            unbindTunnel()
            _activeNode.value = null
            _exitIp.value = null
            _vpnState.value = VpnState.DISCONNECTED
            checkSession()
        }
    }

    /**
     * Starts VpnTunnelService (it stops itself in disconnect(), and stays up while the tunnel does
     * even when nothing is bound) and binds it; null when it cannot be bound.
     */
    private suspend fun bindTunnel(): VpnTunnelService? {
        tunnel?.let { return it }
        val intent = Intent(ctx, VpnTunnelService::class.java)
        ctx.startService(intent)
        return suspendCancellableCoroutine { cont ->
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    val service = (binder as? VpnTunnelService.LocalBinder)?.service
                    tunnel = service
                    if (cont.isActive) cont.resume(service)
                }

                override fun onServiceDisconnected(name: ComponentName?) { tunnel = null }

                override fun onNullBinding(name: ComponentName?) {
                    if (cont.isActive) cont.resume(null)
                }
            }
            conn = connection
            if (!ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                unbindTunnel()
                cont.resume(null)
            }
        }
    }

    private fun unbindTunnel() {
        conn?.let { runCatching { ctx.unbindService(it) } }
        conn = null
        tunnel = null
    }

    /** 令牌被清除（会话失效）时通知界面回到登录 */
    private suspend fun checkSession() {
        if (!authRepo.isLoggedIn()) _loggedOut.value = true
    }

    // The tunnel outlives the screen: only the binding goes, the started service keeps running.
    override fun onCleared() {
        unbindTunnel()
    }

    private companion object {
        /** 自动模式最多依次尝试的线路数 */
        const val MAX_AUTO_NODES = 5
    }
}
