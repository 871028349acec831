/*
 * Renders the profile screen as a scrolling column of cards: the current plan, bound devices with
 * their unbind quota, the protocol and version rows, and the logout and account-deletion actions.
 * Subscription, device, message and deletion data come from ProfileViewModel flows collected as
 * Compose state. Local remembered state decides which dialog is open. Each dialog is emitted ahead
 * of the main column whenever its controlling value is non-null or true, so more than one can be
 * composed at a time. Logging out, confirming deletion and unbinding the current device all end by
 * calling onLogout, so the caller can leave the screen.
 */
package com.brivofen.ui.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.brivofen.BuildConfig
import com.brivofen.data.model.DeviceItem
import com.brivofen.data.update.UpdateInfo
import com.brivofen.ui.LegalLinks
import com.brivofen.ui.UpdateDialog
import com.brivofen.ui.theme.GlassCard
import com.brivofen.ui.theme.Tech
import com.brivofen.ui.theme.TechTextField
import com.brivofen.ui.theme.TechTitle
import kotlinx.coroutines.launch

/** 个人中心页：当前套餐、已绑定设备、版本检查与账户操作。 */
@Composable
fun ProfileScreen(onLogout: () -> Unit, model: ProfileViewModel = hiltViewModel()) {
    // Each collected flow recomposes the screen whenever the view model publishes a new value. A
    // null sub shows the free-plan label, and a null devices value hides the device card entirely.
    val sub by model.subscription.collectAsState()
    val devices by model.devices.collectAsState()
    val deviceMsg by model.deviceMsg.collectAsState()
    // Holds the device waiting for unbind confirmation; a non-null value opens the unbind dialog.
    var unbindTarget by remember { mutableStateOf<DeviceItem?>(null) }
    val scope = rememberCoroutineScope()
    // The three update-check values are kept as MutableState holders rather than plain delegated
    // vars, because checkForUpdates is handed the holders themselves and writes to them from its
    // coroutine. The delegated reads below then pick up those writes.
    val checkingState = remember { mutableStateOf(false) }
    val updateState = remember { mutableStateOf<UpdateInfo?>(null) }
    val checkMsgState = remember { mutableStateOf<String?>(null) }
    val checking by checkingState
    var update by updateState
    var checkMsg by checkMsgState
    // The password is local and is cleared on every cancel path, so reopening the dialog always
    // starts with an empty field.
    var showDelete by remember { mutableStateOf(false) }
    var deletePassword by remember { mutableStateOf("") }
    val deleting by model.deleting.collectAsState()
    val deleteError by model.deleteError.collectAsState()

    // Dismissing is ignored while deleting is true, so the dialog cannot disappear in the middle
    // of a request. Both the dismiss and cancel paths also clear the typed password and any stale
    // error.
    if (showDelete) {
        AlertDialog(
            onDismissRequest = { if (!deleting) { showDelete = false; deletePassword = ""; model.clearDeleteError() } },
            title = { Text("注销账户", color = Tech.red, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("注销后账号、设备、客服工单、会员和固定独享 IP 将被永久删除，所有设备会立即下线，剩余会员时长不予退还，且无法恢复。请输入密码确认。",
                        color = Tech.textDim, fontSize = 13.sp)
                    // Every keystroke clears the previous error, so the error highlight only
                    // reflects the latest attempt.
                    TechTextField(
                        value = deletePassword,
                        onValueChange = { deletePassword = it; model.clearDeleteError() },
                        label = "密码",
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        isError = deleteError != null
                    )
                    // Shows the view model's error text under the field; it disappears once
                    // clearDeleteError resets it.
                    deleteError?.let { Text(it, color = Tech.red, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    model.deleteAccount(deletePassword) { showDelete = false; onLogout() }
                }, enabled = deletePassword.isNotEmpty() && !deleting) {
                    // The confirm button is enabled only when the password is non-empty and no
                    // request is in flight. On success, the callback closes the dialog and then
                    // calls onLogout.
                    Text(if (deleting) "注销中…" else "我已了解，注销", color = Tech.red)
                }
            },
            dismissButton = { TextButton(onClick = { showDelete = false; deletePassword = ""; model.clearDeleteError() }) { Text("取消", color = Tech.textDim) } }
        )
    }

    // 检查更新弹窗
    update?.let { info ->
        UpdateDialog(info, onDismiss = { update = null })
    }
    // A plain message dialog for outcomes written by checkForUpdates. Either the dismiss or the OK
    // button sets the message back to null.
    checkMsg?.let { msg ->
        AlertDialog(
            onDismissRequest = { checkMsg = null },
            confirmButton = { TextButton(onClick = { checkMsg = null }) { Text("好的", color = Tech.cyan) } },
            text = { Text(msg) }
        )
    }

    // 解绑设备（会消耗解绑额度）
    unbindTarget?.let { d ->
        AlertDialog(
            onDismissRequest = { unbindTarget = null },
            title = { Text("解绑设备", color = Tech.text) },
            text = { Text("确定解绑「${d.deviceName}」？解绑后该设备会被登出，且占用 1 次解绑次数（剩余 ${devices?.unbindsLeft ?: 0} 次）。${if (d.current) "这是本机，解绑后需要重新登录。" else ""}") },
            confirmButton = {
                TextButton(onClick = {
                    model.unbind(d.deviceId); unbindTarget = null
                    if (d.current) { model.logout(); onLogout() }
                }) { Text("解绑", color = Tech.red, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { unbindTarget = null }) { Text("取消", color = Tech.textDim) } }
        )
    }

    // deviceMsg is owned by the view model, so dismissing calls clearDeviceMsg instead of
    // resetting local state. The fallback to an empty string is needed because a delegated
    // property cannot be smart-cast after the null check.
    if (deviceMsg != null) {
        AlertDialog(
            onDismissRequest = { model.clearDeviceMsg() },
            confirmButton = { TextButton(onClick = { model.clearDeviceMsg() }) { Text("知道了", color = Tech.cyan) } },
            text = { Text(deviceMsg ?: "") }
        )
    }

    // The title sits outside the scrolling column, so it stays fixed while the cards scroll
    // beneath it.
    Column(Modifier.fillMaxSize()) {
        TechTitle("个人中心", "PROFILE")
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The card glows only when a subscription exists.
            GlassCard(Modifier.fillMaxWidth(), glow = sub != null) {
                Column(Modifier.padding(16.dp)) {
                    Text("// CURRENT PLAN", color = Tech.cyan, fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
                    Spacer(Modifier.height(4.dp))
                    Text(sub?.plan?.displayName ?: "免费版", color = Tech.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // The expiry line appears only with a subscription, and expiresAt is shown
                    // unformatted.
                    sub?.let { Text("到期：${it.expiresAt}", color = Tech.textDim, style = MaterialTheme.typography.bodySmall) }
                }
            }
            // 已绑定设备 + 解绑额度
            devices?.let { d ->
                GlassCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            // The header shows bound and allowed counts, for example 3 of 5
                            // devices as "3/5".
                            Text("// DEVICES  ${d.devices.size}/${d.maxDevices}", color = Tech.cyan, fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
                            // The quota text turns red once no unbinds remain.
                            Text("解绑剩余 ${d.unbindsLeft}/${d.unbindsLimit}", color = if (d.unbindsLeft > 0) Tech.textDim else Tech.red, fontSize = 11.sp)
                        }
                        // Every device row gets its own unbind button. All buttons are disabled
                        // when unbindsLeft is not above zero, so the confirmation dialog cannot be
                        // reached with an exhausted quota.
                        d.devices.forEach { item ->
                            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(item.deviceName + if (item.current) "（本机）" else "", color = Tech.text, style = MaterialTheme.typography.bodyMedium)
                                    // Only the first ten characters of boundAt are shown; a
                                    // shorter string is shown whole.
                                    item.boundAt?.let { Text("绑定于 ${it.take(10)}", color = Tech.textDim, fontSize = 11.sp) }
                                }
                                TextButton(onClick = { unbindTarget = item }, enabled = d.unbindsLeft > 0) {
                                    Text("解绑", color = if (d.unbindsLeft > 0) Tech.red else Tech.textDim)
                                }
                            }
                        }
                        // The waiting notice appears only when the quota is exactly zero and a
                        // next-unbind time is known. The null check lets take be called on
                        // nextUnbindAt directly.
                        if (d.unbindsLeft == 0 && d.nextUnbindAt != null) {
                            Spacer(Modifier.height(4.dp))
                            Text("解绑次数已用完，${d.nextUnbindAt.take(10)} 之后可再次解绑", color = Tech.textDim, fontSize = 11.sp)
                        }
                    }
                }
            }
            SettingRow("协议", "WireGuard")
            // The checking guard stops a second check from launching while one is still running.
            // The scope comes from rememberCoroutineScope, so the check is cancelled if this
            // composable leaves the composition.
            SettingRow(
                "当前版本",
                if (checking) "检查中…" else "v${BuildConfig.VERSION_NAME} · 检查更新",
                onClick = {
                    if (!checking) scope.launch { checkForUpdates(checkingState, updateState, checkMsgState) }
                }
            )
            Spacer(Modifier.height(8.dp))
            // Logout does not wait for anything: model.logout is called and then onLogout runs
            // immediately.
            OutlinedButton(
                onClick = { model.logout(); onLogout() },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                border = BorderStroke(1.dp, Tech.red.copy(alpha = 0.7f)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Tech.red)
            ) { Text("退出登录", fontWeight = FontWeight.Bold) }
            // This button only opens the confirmation dialog; the actual deletion request starts
            // from the dialog's confirm button.
            TextButton(onClick = { showDelete = true }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("注销账户", color = Tech.textDim, fontSize = 12.sp)
            }
            LegalLinks()
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Lays out one label/value card with the value in monospace on the right. onClick is passed
 * straight to GlassCard, and rows without an action, such as the protocol row, pass null.
 */
@Composable
private fun SettingRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    GlassCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = Tech.text, style = MaterialTheme.typography.bodyMedium)
            Text(value, color = Tech.textDim, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
