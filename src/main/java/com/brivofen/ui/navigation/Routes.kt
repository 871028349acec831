/*
 * Defines four constant string route names for navigation.
 */
package com.brivofen.ui.navigation

object Routes {
    const val CONNECTION = "connection"
    const val LOGIN      = "login"
    const val SERVERS    = "servers"
    const val SETTINGS   = "settings"
}
