/*
 * Renders the VPN home page from the flows of HomeViewModel and sends user actions back to it.
 * When overLimit is non-null it shows a device-over-limit dialog, and when loggedOut becomes true
 * it calls onLoggedOut. VPN consent works as a loop: the model raises needVpnPermission, the
 * screen asks the system for consent, and the answer goes back through onVpnPermissionResult.
 * vpnState picks one animated accent colour that the status text, power button and hint all use. A
 * bottom card shows the node in use, or the selected node, and opens node selection when tapped.
 */
package com.brivofen.ui.home

import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.brivofen.data.model.DevicesResponse
import com.brivofen.ui.theme.Tech
import com.brivofen.ui.theme.TechTitle
import com.brivofen.ui.theme.GlassCard

/**
 * The three callbacks leave this screen for other destinations. The model defaults to the
 * Hilt-provided HomeViewModel, so a caller only passes it to substitute another instance.
 */
@Composable
fun HomeScreen(
    onSelectNode: () -> Unit,
    onNavigateToMembership: () -> Unit,
    onLoggedOut: () -> Unit,
    model: HomeViewModel = hiltViewModel(),
) {
    val overLimit by model.overLimit.collectAsState()
    val loggedOut by model.loggedOut.collectAsState()
    // The effect is keyed on loggedOut, so it runs only when the value changes and not on every
    // recomposition. It fires the callback only for true.
    LaunchedEffect(loggedOut) { if (loggedOut) onLoggedOut() }
    // The dialog is composed for as long as overLimit holds a response. onRenew calls
    // dismissOverLimit before navigating. onKeep only forwards the chosen id, so the dialog stays
    // until the model changes overLimit.
    overLimit?.let { dr ->
        DeviceOverLimitDialog(
            info = dr,
            onRenew = {
                model.dismissOverLimit()
                onNavigateToMembership()
            },
            onKeep = { deviceId -> model.keepDevice(deviceId) },
        )
    }

    val vpnState by model.vpnState.collectAsState()
    val selected by model.selectedNode.collectAsState()
    val activeNode by model.activeNode.collectAsState()
    // activeNode takes precedence over selected. When both are null, the card falls back to the
    // globe icon and the automatic-selection text.
    val displayNode = activeNode ?: selected
    val exitIp by model.exitIp.collectAsState()
    val message by model.message.collectAsState()
    val needVpnPermission by model.needVpnPermission.collectAsState()
    val expiring by model.expiring.collectAsState()
    val context = LocalContext.current

    // The launcher has to be registered during composition so the effect below can launch it. Any
    // result code other than RESULT_OK, such as the user cancelling, is reported as false.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> model.onVpnPermissionResult(result.resultCode == Activity.RESULT_OK) }

    // VpnService.prepare returns null when consent is already granted. In that case the grant is
    // reported at once and no system dialog appears. The effect re-runs only when
    // needVpnPermission changes.
    LaunchedEffect(needVpnPermission) {
        if (needVpnPermission) {
            val intent = VpnService.prepare(context)
            if (intent != null) vpnPermissionLauncher.launch(intent)
            else model.onVpnPermissionResult(true)
        }
    }

    // CONNECTING and DISCONNECTING share amber, so the colour animates among three values only.
    val accent by animateColorAsState(
        when (vpnState) {
            VpnState.CONNECTED -> Tech.green
            VpnState.CONNECTING, VpnState.DISCONNECTING -> Tech.amber
            VpnState.DISCONNECTED -> Tech.cyan
        },
        label = "accent",
    )

    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TechTitle("VPN", "SECURE TUNNEL")

        // 到期提醒横幅
        expiring?.let { (days, planName) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Tech.amber.copy(alpha = 0.14f))
                    .clickable(onClick = onNavigateToMembership)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Any days value of 1 or less, including 0 or negatives, uses the "within 1 day"
                // wording. For example, days = 5 reads "in 5 days" and days = 0 reads "within 1
                // day".
                val msg = if (days <= 1) "你的「$planName」将在 1 天内到期"
                          else "你的「$planName」将在 $days 天后到期"
                Text(
                    msg,
                    modifier = Modifier.weight(1f),
                    color = Tech.amber,
                    fontSize = 13.sp,
                )
                Text("去续费 ›", color = Tech.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(16.dp))

            // Keyed on vpnState, the new label slides in from a third of its height below while
            // the old one fades out upward.
            AnimatedContent(
                targetState = vpnState,
                transitionSpec = {
                    (fadeIn(tween(300)) + slideInVertically { it / 3 }) togetherWith
                        (fadeOut(tween(200)) + slideOutVertically { -it / 3 })
                },
                label = "status",
            ) { st ->
                val text = when (st) {
                    VpnState.CONNECTED -> "已连接"
                    VpnState.CONNECTING -> "连接中..."
                    VpnState.DISCONNECTING -> "断开中..."
                    VpnState.DISCONNECTED -> "未连接"
                }
                Text(text, color = accent, fontSize = 24.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            }
            Spacer(Modifier.height(4.dp))
            // A null exitIp shows the placeholder text instead of an address.
            Text(
                text = exitIp?.let { "EXIT IP  $it" } ?: "// NO TUNNEL",
                color = Tech.textDim, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
            )

            Spacer(Modifier.height(40.dp))
            // The button is enabled only in the two stable states, so taps during CONNECTING or
            // DISCONNECTING are ignored.
            PowerButton(
                state = vpnState,
                color = accent,
                enabled = vpnState == VpnState.CONNECTED || vpnState == VpnState.DISCONNECTED,
                onClick = { model.toggleConnection() },
            )

            Spacer(Modifier.height(16.dp))
            // 有消息时优先显示消息，否则按连接状态显示操作提示
            val notice: StatusMsg? = message
            // The transitional states get an empty hint, which leaves only the status label to
            // show progress.
            val hint = when (vpnState) {
                VpnState.CONNECTED -> "点击断开" to false
                VpnState.DISCONNECTED -> "点击连接" to false
                else -> "" to false
            }
            // The target pairs the shown text with the error flag, so a fade runs whenever either
            // changes. A model message overrides the state hint. The colour is red for an error
            // message, the accent for any other message, and dim for a plain hint. The 40dp
            // minimum height keeps the layout from jumping when the text is empty.
            AnimatedContent(
                targetState = (notice?.text ?: hint.first) to (notice?.error == true),
                transitionSpec = { fadeIn(tween(250)) togetherWith fadeOut(tween(150)) },
                label = "hint",
            ) { (text, isError) ->
                Text(
                    text,
                    color = when { isError -> Tech.red; notice != null -> accent; else -> Tech.textDim },
                    fontSize = 14.sp,
                    letterSpacing = 1.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .padding(horizontal = 12.dp)
                        .heightIn(min = 40.dp),
                )
            }

            // The weighted spacer takes the leftover height and pushes the node card to the bottom
            // of the column.
            Spacer(Modifier.weight(1f))

            GlassCard(
                modifier = Modifier.fillMaxWidth(),
                onClick = onSelectNode,
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The flag is derived from the node's countryCode, and the globe is shown when
                    // no node is known.
                    Text(displayNode?.let { countryFlag(it.countryCode) } ?: "🌐", fontSize = 28.sp)
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text(
                            text = displayNode?.let { "${it.country} - ${it.ip}" } ?: "自动选择最佳线路（失败自动切换）",
                            color = Tech.text,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        displayNode?.let {
                            // Only "dedicated" and "dynamic" get their own labels. Every other
                            // type value, including unknown ones, is shown as shared.
                            val label = when (it.type) {
                                "dedicated" -> "专属 IP · ${it.city}"
                                "dynamic" -> "独享 IP · ${it.city}"
                                else -> "共享 IP · ${it.city}"
                            }
                            Text(
                                text = label,
                                color = Tech.textDim,
                                style = MaterialTheme.typography.bodySmall,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                    }
                    Text("›", color = Tech.cyan, fontSize = 28.sp)
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Each character is shifted from 'A' into the regional indicator block that starts at U+1F1E6. For
 * example, "jp" becomes U+1F1EF and U+1F1F5, a pair that renders as one flag. Uppercasing first
 * lets lowercase codes map the same way. Characters other than A to Z land on unrelated code
 * points.
 */
private fun countryFlag(code: String): String =
    code.uppercase().map { char -> String(Character.toChars(0x1F1E6 - 'A'.code + char.code)) }.joinToString("")

/**
 * 设备数量超过套餐上限时的弹窗：选择要保留的设备，或去续费。
 */
@Composable
private fun DeviceOverLimitDialog(
    info: DevicesResponse,
    onRenew: () -> Unit,
    onKeep: (deviceId: String) -> Unit,
) {
    // The selection is keyed on info, so a new response resets it. It preselects the device marked
    // current, falls back to the first device, and is null for an empty list, which disables the
    // confirm button.
    var selected by remember(info) {
        mutableStateOf<String?>(info.devices.firstOrNull { it.current }?.deviceId
            ?: info.devices.firstOrNull()?.deviceId)
    }
    // The empty dismiss handler ignores back presses as well as outside taps. The dialog closes
    // only when the model clears overLimit.
    AlertDialog(
        onDismissRequest = { /* 强制处理：不可点空白关闭 */ },
        confirmButton = {
            TextButton(
                enabled = selected != null,
                onClick = { selected?.let(onKeep) },
            ) { Text("续费并保留选中设备") }
        },
        dismissButton = { TextButton(onClick = onRenew) { Text("取消（去续费）") } },
        title = { Text("设备数量已达上限") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // The counts come straight from the response, so the text shows the plan limit
                // beside the number of devices currently bound.
                Text(
                    "你的套餐现在最多支持 ${info.maxDevices} 台设备，当前绑定了 ${info.devices.size} 台。" +
                        "续费高级版可继续在所有设备上使用；否则请选择要保留的设备，其余设备会被解绑（不占每月解绑次数）。",
                    color = Tech.textDim, fontSize = 13.sp,
                )
                // Both the row and its radio button set the same selection by deviceId, so exactly
                // one id is kept at a time.
                info.devices.forEach { d ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .clickable { selected = d.deviceId }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = selected == d.deviceId,
                            onClick = { selected = d.deviceId },
                            colors = RadioButtonDefaults.colors(selectedColor = Tech.cyan),
                        )
                        // The suffix marks the device whose current flag is true, helping the user
                        // avoid unbinding the phone they are holding.
                        Text(
                            d.deviceName + if (d.current) "（本机）" else "",
                            color = Tech.text, fontSize = 14.sp,
                        )
                    }
                }
            }
        },
        containerColor = Tech.surface,
    )
}
