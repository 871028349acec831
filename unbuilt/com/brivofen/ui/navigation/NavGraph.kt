/*
 * Routes the app between the login, connection, server list and settings screens, driven by the
 * view model's UI state and ping flows. Both flows are collected once at the top, so every
 * destination reads the same state and recomposes when the view model emits. Logging in and
 * logging out both rebuild the back stack, so Back cannot return to a screen from the other side
 * of that change. Pressing connect does not call the view model; it hands off to the caller
 * through onVpnPermissionNeeded.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.brivofen.ui.connection.ConnectionScreen
import com.brivofen.ui.login.LoginScreen
import com.brivofen.ui.servers.ServerListScreen
import com.brivofen.ui.settings.SettingsScreen
import com.brivofen.viewmodel.VpnViewModel

@Composable
fun VpnNavGraph(
    navController: NavHostController,
    viewModel: VpnViewModel,
    onVpnPermissionNeeded: () -> Unit
) {
    // Collected above the NavHost rather than inside each route, so all destinations see one
    // snapshot and a new emission recomposes whichever screen is showing.
    val state by viewModel.uiState.collectAsState()
    val pings by viewModel.pings.collectAsState()

    NavHost(navController = navController, startDestination = "login") {

        composable("login") {
            LoginScreen(
                error = state.loginError,
                isLoading = state.isLoggingIn,
                onLogin = { user, pass -> viewModel.login(user, pass) }
            )
            // Keyed on isLoggedIn, so it reruns only when that flag flips. Popping login
            // inclusively removes the form from the stack, so Back from the connection screen
            // leaves the app instead of reopening login.
            LaunchedEffect(state.isLoggedIn) {
                if (state.isLoggedIn) {
                    navController.navigate("connection") {
                        popUpTo("login") { inclusive = true }
                    }
                }
            }
        }

        composable("connection") {
            // A local copy lets the null check smart-cast; until a server is selected, a spinner
            // shows instead of the connection screen.
            val server = state.selectedServer
            if (server != null) {
                ConnectionScreen(
                    connectionState = state.connectionState,
                    server = server,
                    connectedSince = state.connectedSince,
                    rxBytes = state.rxBytes,
                    txBytes = state.txBytes,
                    assignedIp = state.assignedIp,
                    publicIp = state.publicIp,
                    error = state.connectionError,
                    onConnect = { onVpnPermissionNeeded() },
                    onDisconnect = { viewModel.disconnect() },
                    onServerClick = { navController.navigate("servers") },
                    onSettingsClick = { navController.navigate("settings") },
                    onClearError = { viewModel.clearError() }
                )
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            // If the session ends while this route is showing, the back stack is cleared and login
            // becomes the only entry.
            LaunchedEffect(state.isLoggedIn) {
                if (!state.isLoggedIn) {
                    navController.navigate("login") {
                        popUpTo(0) { inclusive = true }
                    }
                }
            }
        }

        composable("servers") {
            // An empty server list is shown as loading, so this route has no separate empty-list
            // state.
            if (state.servers.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // Selecting a server updates the view model before popping back, so the connection
                // screen already shows the new choice on return.
                ServerListScreen(
                    servers = state.servers,
                    selectedServerId = state.selectedServer?.id ?: "",
                    pings = pings,
                    onServerSelect = { server ->
                        viewModel.selectServer(server)
                        navController.popBackStack()
                    },
                    onBack = { navController.popBackStack() }
                )
            }
        }

        composable("settings") {
            // Logout clears the session and then wipes the whole stack, so Back cannot reopen a
            // screen that needs a login.
            SettingsScreen(
                onLogout = {
                    viewModel.logout()
                    navController.navigate("login") {
                        popUpTo(0) { inclusive = true }
                    }
                },
                onBack = { navController.popBackStack() }
            )
        }
    }
}
