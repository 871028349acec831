/*
 * Keeps two prebuilt label lambdas with a RowScope receiver, so they fit row-scoped content slots;
 * each is built once when the object loads and then shared.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brivofen.ui.theme.Tech

object ComposableSingletonsLoginScreen {
    /**
     * Uses the dim text color, unlike the cyan register label below.
     */
    internal val forgotPasswordText: @Composable RowScope.() -> Unit = {
        Text(
            text = "忘记密码？",
            color = Tech.textDim
        )
    }

    internal val registerText: @Composable RowScope.() -> Unit = {
        Text(
            text = "还没有账号？立即注册",
            color = Tech.cyan
        )
    }
}
