/*
 * Two Compose dialogs for paying for a membership in cryptocurrency. CoinPickerDialog lists pay
 * currencies and reports the chosen code through onPick. While busy or while the list is still
 * null, it shows only a spinner and cannot be dismissed. PaymentInfoDialog renders an
 * OrderResponse's amount, address and optional memo. Each of those values has a copy button that
 * goes through the shared copy helper.
 */
package com.brivofen.ui.membership

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brivofen.data.model.OrderResponse
import com.brivofen.data.model.PayCurrency
import com.brivofen.ui.theme.GlassCard
import com.brivofen.ui.theme.NeonButton
import com.brivofen.ui.theme.Tech
import java.util.Locale

/** 预选的常用币种（传入的币种列表为空时使用） */
internal val COINS = listOf(
    "usdttrc20" to "USDT (TRC20) · 推荐",
    "usdtbsc" to "USDT (BEP20)",
    "usdterc20" to "USDT (ERC20)",
    "btc" to "BTC",
    "eth" to "ETH",
    "trx" to "TRX",
)

/**
 * Puts the text on the clipboard as a plain-text clip named by label, then shows a short toast
 * that reuses the same label, so callers pass a user-facing word.
 */
internal fun copy(context: Context, label: String, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(label, text))
    Toast.makeText(context, "已复制$label", Toast.LENGTH_SHORT).show()
}

@Composable
internal fun CoinPickerDialog(
    coins: List<PayCurrency>?,
    busy: Boolean,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both back press and outside taps are ignored while busy, so the picker cannot close
    // mid-request; the guard in onDismissRequest covers back, the property covers outside taps.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(dismissOnClickOutside = !busy),
    ) {
        GlassCard(Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("选择支付币种", color = Tech.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text("将生成专属收款地址，在 App 内完成支付", color = Tech.textDim, fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                // A null list means currencies are not loaded yet; return@Column ends the column
                // early, so nothing below, including the close button, is drawn.
                if (busy || coins == null) {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Tech.cyan)
                    }
                    return@Column
                }
                // An empty list falls back to COINS, with every entry marked available and a
                // minimum of 0.0.
                val list = coins.ifEmpty { COINS.map { PayCurrency(it.first, it.second, 0.0, true) } }
                // 可用项排前，usdttrc20 优先
                val sorted = list.sortedWith(compareByDescending<PayCurrency> { it.available }.thenBy { it.code != "usdttrc20" })
                // Sorting puts available entries first (true sorts before false when descending),
                // then usdttrc20 ahead of the rest because false sorts before true; the stable
                // sort keeps other input order, e.g. [btc ok, usdttrc20 ok, eth not] becomes
                // usdttrc20, btc, eth.
                sorted.forEach { c ->
                    if (c.available) {
                        NeonButton(c.label, onClick = { onPick(c.code) }, modifier = Modifier.fillMaxWidth())
                    } else {
                        // Unavailable coins are plain text, not clickable, with the minimum shown
                        // to two decimals in US format, e.g. 9.5 becomes $9.50.
                        Text(
                            "${c.label}  ·  最低 $" + String.format(Locale.US, "%.2f", c.minUsd) + "，本套餐金额不足",
                            color = Tech.textDim, fontSize = 12.sp,
                            modifier = Modifier.padding(vertical = 6.dp),
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                }
                // Checks the unsorted list; with the COINS fallback every entry is available, so
                // this warning only appears for a non-empty server list.
                if (list.none { it.available }) {
                    Text("当前套餐金额低于所有币种的最低支付额，请联系客服", color = Tech.amber, fontSize = 12.sp)
                }
                // Unguarded by busy because the early return already hides it while busy.
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("关闭") }
            }
        }
    }
}

/** 展示已创建订单的收款信息，供用户复制 */
@Composable
internal fun PaymentInfoDialog(info: OrderResponse, onClose: () -> Unit) {
    val context = LocalContext.current
    // A null currency becomes an empty string; Locale.ROOT keeps uppercasing independent of the
    // device locale.
    val coin = (info.payCurrency ?: "").uppercase(Locale.ROOT)
    // Blank or null network gives no tag; "trx" yields （网络：TRX）.
    val networkTag = info.network?.takeIf { it.isNotBlank() }?.let { "（网络：" + it.uppercase(Locale.ROOT) + "）" } ?: ""
    // Outside taps do not close this dialog, but back press still calls onClose.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(dismissOnClickOutside = false)) {
        GlassCard(Modifier.fillMaxWidth(), glow = true) {
            // Scrolls so long addresses and notes stay reachable on small screens.
            Column(modifier = Modifier.padding(20.dp).verticalScroll(rememberScrollState())) {
                Text("// PAYMENT", color = Tech.cyan, fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
                Spacer(Modifier.height(8.dp))
                Text("请转账以下金额", color = Tech.textDim, fontSize = 12.sp)
                Text("${info.payAmount} $coin", color = Tech.cyan, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                // Null amounts or addresses are copied as an empty string.
                TextButton(onClick = { copy(context, "金额", info.payAmount.orEmpty()) }) { Text("复制金额") }
                Spacer(Modifier.height(4.dp))
                Text("收款地址$networkTag", color = Tech.textDim, fontSize = 12.sp)
                // Lets the user long-press and select the address by hand as well as using the
                // copy button.
                SelectionContainer {
                    Text(info.payAddress.orEmpty(), color = Tech.text, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                }
                TextButton(onClick = { copy(context, "地址", info.payAddress.orEmpty()) }) { Text("复制地址") }
                // The memo block appears only for a non-blank extraId, and this check lets extraId
                // be used as a non-null string inside.
                if (!info.extraId.isNullOrBlank()) {
                    Text("Memo / Tag（必填）", color = Tech.amber, fontSize = 12.sp)
                    Text(info.extraId, color = Tech.text, fontFamily = FontFamily.Monospace)
                    TextButton(onClick = { copy(context, "Memo", info.extraId) }) { Text("复制 Memo") }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "· 请使用对应网络转账，金额不得少于上方数量，否则无法到账\n" +
                        "· 付款后无需操作，区块链确认完成会员将自动开通\n" +
                        "· 可关闭此窗口，状态会在会员页自动更新",
                    color = Tech.textDim, fontSize = 12.sp,
                )
                Spacer(Modifier.height(12.dp))
                // Only invokes onClose, the same callback as dismissal; it records nothing about
                // payment itself.
                NeonButton("我已支付 / 关闭", onClick = onClose, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
