/*
 * Ties a Screen to the label and icon shown for it.
 */
package com.brivofen.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class DrawerItem(
  val screen: Screen,
  val label: String,
  val icon: ImageVector
)
