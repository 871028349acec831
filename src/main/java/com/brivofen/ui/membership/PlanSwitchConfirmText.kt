/*
 * Confirmation text warning that buying the chosen plan takes effect at once and forfeits the
 * current plan's remaining days without proration.
 */
package com.brivofen.ui.membership

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.brivofen.data.model.SubscriptionPlan
import com.brivofen.data.model.UserSubscription
import com.brivofen.ui.theme.Tech

class PlanSwitchConfirmText(
    private val plan: SubscriptionPlan,
    private val currentSub: State<UserSubscription?>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() = Text(
        "购买「${plan.displayName}」后立即生效，当前「${currentSub.value?.plan?.displayName}」" +
            "剩余的天数将作废，不会折算。确定购买吗？",
        color = Tech.textDim,
    )
}
