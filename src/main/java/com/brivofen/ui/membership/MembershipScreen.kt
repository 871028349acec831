package com.brivofen.ui.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.brivofen.data.model.DedicatedIp
import com.brivofen.data.model.DedicatedIpsResponse
import com.brivofen.data.model.SubscriptionPlan
import com.brivofen.ui.theme.GlassCard
import com.brivofen.ui.theme.NeonButton
import com.brivofen.ui.theme.Tech
import com.brivofen.ui.theme.TechTitle
import java.util.Locale

/** 价格以分为单位，显示为美元，例如 999 → $9.99。 */
private fun formatPrice(cents: Int): String = "$" + String.format(Locale.US, "%.2f", cents / 100.0)

/** 会员套餐页：当前套餐、独享 IP、套餐列表与加密货币支付。 */
@Composable
fun MembershipScreen(model: MembershipViewModel = hiltViewModel()) {
    val plans by model.plans.collectAsState()
    // Kept as State: CurrentPlanItem, PlanItemContent and PlanSwitchConfirmText read the value
    // themselves on each recomposition.
    val currentSub = model.currentSubscription.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    val dedicated by model.dedicated.collectAsState()
    val coins by model.coins.collectAsState()
    val creatingOrder by model.creatingOrder.collectAsState()
    val payInfo by model.payInfo.collectAsState()
    val paymentPending by model.paymentPending.collectAsState()
    val payError by model.payError.collectAsState()
    // A non-null id opens the coin picker for that plan.
    val pickPlanId = remember { mutableStateOf<String?>(null) }
    // A plan of another tier waits here for the switch confirmation.
    val confirmSwitch = remember { mutableStateOf<SubscriptionPlan?>(null) }
    // A non-null IP opens the release confirmation.
    val releaseTarget = remember { mutableStateOf<DedicatedIp?>(null) }
    val clearPayError = remember(model) { ClearPayErrorRef(model) }

    // 回到本页（如从钱包切回）时静默刷新套餐与订阅状态
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) model.refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposal(lifecycleOwner, observer)
    }

    // Coins are loaded once per pick; closing the picker resets the id, so picking the same plan
    // again loads them again.
    LaunchedEffect(pickPlanId.value) {
        pickPlanId.value?.let { model.loadCoins(it) }
    }
    // The picker stays open (busy) while the order is created and closes once the payment info
    // arrives. A failed order leaves it open so another coin can be tried.
    LaunchedEffect(payInfo) {
        if (payInfo != null) pickPlanId.value = null
    }

    Column(Modifier.fillMaxSize()) {
        TechTitle("会员套餐", "MEMBERSHIP")
        // The full-screen spinner only shows on the first load; later refreshes are silent.
        if (isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Tech.cyan)
            }
        } else {
            // 按档位取月付套餐，年付卡片据此显示折算价
            val monthlyByTier = plans.filter { !it.yearly }.associateBy<SubscriptionPlan, String?> { it.tier }
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(bottom = 16.dp),
            ) {
                if (paymentPending) {
                    item(key = "pending") { PendingPaymentNotice() }
                }
                if (currentSub.value != null) {
                    // The item classes are called from a lambda: handed over as function objects,
                    // they fail at run time (the Compose compiler gives them no generic invoke bridge).
                    item(key = "current") { CurrentPlanItem(currentSub)(this) }
                }
                dedicated?.let { d ->
                    // Shown only when the plan includes dedicated IPs or some are still held.
                    if (d.quota > 0 || d.ips.isNotEmpty()) {
                        item(key = "dedicated") { DedicatedIpItem(d, releaseTarget)(this) }
                    }
                }
                item(key = "plans_header") {
                    Text("// PLANS", color = Tech.cyan, fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
                }
                val planItem = PlanItemContent(plans, monthlyByTier, currentSub, confirmSwitch, pickPlanId)
                items(
                    count = plans.size,
                    key = KeyOfItem({ (it as SubscriptionPlan).id }, plans)::invoke,
                    contentType = ContentTypeOfItem(NullContentType, plans),
                    itemContent = { index -> planItem(this, index) },
                )
            }
        }
    }

    // 换档确认：剩余天数作废，不折算
    confirmSwitch.value?.let { plan ->
        AlertDialog(
            onDismissRequest = { confirmSwitch.value = null },
            title = { Text("更换套餐", color = Tech.text) },
            text = { PlanSwitchConfirmText(plan, currentSub)() },
            confirmButton = {
                TextButton(onClick = { confirmSwitch.value = null; pickPlanId.value = plan.id }) {
                    Text("确定购买", color = Tech.cyan, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmSwitch.value = null }, content = ComposableSingletonsPaymentDialogs.cancelText)
            },
        )
    }

    // 释放独享 IP 前确认
    releaseTarget.value?.let { ip ->
        AlertDialog(
            onDismissRequest = { releaseTarget.value = null },
            title = { Text("释放独享 IP", color = Tech.text) },
            text = {
                Text("确定释放「${ip.ip}」（${ip.country} · ${ip.city}）？释放后该 IP 不再为你保留。", color = Tech.textDim)
            },
            confirmButton = {
                TextButton(onClick = { model.releaseDedicated(ip.id); releaseTarget.value = null }) {
                    Text("释放", color = Tech.red, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { releaseTarget.value = null }, content = ComposableSingletonsPaymentDialogs.cancelText)
            },
        )
    }

    pickPlanId.value?.let { planId ->
        CoinPickerDialog(
            coins = coins,
            busy = creatingOrder,
            onPick = { code -> model.buyPlan(planId, code) },
            onDismiss = { pickPlanId.value = null },
        )
    }

    // Closing only hides the info; the order keeps being polled and the pending notice stays.
    payInfo?.let { info ->
        PaymentInfoDialog(info, onClose = { model.dismissPay() })
    }

    // Composed last so it stays above the picker when an order fails.
    payError?.let { msg ->
        AlertDialog(
            onDismissRequest = clearPayError,
            confirmButton = { TextButton(onClick = clearPayError) { Text("知道了", color = Tech.cyan) } },
            text = { Text(msg) },
        )
    }
}

