/*
 * Compose screen that resets a password with an emailed code and a new password, backed by
 * AuthViewModel. Field text and the finished flag live in local remembered state, while request
 * status, the email-verify switch, the resend cooldown and an info message are collected from the
 * view model's flows. Early returns inside the Column pick one of three views: the confirmation
 * view, a notice when email verification is off, or the form. The form sends the code and the
 * reset request to the view model, and local checks decide whether each button is enabled.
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
import com.brivofen.ui.theme.GlowText
import com.brivofen.ui.theme.NeonButton
import com.brivofen.ui.theme.Tech
import com.brivofen.ui.theme.TechTextField

/**
 * 密码重置界面：邮箱验证码 + 新密码。
 */
@Composable
fun ForgotPasswordScreen(
    onDone: () -> Unit,
    model: AuthViewModel = hiltViewModel(),
) {
    // Held with remember rather than rememberSaveable, so the typed values last across
    // recompositions but not across recreation of the composition.
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Only the effect below sets this, and nothing here clears it, so once true the form is not
    // shown again.
    var finished by remember { mutableStateOf(false) }

    val uiState by model.uiState.collectAsState()
    val emailVerify by model.emailVerify.collectAsState()   // 是否开通邮箱验证
    val cooldown by model.cooldown.collectAsState()
    val info by model.info.collectAsState()

    // Keyed on uiState, so it reruns on each status change. finished keeps the outcome locally, so
    // the confirmation view does not depend on uiState staying Success after resetState is called.
    LaunchedEffect(uiState) {
        if (uiState is AuthUiState.Success) {
            model.resetState()
            finished = true
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GlowText("vvvppp")
        Spacer(Modifier.height(4.dp))
        Text(
            "// RESET PASSWORD",
            color = Tech.textDim,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 3.sp,
        )
        Spacer(Modifier.height(32.dp))

        if (finished) {
            Text("密码已重置，请用新密码登录", color = Tech.cyan)
            Spacer(Modifier.height(24.dp))
            NeonButton("返回登录", onDone, Modifier.fillMaxWidth())
            // Leaves the Column lambda early, so none of the form below is composed.
            return@Column
        }

        // When email verification is off, a notice and a back button replace the whole form.
        if (!emailVerify) {
            // 未开通邮箱找回功能
            Text("暂未开通邮箱找回功能，请联系客服处理", color = Tech.textDim)
            Spacer(modifier = Modifier.height(16.dp))
            TextButton(onClick = onDone) {
                Text("返回登录")
            }
            return@Column
        }

        // 邮箱 + 验证码
        TechTextField(
            value = email,
            onValueChange = { email = it },
            label = "注册邮箱",
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            TechTextField(
                value = code,
                onValueChange = { code = it.filter { c -> c.isDigit() }.take(6) },
                label = "邮箱验证码",
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            Spacer(Modifier.width(8.dp))
            TextButton(
                onClick = { model.sendCode(email, "reset") },
                enabled = email.contains("@") && cooldown == 0,
            ) {
                Text(if (cooldown > 0) "${cooldown}s" else "发送验证码", color = Tech.cyan)
            }
        }
        // Shown only when the view model has a non-null message.
        info?.let { Text(it, color = Tech.textDim, style = MaterialTheme.typography.bodySmall) }

        Spacer(Modifier.height(16.dp))
        TechTextField(
            value = password,
            onValueChange = { password = it },
            label = "新密码（至少6位）",
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
        )
        Spacer(Modifier.height(16.dp))
        // isError ignores a blank confirm field, so an empty field is not flagged, while "abc"
        // against "abd" is.
        TechTextField(
            value = confirm,
            onValueChange = { confirm = it },
            label = "确认新密码",
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            isError = confirm.isNotBlank() && password != confirm,
        )

        if (uiState is AuthUiState.Error) {
            Spacer(Modifier.height(8.dp))
            // The explicit cast is needed because uiState is a delegated property, which Kotlin
            // cannot smart-cast after the is check.
            Text(
                (uiState as AuthUiState.Error).message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(28.dp))
        // The email check only looks for "@". For example, "a@b", code "123456" and "abcdef"
        // entered twice give true, but a five-character password such as "abc12" gives false.
        val valid = email.contains("@") && code.length == 6 && password.length >= 6 && password == confirm
        NeonButton(
            text = "重置密码",
            onClick = { model.resetPassword(email, code, password) },
            modifier = Modifier.fillMaxWidth(),
            enabled = valid,
            loading = uiState is AuthUiState.Loading,
        )

        Spacer(Modifier.height(16.dp))
        TextButton(onClick = onDone) {
            Text("返回登录")
        }
    }
}
