/*
 * Holds ready-made composable lambdas that draw fixed Text labels, so each call site passes the
 * same instance instead of building a new lambda on every recomposition. Lambdas with a RowScope
 * receiver fit row-style content slots, the receiverless ones fit label, placeholder, title and
 * message slots, and none holds state.
 */
package com.brivofen.ui.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.brivofen.ui.theme.Tech

/**
 * Compose 为非捕获 lambda 缓存的单例：同一处 lambda 复用一个实例，
 * 避免每次重组新建对象。
 */
internal object ComposableSingletonsSupportScreen {
  /**
   * Needs a RowScope receiver, so it only fits slots whose content is laid out in a row.
   */
  internal val okText: @Composable RowScope.() -> Unit = {
    Text("好的")
  }

  internal val subjectLabel: @Composable () -> Unit = {
    Text("标题（简要说明问题）")
  }

  internal val descriptionLabel: @Composable () -> Unit = {
    Text("问题描述")
  }

  /**
   * Dimmed colour and 13sp size keep this hint visually apart from typed input.
   */
  internal val descriptionPlaceholder: @Composable () -> Unit = {
    Text("请写明遇到的问题、所用线路、出现时间等，方便客服排查", color = Tech.textDim, fontSize = 13.sp)
  }

  internal val backToListText: @Composable RowScope.() -> Unit = {
    Text("返回工单列表", color = Tech.textDim)
  }

  internal val closeTicketText: @Composable RowScope.() -> Unit = {
    Text("关闭工单")
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  /**
   * Same text as closeTicketText but without the RowScope receiver, so the two types differ and
   * neither can stand in for the other.
   */
  internal val closeTicketTitle: @Composable () -> Unit = {
    Text("关闭工单")
  }

  internal val closeTicketMessage: @Composable () -> Unit = {
    Text("问题已解决？关闭后如需帮助可再次留言重新打开。")
  }

  internal val backText: @Composable RowScope.() -> Unit = {
    Text("‹ 返回", color = Tech.cyan)
  }

  internal val resolvedText: @Composable RowScope.() -> Unit = {
    Text("问题已解决", color = Tech.textDim, fontSize = 13.sp)
  }

  internal val replyPlaceholder: @Composable () -> Unit = {
    Text("继续补充或回复客服…", color = Tech.textDim)
  }
}
