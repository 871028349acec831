package com.brivofen.ui.membership

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivofen.ui.theme.Tech

/**
 * Composable lambdas of the membership screen, each held as a single shared instance.
 */
internal object `ComposableSingletons$MembershipScreenKt` {
  /**
   * Holds the lambda expression for a row content.
   */
  internal val lambda_1: @Composable() (RowScope.() -> Unit) = @Composable {
    // The four identical upgrade lambdas are separate instances, so changing one label leaves the
    // other call sites as they are.
    Text(text = "升级", color = Tech.bg)
  }

  /**
   * Holds the lambda expression for a row content.
   */
  internal val lambda_2: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "升级", color = Tech.bg)
  }

  /**
   * Holds the lambda expression for a content without a receiver scope.
   */
  internal val lambda_3: @Composable() (() -> Unit) = @Composable {
    Text(text = "等级", color = Tech.textFaint, fontSize = 11.sp)
  }

  /**
   * Holds the lambda expression for a row content.
   */
  internal val lambda_4: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "升级", color = Tech.bg)
  }

  /**
   * Holds the lambda expression for a row content.
   */
  internal val lambda_5: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "升级", color = Tech.bg)
  }

  /**
   * Holds the lambda expression for a content without a receiver scope.
   */
  internal val lambda_6: @Composable() (() -> Unit) = @Composable {
    Text(text = "等级", color = Tech.textFaint, fontSize = 11.sp)
  }

  /**
   * Holds the lambda expression for a row content.
   */
  internal val lambda_7: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "刷新", color = Tech.bg)
  }

  /**
   * Holds the lambda expression for the content of a Column.
   */
  internal val lambda_8: @Composable() (ColumnScope.() -> Unit) = @Composable {
      // The L1 to L10 range is written into this subtitle, so it will not follow the real level
      // list if that list changes.
      SectionHeaderRow(title = "可升级等级", subtitle = "从 L1 逐级升级到 L10")
    }

  /**
   * Holds the lambda expression for an item of a lazy list.
   */
  internal val lambda_9: @Composable() (LazyItemScope.() -> Unit) = @Composable {
      // This list item shows while the membership record has not arrived yet, in place of the
      // level entries.
      EmptyStateCard(
        title = "等级方案加载中",
        body = "当前会员主档尚未回显，稍后会自动同步等级入口。",
        accent = Lime,
      )
    }

  /**
   * Holds the lambda expression for an item of a lazy list.
   */
  internal val lambda_10: @Composable() (LazyItemScope.() -> Unit) = @Composable {
      // This placeholder card is used while the level data loads. "0 GB" and "--" fill the traffic
      // and expiry line, so the card keeps its three-line shape. It reads no state, so one shared
      // instance serves every use.
      TechCard(modifier = Modifier.fillMaxWidth()) {
        Text(text = "当前等级", color = Tech.textDim, fontSize = 12.sp)
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = "等级数据加载中", color = Tech.cyan, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(4.dp))
        Text(
          text = "流量 0 GB · 有效期 --",
          color = Tech.textDim,
          fontSize = 12.sp,
          lineHeight = 18.sp,
        )
      }
    }

  /**
   * Holds the lambda expression for a row content.
   */
  internal val lambda_11: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "刷新", color = Tech.bg)
  }
}
