/*
 * Holds two fixed Compose text slots for legal links, each drawing a bracketed label in Tech.cyan
 * at 12sp.
 */
package com.brivofen.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.brivofen.ui.theme.Tech

internal object ComposableSingletonsLegalLinks {
  /**
   * The RowScope receiver means this lambda fits only where Row-scoped content is expected.
   */
  internal val userAgreementText: @Composable RowScope.() -> Unit = {
    Text(
      text = "《用户协议》",
      color = Tech.cyan,
      fontSize = 12.sp
    )
  }

  internal val privacyPolicyText: @Composable RowScope.() -> Unit = {
    Text(
      text = "《隐私政策》",
      color = Tech.cyan,
      fontSize = 12.sp
    )
  }
}
