/*
 * Closed set of auth screen states, so a when over AuthUiState can cover all five without else.
 */
package com.brivofen.ui.auth

import com.brivofen.data.model.DevicesResponse

sealed class AuthUiState {
    object Idle : AuthUiState()
    object Loading : AuthUiState()
    object Success : AuthUiState()
    /**
     * Holds the devices response; error defaults to null when not given.
     */
    data class DeviceLimit(val info: DevicesResponse, val error: String? = null) : AuthUiState()
    data class Error(val message: String) : AuthUiState()
}
