/*
 * Provides one cyan label lambda with a RowScope receiver, built once on object load so every use
 * shares the same instance.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brivofen.ui.theme.Tech

object ComposableSingletonsRegisterScreen {
    internal val loginText: @Composable RowScope.() -> Unit = {
        Text(
            text = "已有账号？去登录",
            color = Tech.cyan
        )
    }
}
