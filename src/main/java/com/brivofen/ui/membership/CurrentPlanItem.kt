/*
 * Lazy-list item that shows the active subscription in a glowing card: a monospace caption, the
 * plan's display name in bold, and an expiry line beneath it.
 */
package com.brivofen.ui.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.data.model.UserSubscription
import com.brivofen.ui.theme.GlassCard
import com.brivofen.ui.theme.Tech

/**
 * Holds the State rather than its value, so reading value inside invoke makes the card recompose
 * when the subscription changes.
 */
class CurrentPlanItem(
    private val currentSub: State<UserSubscription?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        GlassCard(Modifier.fillMaxWidth(), glow = true) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "// CURRENT PLAN",
                    color = Tech.cyan,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 2.sp,
                )
                // A small gap separates the caption from the plan name.
                Spacer(Modifier.height(4.dp))
                // Both reads use !!, so this item must only be emitted while currentSub holds a
                // subscription; a null there throws during composition.
                Text(
                    currentSub.value!!.plan.displayName,
                    color = Tech.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The expiresAt value is inserted through its string form after a fixed label,
                // with no date formatting here.
                Text(
                    "到期时间：${currentSub.value!!.expiresAt}",
                    color = Tech.textDim,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
