/*
 * Supplies one shared composable lambda that draws the filled Material menu icon tinted Tech.cyan;
 * because it is internal, only code in this module can pass it as a slot.
 */
package com.brivofen.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Compose 编译器单例缓存：把不依赖状态的 lambda 缓存起来避免每次重组重建。
 */
object ComposableSingletonsTechComponents {
    internal val menuIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Menu,
            contentDescription = "菜单",
            tint = Tech.cyan
        )
    }
}
