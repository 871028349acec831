package com.brivofen.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brivofen.ui.theme.Tech

object ComposableSingletonsForgotPasswordScreen {
    internal val backToLoginText: @Composable RowScope.() -> Unit = {
        Text(
            text = "返回登录",
            color = Tech.cyan
        )
    }

    /**
     * Same text and color as backToLoginText but a separate instance, so editing one leaves the
     * other unchanged.
     */
    internal val formBackToLoginText: @Composable RowScope.() -> Unit = {
        Text(
            text = "返回登录",
            color = Tech.cyan
        )
    }
}
