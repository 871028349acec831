/*
 * Holds content lambdas for two navigation destinations; each ignores its NavBackStackEntry and
 * shows a screen that takes no arguments.
 */
package com.brivofen.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.brivofen.ui.membership.MembershipScreen
import com.brivofen.ui.support.SupportScreen

internal object ComposableSingletonsNavGraph {
  /**
   * The AnimatedContentScope receiver matches the content type that a navigation destination
   * expects.
   */
  internal val membershipDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    MembershipScreen()
  }

  internal val supportDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    SupportScreen()
  }
}
