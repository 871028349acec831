/*
 * Holds one prebuilt dim "取消" label as a RowScope composable lambda, built once on object load and
 * shared by every caller.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brivofen.ui.theme.Tech

object ComposableSingletonsDeviceLimitDialog {
    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = Tech.textDim
        )
    }
}