/** 已下单待确认的提示，轮询结束（到账、失败或超时）后消失 */
@Composable
private fun PendingPaymentNotice() {
    GlassCard(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(16.dp), color = Tech.amber, strokeWidth = 2.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Text("等待付款确认", color = Tech.amber, fontWeight = FontWeight.Bold)
                Text("区块链确认完成后会员将自动开通，本页会自动更新", color = Tech.textDim, fontSize = 12.sp)
            }
        }
    }
}

/**
 * One plan: name, price, duration, device limit and the current mark. A yearly plan also shows its
 * monthly equivalent and the saving against monthlyPlan, the monthly plan of the same tier.
 */
@Composable
internal fun PlanCard(
    plan: SubscriptionPlan,
    monthlyPlan: SubscriptionPlan?,
    isCurrent: Boolean,
    onSelect: () -> Unit,
) {
    GlassCard(Modifier.fillMaxWidth(), glow = isCurrent) {
        Column(Modifier.padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(plan.displayName, color = Tech.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                if (isCurrent) {
                    Text("当前套餐", color = Tech.green, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                if (plan.priceCents > 0) formatPrice(plan.priceCents) else "免费",
                color = Tech.cyan, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
            )
            // The saving shows only when the monthly plan of the tier costs more over twelve months.
            if (plan.yearly && plan.priceCents > 0 && monthlyPlan != null && monthlyPlan.priceCents * 12 > plan.priceCents) {
                val save = 100 - plan.priceCents * 100 / (monthlyPlan.priceCents * 12)
                Text("折合 ${formatPrice(plan.priceCents / 12)}/月 · 比月付省 $save%", color = Tech.green, fontSize = 12.sp)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "时长 ${plan.durationDays} 天 · 最多 ${plan.maxDevices} 台设备",
                color = Tech.textDim,
                style = MaterialTheme.typography.bodySmall,
            )
            // A free plan cannot be bought.
            if (plan.priceCents > 0) {
                Spacer(Modifier.height(12.dp))
                NeonButton(if (isCurrent) "续费" else "购买", onClick = onSelect, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/** 独享 IP 清单（已用/额度），每个 IP 可主动释放 */
@Composable
internal fun DedicatedCard(response: DedicatedIpsResponse, onRelease: (DedicatedIp) -> Unit) {
    GlassCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(
                "// DEDICATED IP  ${response.ips.size}/${response.quota}",
                color = Tech.cyan, fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp,
            )
            if (response.ips.isEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text("暂无独享 IP", color = Tech.textDim, fontSize = 12.sp)
            }
            response.ips.forEach { ip ->
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) keeps a long location from pushing the release button off the row.
                    Column(Modifier.weight(1f)) {
                        Text(ip.ip, color = Tech.text, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium)
                        Text("${ip.country} · ${ip.city}", color = Tech.textDim, fontSize = 11.sp)
                    }
                    TextButton(onClick = { onRelease(ip) }) { Text("释放", color = Tech.red) }
                }
            }
        }
    }
}
