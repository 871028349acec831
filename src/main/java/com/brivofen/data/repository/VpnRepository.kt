/*
 * Wraps each control-plane HTTP call from ApiService in runCatching, so a non-2xx status, a thrown
 * exception or a missing body comes back as a failed Result rather than propagating. Node, server,
 * disconnect and status calls fail with a generic message, while connect maps network errors and
 * specific status codes to user-facing ConnectError messages. The repository keeps no state
 * between calls.
 */
package com.brivofen.data.repository

import com.brivofen.data.api.ApiService
import com.brivofen.data.model.ConnectRequest
import com.brivofen.data.model.ConnectResponse
import com.brivofen.data.model.DisconnectRequest
import com.brivofen.data.model.ServerCountry
import com.brivofen.data.model.ServersResponse
import com.brivofen.data.model.VpnNode
import com.brivofen.data.model.VpnStatus
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton

/** 节点/会话/状态（控制面 HTTP 接口） */
@Singleton
class VpnRepository @Inject constructor(private val api: ApiService) {
    suspend fun getNodes(): Result<List<VpnNode>> = runCatching {
        // A 2xx response with no body fails through the !! check; a body without a nodes key gives
        // an empty list.
        val r = api.getNodes(); if (!r.isSuccessful) error("fetch nodes failed: ${r.code()}"); r.body()!!["nodes"] ?: emptyList()
    }

    /** 完整 servers 数据；无响应体时返回空的 ServersResponse */
    suspend fun getServersFull(): Result<ServersResponse> = runCatching {
        val r = api.getServers(); if (!r.isSuccessful) error("fetch servers failed: ${r.code()}"); r.body() ?: ServersResponse()
    }

    /** 按国家分组的服务器：返回 countries */
    suspend fun getServers(): Result<List<ServerCountry>> = runCatching {
        // Makes the same request as getServersFull but keeps only the countries list, empty when
        // the body or field is null.
        val r = api.getServers(); if (!r.isSuccessful) error("fetch servers failed: ${r.code()}"); r.body()?.countries ?: emptyList()
    }

    suspend fun connect(nodeId: String, clientPubkey: String, ipId: String? = null): Result<ConnectResponse> = runCatching {
        // The IOException is replaced before runCatching catches it, so the failed Result carries
        // the ConnectError message instead of the raw network exception.
        val r = try { api.connect(ConnectRequest(nodeId, clientPubkey, ipId)) }
        catch (e: IOException) { throw ConnectError("网络连接失败，请检查网络后重试", false) } // 弱网/断网
        if (r.isSuccessful) r.body()!! else throw when (r.code()) {
            401 -> ConnectError("登录已过期，请重新登录", false)
            404 -> ConnectError("该节点已下线", true)
            403 -> {
                // The error body is read only for 403 and 409, and a substring match picks the
                // message; for example, a 403 body containing device_over_limit gets the
                // three-argument ConnectError.
                val body = r.errorBody()?.string()
                if (body != null && body.contains("device_over_limit"))
                    // 设备数超上限 → 引导续费或选择保留的设备
                    ConnectError("设备数超出当前套餐上限，请续费或选择保留的设备", false, true)
                else
                    ConnectError("当前套餐无法使用该节点，请升级套餐或换一个节点", true)
            }
            409 -> {
                // 区分「名额用完(dedicated_quota)」与「该 IP 满员/被占」
                val body = r.errorBody()?.string()
                if (body != null && body.contains("dedicated_quota"))
                    ConnectError("固定独享 IP 名额已用完，可在「会员套餐」里释放一个后再选", true)
                else
                    ConnectError("该 IP 已满员或正被其他用户使用", true)
            }
            503 -> ConnectError("节点暂时不可用或已满", true)
            else -> ConnectError("连接失败（${r.code()}），请稍后重试", true)
        }
    }

    suspend fun disconnect(sessionId: String): Result<Unit> = runCatching {
        val r = api.disconnect(DisconnectRequest(sessionId)); if (!r.isSuccessful) error("disconnect failed: ${r.code()}")
    }

    suspend fun getStatus(): Result<VpnStatus> = runCatching {
        // Unlike the other calls, this failure message leaves out the status code.
        val r = api.getVpnStatus(); if (!r.isSuccessful) error("status failed"); r.body()!!
    }
}
