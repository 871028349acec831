/*
 * Shows a login form tied to AuthViewModel and reacts to the view model's uiState. Email, password
 * and the remember flag live in local Compose state, seeded from vm.savedLogin. The login button
 * sends them to vm.login. Each new uiState drives one outcome: Success navigates away, DeviceLimit
 * opens a dialog, Error shows a message and Loading puts the button in its loading mode. The
 * device-limit dialog's unbind action reuses whatever email and password are currently typed.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.brivofen.ui.theme.GlowText
import com.brivofen.ui.theme.NeonButton
import com.brivofen.ui.theme.Tech
import com.brivofen.ui.theme.TechTextField

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onNavigateToRegister: () -> Unit,
    onForgotPassword: () -> Unit = {},
    vm: AuthViewModel = hiltViewModel(),
) {
    // These values are read from savedLogin only on first composition; remember keeps the user's
    // edits across recompositions, so later changes to savedLogin do not overwrite the fields.
    var email by remember { mutableStateOf(vm.savedLogin.email) }
    var password by remember { mutableStateOf(vm.savedLogin.password) }
    var rememberPw by remember { mutableStateOf(vm.savedLogin.remember) }
    // Every new value emitted by uiState recomposes the screen, and each branch below reads this
    // single snapshot.
    val uiState by vm.uiState.collectAsState()

    // Leave the screen once login succeeds.
    LaunchedEffect(uiState) {
        // LaunchedEffect is keyed on uiState, so this check runs again whenever the state changes.
        if (uiState is AuthUiState.Success) {
            // The state is reset before navigating, so a lingering Success cannot fire
            // onLoginSuccess a second time if the effect runs again with this view model.
            vm.resetState()
            onLoginSuccess()
        }
    }

    // Device-limit dialog: lets the user unbind one existing device and log in
    // again with the entered credentials. Dismissing resets the state.
    val deviceLimitState = uiState
    // Copying to a local val lets the is-check smart-cast, because a property delegated with by
    // cannot be smart-cast; that gives access to info and error.
    if (deviceLimitState is AuthUiState.DeviceLimit) {
        // The unbind lambda is rebuilt on each recomposition, so it sends the fields as currently
        // typed, not the saved login.
        DeviceLimitDialog(
            deviceLimitState.info,
            deviceLimitState.error,
            { deviceId ->
                vm.unbindAndLogin(email, password, deviceId)
            },
            { vm.resetState() },
        )
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GlowText("vvvppp")
        Spacer(Modifier.height(4.dp))
        Text(
            "// SECURE ACCESS",
            color = Tech.textDim,
            fontSize = 12.sp,
            letterSpacing = 3.sp,
            fontFamily = FontFamily.Monospace,
        )
        Spacer(Modifier.height(40.dp))

        TechTextField(
            value = email,
            onValueChange = { email = it },
            label = "邮箱",
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(16.dp))

        TechTextField(
            value = password,
            onValueChange = { password = it },
            label = "密码",
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
            ),
            modifier = Modifier.fillMaxWidth(),
        )

        // "Remember password" toggle, passed along with the login request.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Checkbox(
                checked = rememberPw,
                onCheckedChange = { rememberPw = it },
                colors = CheckboxDefaults.colors(
                    checkedColor = Tech.cyan,
                    uncheckedColor = Tech.textDim,
                ),
            )
            Text(
                "记住密码",
                color = Tech.textDim,
                fontSize = 13.sp,
            )
        }

        if (uiState is AuthUiState.Error) {
            Spacer(Modifier.height(8.dp))
            // An explicit cast is used here because the delegated uiState cannot be smart-cast
            // after the is-check.
            Text(
                (uiState as AuthUiState.Error).message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(20.dp))
        // The button is enabled only when both fields are non-blank. Whitespace counts as blank,
        // so email "a@b" with password "  " leaves it disabled.
        NeonButton(
            text = "登录",
            onClick = { vm.login(email, password, rememberPw) },
            enabled = email.isNotBlank() && password.isNotBlank(),
            loading = uiState is AuthUiState.Loading,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(16.dp))
        // onForgotPassword defaults to an empty lambda, so this button does nothing unless the
        // caller supplies a handler.
        TextButton(onClick = onForgotPassword) {
            Text("忘记密码？", color = Tech.cyan)
        }
        TextButton(onClick = onNavigateToRegister) {
            Text("没有账号？立即注册", color = Tech.cyan)
        }
    }
}
