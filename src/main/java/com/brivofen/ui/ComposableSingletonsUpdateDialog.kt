package com.brivofen.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brivofen.ui.theme.Tech

/**
 * Labels set no fontSize, so they take the surrounding text style; cyan sets lambda-3, lambda-5
 * and lambda-6 apart from the dimmed rest.
 */
internal object ComposableSingletonsUpdateDialog {
  internal val `lambda-1`: @Composable RowScope.() -> Unit = {
    Text(
      text = "浏览器下载",
      color = Tech.textDim
    )
  }

  internal val `lambda-2`: @Composable RowScope.() -> Unit = {
    Text(
      text = "稍后",
      color = Tech.textDim
    )
  }

  internal val `lambda-3`: @Composable RowScope.() -> Unit = {
    Text(
      text = "立即更新",
      color = Tech.cyan
    )
  }

  internal val `lambda-4`: @Composable RowScope.() -> Unit = {
    Text(
      text = "取消",
      color = Tech.textDim
    )
  }

  internal val `lambda-5`: @Composable RowScope.() -> Unit = {
    Text(
      text = "安装",
      color = Tech.cyan
    )
  }

  internal val `lambda-6`: @Composable RowScope.() -> Unit = {
    Text(
      text = "重试",
      color = Tech.cyan
    )
  }
}
