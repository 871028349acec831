package com.brivofen.ui.membership

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.brivofen.ui.theme.Tech

/**
 * Composable lambdas of the payment dialogs, each held as a single shared instance.
 */
internal object ComposableSingletonsPaymentDialogs {
  /**
   * Holds the lambda expression for the TextButton content.
   */
  internal val cancelText: @Composable() (RowScope.() -> Unit) = @Composable {
    // Cancel uses the dim text color and the copy actions use cyan, which sets dismissing apart
    // from the copy buttons.
    Text(text = "取消", color = Tech.textDim)
  }

  /**
   * Holds the lambda expression for the TextButton content.
   */
  internal val copyAmountText: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "复制金额", color = Tech.cyan)
  }

  /**
   * Holds the lambda expression for the TextButton content.
   */
  internal val copyAddressText: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "复制地址", color = Tech.cyan)
  }

  /**
   * Holds the lambda expression for the TextButton content.
   */
  internal val copyMemoText: @Composable() (RowScope.() -> Unit) = @Composable {
    // This content only renders the label. What gets copied is decided where the button is built.
    Text(text = "复制 Memo", color = Tech.cyan)
  }
}
