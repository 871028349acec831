/*
 * Wraps ApiService calls for registration, login, password reset, device unbinding, logout and
 * account deletion. Each call's HTTP response becomes a Result, and a failure carries a
 * user-facing message chosen by status code. A successful register or login stores the returned
 * token pair in TokenStore, which isLoggedIn reads back. Logout and deleteAccount clear that store
 * and reset the server selection. Error bodies are parsed with Gson, either as ApiError for a
 * server message or as DevicesResponse for device-limit data.
 */
package com.brivofen.data.repository

import com.google.gson.Gson
import com.brivofen.data.ServerSelection
import com.brivofen.data.api.ApiService
import com.brivofen.data.datastore.CredentialStore
import com.brivofen.data.datastore.SavedLogin
import com.brivofen.data.datastore.TokenStore
import com.brivofen.data.device.DeviceIdProvider
import com.brivofen.data.model.ApiError
import com.brivofen.data.model.DeleteAccountRequest
import com.brivofen.data.model.DevicesResponse
import com.brivofen.data.model.KeepDevicesRequest
import com.brivofen.data.model.LoginRequest
import com.brivofen.data.model.RefreshRequest
import com.brivofen.data.model.RegisterRequest
import com.brivofen.data.model.ResetPasswordRequest
import com.brivofen.data.model.SendCodeRequest
import com.brivofen.data.model.UnbindByCredentialsRequest
import com.brivofen.data.model.UnbindRequest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * 认证与设备管理。
 */
