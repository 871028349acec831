/*
 * Renders one subscription plan per lazy-list index, pairs it with the monthly plan of the same
 * tier for comparison, and routes a tap through shared state either to a confirmation step or
 * straight to selection.
 */
package com.brivofen.ui.membership

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.brivofen.data.model.SubscriptionPlan
import com.brivofen.data.model.UserSubscription

class PlanItemContent(
    private val items: List<SubscriptionPlan>,
    private val monthlyByTier: Map<String?, SubscriptionPlan>,
    private val currentSub: State<UserSubscription?>,
    private val confirmSwitch: MutableState<SubscriptionPlan?>,
    private val pickPlanId: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val plan = items[index]
        PlanCard(
            plan = plan,
            monthlyPlan = monthlyByTier[plan.tier],
            isCurrent = currentSub.value?.plan?.id == plan.id,
            onSelect = remember(currentSub, plan) {
                {
                    val current = currentSub.value?.plan
                    // Moving to another tier needs a confirmation first
                    if (current != null && current.tier != plan.tier) {
                        confirmSwitch.value = plan
                    } else {
                        pickPlanId.value = plan.id
                    }
                }
            },
        )
    }
}
