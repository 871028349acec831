/*
 * Pairs a drawer section title with its ordered list of entries.
 */
package com.brivofen.ui

internal data class DrawerGroup(
  val title: String,
  val items: List<DrawerItem>
)
