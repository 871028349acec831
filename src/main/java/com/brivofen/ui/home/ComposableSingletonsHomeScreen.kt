/*
 * Keeps three Text lambdas as properties of one object, so each is created once and callers reuse
 * the same instance across recompositions.
 */
package com.brivofen.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.brivofen.ui.theme.Tech

internal object ComposableSingletonsHomeScreen {
    val keepDeviceText: @Composable RowScope.() -> Unit = {
        Text("保留所选设备", color = Tech.textDim)
    }

    val renewText: @Composable RowScope.() -> Unit = {
        Text("去续费", color = Tech.amber, fontWeight = FontWeight.Bold)
    }

    /**
     * Unlike the two above, this one has no RowScope receiver, so it fits a plain composable slot.
     */
    val overLimitTitle: @Composable () -> Unit = {
        Text("设备数超出套餐上限", color = Tech.text)
    }
}
