/*
 * Exposes profile-screen state for the current user's subscription, bound devices and account
 * deletion as read-only StateFlows backed by private mutable flows. Construction starts the
 * subscription and device loads, and each action launches a coroutine in viewModelScope that calls
 * a repository and writes the result into the matching flow. Failed loads leave the previous
 * value, which starts as null, and device or deletion messages stay set until the UI calls the
 * matching clear method.
 */
package com.brivofen.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.data.model.DevicesResponse
import com.brivofen.data.model.UserSubscription
import com.brivofen.data.repository.AuthRepository
import com.brivofen.data.repository.SubscriptionRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val authRepo: AuthRepository,
    private val subRepo:  SubscriptionRepository
) : ViewModel() {

    /**
     * Stays null until the first fetch succeeds, so null means either still loading or failed.
     */
    private val _subscription = MutableStateFlow<UserSubscription?>(null)
    val subscription: StateFlow<UserSubscription?> = _subscription.asStateFlow()

    private val _devices = MutableStateFlow<DevicesResponse?>(null)
    val devices: StateFlow<DevicesResponse?> = _devices.asStateFlow()

    private val _deviceMsg = MutableStateFlow<String?>(null)
    val deviceMsg: StateFlow<String?> = _deviceMsg.asStateFlow()

    private val _deleting = MutableStateFlow(false)
    val deleting: StateFlow<Boolean> = _deleting.asStateFlow()

    private val _deleteError = MutableStateFlow<String?>(null)
    val deleteError: StateFlow<String?> = _deleteError.asStateFlow()

    /**
     * The two loads run in separate coroutines, so either may finish first.
     */
    init {
        viewModelScope.launch {
            subRepo.getMySubscription().onSuccess { _subscription.value = it }
        }
        loadDevices()
    }

    fun loadDevices() {
        viewModelScope.launch {
            authRepo.getDevices().onSuccess { _devices.value = it }
        }
    }

    fun unbind(deviceId: String) {
        viewModelScope.launch {
            authRepo.unbindMyDevice(deviceId).fold(
                onSuccess = { _deviceMsg.value = "已解绑" },
                onFailure = { _deviceMsg.value = it.message ?: "解绑失败" }
            )
            // Reloads after success or failure, so the list reflects the server either way.
            loadDevices()
        }
    }

    fun clearDeviceMsg() { _deviceMsg.value = null }
    fun clearDeleteError() { _deleteError.value = null }

    fun deleteAccount(password: String, onDeleted: () -> Unit) {
        // Ignores repeated calls while a deletion is already in progress.
        if (_deleting.value) return
        viewModelScope.launch {
            _deleting.value = true
            authRepo.deleteAccount(password).fold(
                onSuccess = { onDeleted() },
                onFailure = { _deleteError.value = it.message ?: "注销失败" },
            )
            // Reset after both outcomes, after onDeleted has run on success.
            _deleting.value = false
        }
    }

    fun logout() {
        // The result of logout is not observed, so callers get no success or error signal.
        viewModelScope.launch { authRepo.logout() }
    }
}