@Singleton
class AuthRepository @Inject constructor(
    private val api: ApiService,
    private val tokenStore: TokenStore,
    private val device: DeviceIdProvider,
    private val selection: ServerSelection,
    private val credentials: CredentialStore,
) {
    /**
     * Being logged in means only that an access token is stored; the token is not checked against
     * the server here.
     */
    suspend fun isLoggedIn(): Boolean = tokenStore.accessToken.firstOrNull() != null

    fun getCurrentDeviceId(): String = device.deviceId
    /** 读取本地保存的登录信息 */
    fun savedLogin(): SavedLogin = credentials.load()
    /**
     * The default for remember is read from the store on each call, so leaving it out keeps the
     * current choice.
     */
    fun rememberLogin(email: String, password: String, remember: Boolean = credentials.load().remember) =
        credentials.save(email, password, remember)

    // 邮箱注册验证码

    suspend fun emailVerificationEnabled(): Boolean =
        runCatching { api.features().body()?.emailVerification == true }.getOrDefault(false)

    suspend fun sendCode(email: String, purpose: String): Result<Unit> = runCatching {
        val r = api.sendCode(SendCodeRequest(email.trim(), purpose))
        if (!r.isSuccessful) {
            throw IllegalStateException(
                when (r.code()) {
                    409 -> "该邮箱已注册"
                    429 -> errMessage(r) ?: "发送太频繁，请稍后再试"
                    503 -> "邮件服务未开启"
                    else -> errMessage(r) ?: "验证码发送失败，请稍后重试"
                },
            )
        }
    }

    /** 用验证码重置密码。 */
    suspend fun resetPassword(email: String, code: String, newPassword: String): Result<Unit> = runCatching {
        // Email and code are trimmed, but the new password is sent exactly as typed.
        val r = api.resetPassword(ResetPasswordRequest(email.trim(), code.trim(), newPassword))
        if (!r.isSuccessful) throw IllegalStateException(errMessage(r) ?: "重置失败，请稍后重试")
    }

    suspend fun register(email: String, password: String, code: String? = null): Result<Unit> = runCatching {
        // A null code is passed through as null; a given code is trimmed.
        val r = api.register(RegisterRequest(email.trim(), password, device.deviceId, device.deviceName, code?.trim()))
        when {
            // Saving the tokens here means the user is logged in right after registering, with no
            // separate login call.
            r.isSuccessful -> tokenStore.save(r.body()!!.accessToken, r.body()!!.refreshToken)
            r.code() == 409 -> throw IllegalStateException("该邮箱已注册")
            r.code() == 429 -> throw IllegalStateException("注册过于频繁，请稍后再试")
            // Only a 400 shows the server's own message; every other failure uses fixed text.
            r.code() == 400 -> throw IllegalStateException(errMessage(r) ?: "注册信息有误")
            else -> throw IllegalStateException("注册失败，请稍后重试")
        }
    }

    // 登录

    suspend fun login(email: String, password: String): Result<Unit> = runCatching {
        // Unlike register, the email is sent untrimmed.
        val r = api.login(LoginRequest(email, password, device.deviceId, device.deviceName))
        // 403 且带设备列表时为设备数已满
        if (r.code() == 403) parseBody(r)?.takeIf { it.devices.isNotEmpty() }?.let { throw DeviceLimitException(it) }
        when {
            // A 403 reaches this point only when its body had no non-empty device list, so it
            // fails with the same generic message as any other failure.
            r.isSuccessful -> tokenStore.save(r.body()!!.accessToken, r.body()!!.refreshToken)
            else -> throw IllegalStateException("invalid credentials")
        }
    }

    /** 用账号和密码解绑指定设备 */
    suspend fun unbindByCredentials(email: String, password: String, targetDeviceId: String): Result<Unit> =
        runCatching {
            val r = api.unbindByCredentials(UnbindByCredentialsRequest(email, password, targetDeviceId))
            when {
                r.isSuccessful -> Unit
                r.code() == 401 -> throw IllegalStateException("账号或密码错误")
                // A 403 means the unbind quota is used up, and the message includes the next
                // allowed time when the body supplies nextUnbindAt.
                r.code() == 403 -> throw IllegalStateException(unbindLimitMessage(parseBody(r)))
                // A 404 means the target device is already unbound, so the user is told to log in
                // again instead.
                r.code() == 404 -> throw IllegalStateException("该设备已解绑，请直接重新登录")
                else -> throw IllegalStateException("解绑失败，请稍后重试")
            }
        }

    // 设备管理

    suspend fun getDevices(): Result<DevicesResponse> = runCatching {
        // The current device ID is sent along with the request.
        val r = api.getDevices(device.deviceId)
        if (r.isSuccessful) r.body()!! else throw IllegalStateException("fetch devices failed")
    }

    /** 提交要保留的设备 ID 列表 */
    suspend fun keepDevices(deviceIds: List<String>): Result<Unit> = runCatching {
        val r = api.keepDevices(KeepDevicesRequest(deviceIds))
        // The status code is put into the message, since no error body is read here.
        if (!r.isSuccessful) throw IllegalStateException("操作失败（${r.code()}），请稍后重试")
    }

    /** 解绑当前账号下的指定设备 */
    suspend fun unbindMyDevice(targetDeviceId: String): Result<Unit> = runCatching {
        val r = api.unbindMyDevice(UnbindRequest(targetDeviceId))
        when {
            r.isSuccessful -> Unit
            // The 403 quota message is built the same way as in unbindByCredentials.
            r.code() == 403 -> throw IllegalStateException(unbindLimitMessage(parseBody(r)))
            r.code() == 404 -> throw IllegalStateException("该设备已解绑")
            else -> throw IllegalStateException("解绑失败，请稍后重试")
        }
    }

    suspend fun logout() {
        // The selection is cleared before the token check, so it is reset even when the method
        // returns early.
        selection.selected.value = null
        val rt = tokenStore.refreshToken.firstOrNull() ?: return
        // A failed server logout is swallowed here so the local tokens are still cleared. The caller's
        // scope may end as its screen closes, so this part runs to the end regardless.
        withContext(NonCancellable) {
            runCatching { api.logout(RefreshRequest(rt)) }  // 注销失败也清本地
            tokenStore.clear()
        }
    }

    /** 注销账号：需当前密码二次验证。成功后清空选择/令牌/保存的登录信息。 */
    suspend fun deleteAccount(password: String): Result<Unit> = runCatching {
        val r = api.deleteAccount(DeleteAccountRequest(password))
        when {
            r.isSuccessful -> {
                // Only on success are the selection, tokens and saved login all cleared, so a
                // failed attempt leaves the user signed in.
                selection.selected.value = null
                tokenStore.clear()
                credentials.clear()          // 注销后忘记已保存的密码
            }
            // Here 403 means the password check failed.
            r.code() == 403 -> throw IllegalStateException("密码错误")
            r.code() == 429 -> throw IllegalStateException("操作太频繁，请稍后再试")
            else -> throw IllegalStateException("注销失败（${r.code()}），请稍后重试")
        }
    }

    /**
     * Any failure, such as a missing body, malformed JSON or an exception while reading, yields
     * null so the caller can use its fallback text.
     */
    private fun errMessage(resp: Response<*>): String? = runCatching {
        Gson().fromJson(resp.errorBody()?.string(), ApiError::class.java)?.message
    }.getOrNull()

    /**
     * Returns null on the same failures, and callers treat null as having no device data.
     */
    private fun parseBody(resp: Response<*>): DevicesResponse? = runCatching {
        Gson().fromJson(resp.errorBody()?.string(), DevicesResponse::class.java)
    }.getOrNull()

    private fun unbindLimitMessage(info: DevicesResponse?): String {
        // take(10) keeps at most the first ten characters of nextUnbindAt, and a shorter value is
        // kept whole.
        val date = info?.nextUnbindAt?.take(10)
        // With no date, tail is empty and the sentence goes straight on to the upgrade hint.
        val tail = if (date != null) "，$date 之后可再次解绑" else ""
        return "本月解绑次数已用完$tail。升级套餐可获得更多次数"
    }
}
