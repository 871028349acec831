/*
 * Shows a sign-up form whose typed fields live in local remembered state, while request status,
 * the email-verification flag, the resend cooldown and an info message are collected from
 * AuthViewModel flows. Editing fields only changes local state; the model is called only when the
 * send-code or register button is pressed. The register button sends email, password and, if
 * verification is on, the six-digit code to model.register. When uiState turns into Success, a
 * LaunchedEffect calls resetState and then onRegisterSuccess. An Error state shows its message
 * below the confirm field, and Loading puts the register button into its loading look.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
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
import com.brivofen.ui.LegalLinks
import com.brivofen.ui.theme.GlowText
import com.brivofen.ui.theme.NeonButton
import com.brivofen.ui.theme.Tech
import com.brivofen.ui.theme.TechTextField

@Composable
fun RegisterScreen(
    onRegisterSuccess: () -> Unit,
    onNavigateToLogin: () -> Unit,
    model: AuthViewModel = hiltViewModel(),
) {
    // These values are kept with remember, so they last across recompositions but not across
    // configuration changes or leaving the screen.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }

    val uiState by model.uiState.collectAsState()
    val emailVerify by model.emailVerify.collectAsState()
    val cooldown by model.cooldown.collectAsState()
    val info by model.info.collectAsState()

    // Keyed on uiState, so the block runs only when a new state value arrives, and resetState is
    // called before the success callback.
    LaunchedEffect(uiState) { if (uiState is AuthUiState.Success) { model.resetState(); onRegisterSuccess() } }

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GlowText("VPN")
        Spacer(Modifier.height(4.dp))
        Text(
            "// CREATE ACCOUNT",
            color = Tech.textDim,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 3.sp,
        )
        Spacer(Modifier.height(40.dp))

        TechTextField(
            value = email,
            onValueChange = { email = it },
            label = "邮箱",
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )

        // The code row appears only when the model reports that email verification is on.
        // Otherwise the code is left out and register receives null.
        if (emailVerify) {
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                TechTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    label = "邮箱验证码",
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                Spacer(Modifier.width(8.dp))
                TextButton(
                    onClick = { model.sendCode(email, "register") },
                    enabled = email.contains("@") && cooldown == 0,
                ) {
                    Text(
                        if (cooldown > 0) "${cooldown}s" else "发送验证码",
                        color = Tech.cyan,
                    )
                }
            }
            // The info message is only drawn inside the verification block, so it is hidden when
            // verification is off.
            info?.let {
                Text(it, color = Tech.textDim, style = MaterialTheme.typography.bodySmall)
            }
        }

        Spacer(Modifier.height(16.dp))
        TechTextField(
            value = password,
            onValueChange = { password = it },
            label = "密码（至少6位）",
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
        )

        Spacer(Modifier.height(16.dp))
        // The mismatch is flagged only after something non-blank is typed in confirm, so an empty
        // field shows no error.
        val confirmError = confirm.isNotBlank() && confirm != password
        TechTextField(
            value = confirm,
            onValueChange = { confirm = it },
            label = "确认密码",
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            isError = confirmError,
        )

        if (uiState is AuthUiState.Error) {
            Spacer(Modifier.height(8.dp))
            // An explicit cast is needed because uiState is a delegated property and cannot be
            // smart-cast after the is check.
            Text(
                (uiState as AuthUiState.Error).message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(28.dp))
        // Example: "abc123" in both password fields meets the six-character minimum. With
        // verification on, the code "12345" still keeps the button disabled until a sixth digit is
        // entered.
        val canSubmit = email.isNotBlank() && password.length >= 6 && password == confirm &&
            (!emailVerify || code.length == 6)
        NeonButton(
            text = "注册",
            onClick = { model.register(email, password, if (emailVerify) code else null) },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit,
            loading = uiState is AuthUiState.Loading,
        )

        LegalLinks("注册即表示同意")

        TextButton(onClick = onNavigateToLogin) {
            Text("已有账号？立即登录", color = Tech.textDim, style = MaterialTheme.typography.bodySmall)
        }
    }
}
