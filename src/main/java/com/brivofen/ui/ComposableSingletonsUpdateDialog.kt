package com.brivofen.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brivofen.ui.theme.Tech

/**
 * Labels set no fontSize, so they take the surrounding text style; cyan sets updateNowText,
 * installText and retryText apart from the dimmed rest.
 */
internal object ComposableSingletonsUpdateDialog {
  internal val browserDownloadText: @Composable RowScope.() -> Unit = {
    Text(
      text = "浏览器下载",
      color = Tech.textDim
    )
  }

  internal val laterText: @Composable RowScope.() -> Unit = {
    Text(
      text = "稍后",
      color = Tech.textDim
    )
  }

  internal val updateNowText: @Composable RowScope.() -> Unit = {
    Text(
      text = "立即更新",
      color = Tech.cyan
    )
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(
      text = "取消",
      color = Tech.textDim
    )
  }

  internal val installText: @Composable RowScope.() -> Unit = {
    Text(
      text = "安装",
      color = Tech.cyan
    )
  }

  internal val retryText: @Composable RowScope.() -> Unit = {
    Text(
      text = "重试",
      color = Tech.cyan
    )
  }
}
