/*
 * Each navigation destination is a singleton subclass that carries its route string, and sealing
 * the class allows exhaustive checks over destinations.
 */
package com.brivofen.ui

sealed class Screen(val route: String) {
    object Login : Screen("login")
    object Register : Screen("register")
    object Forgot : Screen("forgot")

    object Home : Screen("home")
    object Membership : Screen("membership")
    object Support : Screen("support")
    object Profile : Screen("profile")
    object Nodes : Screen("nodes")
}
