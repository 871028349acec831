/*
 * Shows a modal Compose dialog built from a DevicesResponse snapshot. It has a quota summary, one
 * entry per bound device with its own unbind button, an optional error line and a cancel button.
 * It holds no state of its own: the caller owns info and error and recomposes it with new values
 * after handling onUnbind or onDismiss.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.brivofen.data.model.DevicesResponse
import com.brivofen.ui.theme.GlassCard
import com.brivofen.ui.theme.NeonButton
import com.brivofen.ui.theme.Tech

/**
 * Device-limit dialog. Lists the devices bound to the account and lets
 * the user unbind one of them.
 *
 * [onUnbind] is called with the device_id the user chose. The unbind
 * buttons are disabled unless [info].unbindsLeft > 0 — the popup still
 * shows so the user understands they hit the rolling 30-day unbind quota.
 */
@Composable
fun DeviceLimitDialog(
    info: DevicesResponse,
    error: String?,
    onUnbind: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Dialog calls onDismissRequest on back press or an outside tap, so those gestures and the
    // cancel button below all end in the same onDismiss callback.
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(modifier = Modifier.fillMaxWidth(), glow = true) {
            // The verticalScroll keeps the cancel button reachable when a long device list is
            // taller than the dialog window.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = "// DEVICE LIMIT",
                    color = Tech.cyan,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 2.sp,
                )
                Spacer(Modifier.height(8.dp))
                Text("账号已绑定其他设备", color = Tech.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "当前套餐最多绑定 ${info.devices.size} 台设备。要在本机登录，请先解绑下面的一台设备。",
                    color = Tech.textDim, fontSize = 12.sp,
                )
                Spacer(Modifier.height(4.dp))
                // The colour switches on a strict check: amber while unbindsLeft is above zero,
                // red for zero or any negative value.
                Text(
                    text = "解绑次数：滚动 30 天内共 ${info.unbindsLimit} 次，剩余 ${info.unbindsLeft} 次",
                    color = if (info.unbindsLeft > 0) Tech.amber else Tech.red,
                    fontSize = 12.sp,
                )
                // Equality with zero means a negative unbindsLeft still turns the quota line red
                // and disables the buttons, but skips this cooldown explanation.
                if (info.unbindsLeft == 0) {
                    // take(10) keeps only the first ten characters of the timestamp string; a null
                    // nextUnbindAt gives an empty suffix, so the sentence still reads whole.
                    val cooldown = info.nextUnbindAt?.let { "，${it.take(10)} 之后可再解绑" } ?: ""
                    Text("次数已用完$cooldown，可升级套餐获得更多次数", color = Tech.red, fontSize = 12.sp)
                }
                Spacer(Modifier.height(12.dp))

                // The click lambda captures the loop's d, so each button reports its own device's
                // id rather than the last one in the list.
                for (d in info.devices) {
                    // ifBlank substitutes the fallback label for empty and whitespace-only names
                    // alike.
                    Text(d.deviceName.ifBlank { "未知设备" }, color = Tech.text, fontWeight = FontWeight.Medium)
                    // The bound-at line is left out entirely when boundAt is null.
                    d.boundAt?.let {
                        Text("绑定于 ${it.take(10)}", color = Tech.textDim, fontSize = 11.sp)
                    }
                    Spacer(Modifier.height(6.dp))
                    NeonButton(
                        text = "解绑此设备并登录",
                        onClick = { onUnbind(d.deviceId) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = info.unbindsLeft > 0,
                    )
                    Spacer(Modifier.height(12.dp))
                }

                // The error text sits below the device list, just above cancel, and takes no space
                // when error is null.
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                }
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                    Text("取消", color = Tech.textDim)
                }
            }
        }
    }
}
