/*
 * Runs login, registration, password reset and verification-code requests against AuthRepository
 * in viewModelScope and publishes each outcome as an AuthUiState in uiState. Each action first
 * sets Loading, then ends in Success, Error or DeviceLimit, and a successful login, registration
 * or reset stores the credentials through rememberLogin. When login fails on the device limit, the
 * limit info is kept so unbindAndLogin can free a device and retry with the same credentials. Code
 * sending has its own cooldown and info flows and touches uiState only to set Idle or Error.
 */
package com.brivofen.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.data.datastore.SavedLogin
import com.brivofen.data.repository.AuthRepository
import com.brivofen.data.repository.DeviceLimitException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AuthViewModel @Inject constructor(
    private val authRepo: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow<AuthUiState>(AuthUiState.Idle)
    val uiState = _uiState.asStateFlow()

    /** 预填登录页的已记住凭据（初始化时同步读取） */
    val savedLogin: SavedLogin = authRepo.savedLogin()

    /** 记住密码开关状态，login 未显式传入时沿用 */
    private var remember: Boolean = savedLogin.remember

    /** 是否启用邮箱验证，初始化时从 Repository 读取 */
    private val _emailVerify = MutableStateFlow(false)
    val emailVerify = _emailVerify.asStateFlow()

    init {
        viewModelScope.launch { _emailVerify.value = authRepo.emailVerificationEnabled() }
    }

    /**
     * The default takes the last stored switch value, and an explicit value is stored for later
     * calls, so the retry from unbindAndLogin reuses the user's last choice.
     */
    fun login(email: String, password: String, remember: Boolean = this.remember) {
        this.remember = remember
        viewModelScope.launch {
            _uiState.value = AuthUiState.Loading
            authRepo.login(email, password).onSuccess {
                // 按记住密码开关保存凭据
                authRepo.rememberLogin(email, password, remember)
                _uiState.value = AuthUiState.Success
            }.onFailure {
                // Only DeviceLimitException keeps its info for the device-unbind screen; any other
                // failure shows its message, or "Login failed" when it has none.
                _uiState.value = if (it is DeviceLimitException)
                    AuthUiState.DeviceLimit(it.info)
                else
                    AuthUiState.Error(it.message ?: "Login failed")
            }
        }
    }

    /**
     * 解绑所选设备后自动重试登录（邮箱+密码）。
     * 成功后直接登录，失败则在 DeviceLimit 状态上叠加错误提示供重试。
     */
    fun unbindAndLogin(email: String, password: String, targetDeviceId: String) {
        // Does nothing unless the screen is in DeviceLimit; the state is captured before Loading
        // overwrites it, so the failure branch can restore the same info with the error attached.
        val limit = _uiState.value as? AuthUiState.DeviceLimit ?: return
        viewModelScope.launch {
            _uiState.value = AuthUiState.Loading
            // On success, login starts a second coroutine that sets Loading itself, so the state
            // moves straight into the login's own Loading, Success or Error.
            authRepo.unbindByCredentials(email, password, targetDeviceId).onSuccess {
                // 解绑成功后用同一套凭据重新登录
                login(email, password)
            }.onFailure {
                _uiState.value = AuthUiState.DeviceLimit(limit.info, it.message ?: "解绑失败")
            }
        }
    }

    private val _cooldown = MutableStateFlow(0)
    val cooldown = _cooldown.asStateFlow()

    private val _info = MutableStateFlow<String?>(null)
    val info = _info.asStateFlow()

    private var sendJob: Job? = null

    /** 发送邮箱验证码，成功后进入 60s 冷却 */
    fun sendCode(email: String, purpose: String) {
        // Repeat taps are dropped while a send is in flight and, after a successful one, until
        // the cooldown ends.
        if (_cooldown.value > 0 || sendJob?.isActive == true) return
        // The countdown runs inside this same job, so sendJob stays active through the whole
        // cooldown: 60 ticks of one second each, from 60 down to 0.
        sendJob = viewModelScope.launch {
            _info.value = null
            authRepo.sendCode(email, purpose).onSuccess {
                _info.value = "验证码已发送，请查收邮件（没收到请看垃圾箱）"
                _uiState.value = AuthUiState.Idle
                _cooldown.value = 60
                while (_cooldown.value > 0) {
                    delay(1000)
                    _cooldown.value -= 1
                }
            }.onFailure {
                _uiState.value = AuthUiState.Error(it.message ?: "验证码发送失败")
            }
        }
    }

    /** 重置密码 */
    fun resetPassword(email: String, code: String, newPassword: String) {
        viewModelScope.launch {
            _uiState.value = AuthUiState.Loading
            authRepo.resetPassword(email, code, newPassword).onSuccess {
                // 重置成功：用新密码记住登录凭据
                authRepo.rememberLogin(email, newPassword)
                _uiState.value = AuthUiState.Success
            }.onFailure {
                _uiState.value = AuthUiState.Error(it.message ?: "重置失败")
            }
        }
    }

    fun register(email: String, password: String, code: String? = null) {
        viewModelScope.launch {
            _uiState.value = AuthUiState.Loading
            authRepo.register(email, password, code).onSuccess {
                // 注册成功后记住登录凭据
                authRepo.rememberLogin(email, password)
                _uiState.value = AuthUiState.Success
            }.onFailure {
                _uiState.value = AuthUiState.Error(it.message ?: "Register failed")
            }
        }
    }

    /**
     * Resets only uiState; cooldown, info and the stored switch are left as they are.
     */
    fun resetState() { _uiState.value = AuthUiState.Idle }
}
