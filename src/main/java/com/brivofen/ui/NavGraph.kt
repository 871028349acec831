/*
 * Builds the app's single navigation graph and wraps it in a modal side drawer, choosing Login or
 * Home as the start screen from a one-time login check. The current back-stack entry drives two
 * things: whether the drawer is available, because only routes listed in drawerGroups enable it,
 * and which drawer item is highlighted. Drawer clicks and the screens' callbacks both act on one
 * shared NavController. An open-drawer callback reaches the screens through LocalOpenDrawer, and
 * it is null on routes without the drawer. The drawerRoutes set is derived from drawerGroups, so
 * drawerGroups alone controls where the drawer appears.
 */
package com.brivofen.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.brivofen.data.repository.AuthRepository
import com.brivofen.ui.auth.ForgotPasswordScreen
import com.brivofen.ui.auth.LoginScreen
import com.brivofen.ui.auth.RegisterScreen
import com.brivofen.ui.home.HomeScreen
import com.brivofen.ui.membership.MembershipScreen
import com.brivofen.ui.nodes.NodeListScreen
import com.brivofen.ui.profile.ProfileScreen
import com.brivofen.ui.support.SupportScreen
import com.brivofen.ui.theme.GlowText
import com.brivofen.ui.theme.LocalOpenDrawer
import com.brivofen.ui.theme.Tech
import com.brivofen.ui.theme.TechBackground
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@Composable
fun AppNavGraph(authRepo: AuthRepository) {
    val navController = rememberNavController()
    // Login state is read once, synchronously, to pick the start destination.
    val isLoggedIn = remember { runBlocking { authRepo.isLoggedIn() } }
    // The start destination is fixed for the life of this composition because isLoggedIn is
    // remembered. Later login or logout does not change it; those flows navigate explicitly and
    // rewrite the back stack instead.
    val start = if (isLoggedIn) Screen.Home.route else Screen.Login.route

    // This is collected as state, so every navigation recomposes this function and refreshes
    // currentRoute, showDrawer and the item highlighting below.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // This is false while no entry exists yet (currentRoute is null) and on the Login, Register
    // and Forgot routes, none of which appear in drawerRoutes.
    val showDrawer = currentRoute in drawerRoutes
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // The drawer's open() and close() are suspend calls, so click handlers launch them in this
    // composition-bound scope rather than calling them directly.
    val scope = rememberCoroutineScope()

    TechBackground {
        ModalNavigationDrawer(
            drawerContent = {
                ModalDrawerSheet(
                    drawerContainerColor = Tech.surface,
                    drawerContentColor = Tech.text,
                ) {
                    // The sheet sits outside the NavHost, so it applies its own system-bar insets
                    // instead of relying on the NavHost's padding.
                    Column(
                        Modifier
                            .windowInsetsPadding(WindowInsets.systemBars)
                            .padding(horizontal = 12.dp)
                    ) {
                        Spacer(Modifier.height(24.dp))
                        Column(Modifier.padding(horizontal = 16.dp)) {
                            GlowText("VPN", fontSize = 32)
                            Text(
                                "// SECURE TUNNEL",
                                color = Tech.textDim,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                                letterSpacing = 2.sp,
                            )
                        }
                        Spacer(Modifier.height(24.dp))
                        // Each group contributes a header and then its items, in list order, so
                        // reordering drawerGroups reorders the drawer.
                        drawerGroups.forEach { group ->
                            Text(
                                group.title,
                                modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 6.dp),
                                color = Tech.cyan,
                                fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace,
                                letterSpacing = 2.sp,
                            )
                            // Matching against the destination hierarchy, not only the destination
                            // itself, means an item also lights up when the current destination is
                            // nested under a graph with that item's route.
                            group.items.forEach { item ->
                                val selected = backStackEntry?.destination?.hierarchy?.any {
                                    it.route == item.screen.route
                                } == true
                                // Tapping the item that is already selected only closes the drawer
                                // and leaves the back stack unchanged.
                                NavigationDrawerItem(
                                    label = { Text(item.label) },
                                    selected = selected,
                                    onClick = {
                                        scope.launch { drawerState.close() }
                                        if (!selected) {
                                            // Home is handled separately so the drawer never
                                            // pushes a second Home entry. For example, with a
                                            // stack of Home, Nodes and Membership, tapping Home
                                            // pops back to the existing Home and leaves a single
                                            // Home entry.
                                            if (item.screen.route == Screen.Home.route) {
                                                // Return to an existing Home entry rather than stacking a new one.
                                                val returned = navController.popBackStack(
                                                    Screen.Home.route,
                                                    inclusive = false,
                                                )
                                                // popBackStack returns false when no Home entry is
                                                // on the stack. In that case Home is pushed instead,
                                                // and launchSingleTop keeps it from being duplicated
                                                // if it is already on top.
                                                if (!returned) {
                                                    navController.navigate(Screen.Home.route) {
                                                        launchSingleTop = true
                                                    }
                                                }
                                            } else {
                                                // Other drawer targets first pop everything above
                                                // Home, then push the target. For example, a stack
                                                // of Home, Nodes and Membership becomes Home and
                                                // Profile when Profile is tapped, so the stack never
                                                // grows past two drawer entries. If Home is absent,
                                                // nothing is popped.
                                                navController.navigate(item.screen.route) {
                                                    popUpTo(Screen.Home.route)
                                                    launchSingleTop = true
                                                }
                                            }
                                        }
                                    },
                                    icon = { Icon(item.icon, contentDescription = item.label) },
                                    colors = NavigationDrawerItemDefaults.colors(
                                        selectedContainerColor = Tech.cyan.copy(alpha = 0.14f),
                                        unselectedContainerColor = Color.Transparent,
                                        selectedIconColor = Tech.cyan,
                                        unselectedIconColor = Tech.textDim,
                                        selectedTextColor = Tech.cyan,
                                        unselectedTextColor = Tech.text,
                                    ),
                                )
                            }
                        }
                    }
                }
            },
            drawerState = drawerState,
            gesturesEnabled = showDrawer,
        ) {
            // The callback exists only on drawer routes. This keeps it consistent with
            // gesturesEnabled, so a screen reading LocalOpenDrawer can tell from null that no
            // drawer is available.
            val openDrawer: (() -> Unit)? = if (showDrawer) {
                { scope.launch { drawerState.open() } }
            } else {
                null
            }
            // The provider wraps the whole NavHost, so every destination composable can read the
            // same callback without passing it down as a parameter.
            CompositionLocalProvider(LocalOpenDrawer provides openDrawer) {
                NavHost(
                    navController = navController,
                    startDestination = start,
                    modifier = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.systemBars),
                ) {
                    // Navigation throws if a route has no destination here, so any route added to
                    // drawerGroups also needs a composable entry in this block.
                    composable(Screen.Login.route) {
                        LoginScreen(
                            onLoginSuccess = {
                                navController.navigate(Screen.Home.route) {
                                    // Removing Login inclusively turns a stack of Login into a
                                    // stack holding only Home, so pressing back on Home does not
                                    // return to the login form.
                                    popUpTo(Screen.Login.route) { inclusive = true }
                                }
                            },
                            onNavigateToRegister = { navController.navigate(Screen.Register.route) },
                            onForgotPassword = { navController.navigate(Screen.Forgot.route) },
                        )
                    }
                    composable(Screen.Forgot.route) {
                        // Popping returns to whichever screen opened this one, normally Login via
                        // onForgotPassword.
                        ForgotPasswordScreen(onDone = { navController.popBackStack() })
                    }
                    composable(Screen.Register.route) {
                        RegisterScreen(
                            onRegisterSuccess = {
                                navController.navigate(Screen.Home.route) {
                                    popUpTo(0) { inclusive = true }
                                }
                            },
                            onNavigateToLogin = { navController.popBackStack() },
                        )
                    }
                    composable(Screen.Home.route) {
                        HomeScreen(
                            onSelectNode = { navController.navigate(Screen.Nodes.route) },
                            onNavigateToMembership = { navController.navigate(Screen.Membership.route) },
                            onLoggedOut = {
                                navController.navigate(Screen.Login.route) {
                                    popUpTo(0) { inclusive = true }
                                }
                            },
                        )
                    }
                    composable(Screen.Nodes.route) {
                        NodeListScreen(
                            onSelect = { navController.popBackStack() },
                            onNavigateToMembership = { navController.navigate(Screen.Membership.route) },
                        )
                    }
                    // Membership and Support receive no navigation callbacks, so they can only be
                    // left through the drawer or the system back action.
                    composable(Screen.Membership.route) {
                        MembershipScreen()
                    }
                    composable(Screen.Support.route) {
                        SupportScreen()
                    }
                    composable(Screen.Profile.route) {
                        ProfileScreen(
                            onLogout = {
                                navController.navigate(Screen.Login.route) {
                                    popUpTo(0) { inclusive = true }
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Three groups holding five items in total. Each item's screen route also feeds drawerRoutes, so
 * adding an item here both shows it in the drawer and enables the drawer gesture and the open
 * callback on that route.
 */
private val drawerGroups = listOf(
    DrawerGroup(
        title = "连接",
        items = listOf(
            DrawerItem(Screen.Home, "首页", Icons.Default.Home),
            DrawerItem(Screen.Nodes, "选择线路", Icons.Default.Place),
        ),
    ),
    DrawerGroup(
        title = "账户",
        items = listOf(
            DrawerItem(Screen.Membership, "会员套餐", Icons.Default.Star),
            DrawerItem(Screen.Profile, "个人中心", Icons.Default.Person),
        ),
    ),
    DrawerGroup(
        title = "帮助",
        items = listOf(
            DrawerItem(Screen.Support, "在线客服", Icons.Default.Email),
        ),
    ),
)

/**
 * Top-level properties in a file initialise in textual order, so this declaration must stay below
 * drawerGroups, which it reads. With the groups above, the set contains the Home, Nodes,
 * Membership, Profile and Support routes.
 */
private val drawerRoutes = drawerGroups
    .flatMap { group -> group.items.map { it.screen.route } }
    .toSet()
