/*
 * The activity builds the app's whole interface in one composition: a splash screen, edge-to-edge
 * drawing, a theme driven by ThemeManager's dark-mode flow, and a drawer, top bar and NavHost that
 * map string routes to screens. Three view models are created once and handed to every screen that
 * needs them, so all destinations share the same score, auth and social state. The signed-in user
 * decides the start route, and any change of user syncs or resets the score. Lifecycle hooks pass
 * resume, pause and stop to the score view model. Drawer clicks all go through navigateFromDrawer,
 * and the login route hides both the drawer and the top bar.
 */
package com.example.itmda

import android.content.Context
import android.os.Bundle
import android.os.PowerManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Leaderboard
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.itmda.ui.AuthScreen
import com.example.itmda.ui.AuthViewModel
import com.example.itmda.ui.FriendsScreen
import com.example.itmda.ui.GoalsScreen
import com.example.itmda.ui.HomeContentOnly
import com.example.itmda.ui.LeaderboardScreen
import com.example.itmda.ui.ProfileScreen
import com.example.itmda.ui.ScoreViewModel
import com.example.itmda.ui.SocialViewModel
import com.example.itmda.ui.theme.ITMDATheme
import com.example.itmda.ui.theme.ThemeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Single activity hosting every screen; navigation happens between composable destinations rather
 * than between activities.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen is called before super.onCreate, so the splash is set up before the
        // activity's own startup and content run.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Content draws behind the system bars, so each screen's insets come from the Scaffold
        // padding applied to the NavHost below.
        enableEdgeToEdge()
        setContent {
            val context = LocalContext.current
            // remember keeps one ThemeManager across recompositions instead of building a new one
            // each time the content recomposes.
            val themeManager = remember { ThemeManager(context) }
            // The first frames use light mode (initial = false) until the flow emits its stored
            // value, and then the theme recomposes.
            val isDarkMode by themeManager.isDarkModeFlow().collectAsState(initial = false)

            ITMDATheme(isDarkMode) {
                // viewModel() here is scoped to the activity, not to a nav destination, so these
                // instances outlive configuration changes and are the same objects passed into
                // every composable route.
                val scoreViewModel: ScoreViewModel = viewModel()
                val authViewModel: AuthViewModel = viewModel()
                val socialViewModel: SocialViewModel = viewModel()
                // Looked up again on each recomposition; it is only read when the pause hook
                // fires.
                val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

                // Load or reset the score whenever the signed-in user changes
                val currentUser = authViewModel.currentUser
                // Keyed on the user value, so it runs on first composition and again whenever the
                // user changes. Sync runs before startScoring so scoring resumes from the server's
                // score, and signing out zeroes the local score through resetScore. The login
                // route's onSuccess makes the same two calls.
                LaunchedEffect(currentUser) {
                    if (currentUser != null) {
                        scoreViewModel.syncScoreFromServer(currentUser.score)
                        scoreViewModel.startScoring()
                    } else {
                        scoreViewModel.resetScore()
                    }
                }

                LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
                    scoreViewModel.onResume()
                    // The profile is refreshed only while someone is signed in; resume still
                    // reaches the score view model either way.
                    if (authViewModel.currentUser != null) {
                        authViewModel.refreshProfile()
                    }
                }

                LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
                    // isInteractive tells onPause whether the screen was still on when the app
                    // paused, for example switching apps (true) versus turning the screen off
                    // (false).
                    scoreViewModel.onPause(powerManager.isInteractive)
                }

                // Push scores to the backend when the app is stopped
                LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
                    scoreViewModel.syncWithBackend()
                }

                val navController: NavHostController = rememberNavController()
                // Signed-in users open on home, everyone else on login.
                val startRoute = if (authViewModel.currentUser != null) "home" else "login"
                
                val backStackEntry by navController.currentBackStackEntryAsState()
                // Before the back stack has an entry the destination is null, so the start route
                // stands in to keep the drawer and top-bar checks defined.
                val currentRoute = backStackEntry?.destination?.route ?: startRoute

                val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
                val scope = rememberCoroutineScope()
                
                // Runs once, on first composition, and snaps the drawer shut without animation.
                LaunchedEffect(Unit) {
                    drawerState.snapTo(DrawerValue.Closed)
                }

                // This one flag gates drawer gestures, drawer content, the top bar and the content
                // padding together.
                val isLogin = currentRoute == "login"

                ModalNavigationDrawer(
                    drawerState = drawerState,
                    gesturesEnabled = !isLogin,
                    drawerContent = {
                        if (!isLogin) {
                            ModalDrawerSheet {
                                Spacer(Modifier.height(16.dp))
                                // Each item is highlighted when currentRoute equals its own route
                                // string, so these strings must match the NavHost routes exactly
                                // or no item shows as selected.
                                NavigationDrawerItem(
                                    label = { Text("Home Dashboard") },
                                    selected = currentRoute == "home",
                                    onClick = {
                                        navigateFromDrawer(scope, drawerState, currentRoute, navController, "home")
                                    },
                                    icon = { Icon(Icons.Default.Home, contentDescription = null) }
                                )
                                NavigationDrawerItem(
                                    label = { Text("My Profile") },
                                    selected = currentRoute == "profile",
                                    onClick = {
                                        navigateFromDrawer(scope, drawerState, currentRoute, navController, "profile")
                                    },
                                    icon = { Icon(Icons.Default.Person, contentDescription = null) }
                                )
                                NavigationDrawerItem(
                                    label = { Text("Your Goals") },
                                    selected = currentRoute == "goals",
                                    onClick = {
                                        navigateFromDrawer(scope, drawerState, currentRoute, navController, "goals")
                                    },
                                    icon = { Icon(Icons.Default.CheckCircle, contentDescription = null) }
                                )
                                NavigationDrawerItem(
                                    label = { Text("Screen Time") },
                                    selected = currentRoute == "screen_time",
                                    onClick = {
                                        navigateFromDrawer(scope, drawerState, currentRoute, navController, "screen_time")
                                    },
                                    icon = { Icon(Icons.Default.AccessTime, contentDescription = null) }
                                )
                                NavigationDrawerItem(
                                    label = { Text("Friends") },
                                    selected = currentRoute == "friends",
                                    onClick = {
                                        navigateFromDrawer(scope, drawerState, currentRoute, navController, "friends")
                                    },
                                    icon = { Icon(Icons.Default.Group, contentDescription = null) }
                                )
                                NavigationDrawerItem(
                                    label = { Text("Leaderboard") },
                                    selected = currentRoute == "leaderboard",
                                    onClick = {
                                        navigateFromDrawer(scope, drawerState, currentRoute, navController, "leaderboard")
                                    },
                                    icon = { Icon(Icons.Default.Leaderboard, contentDescription = null) }
                                )
                            }
                        }
                    }
                ) {
                    Scaffold(
                        topBar = {
                            if (currentRoute != "login") {
                                // Routes not listed fall back to "Time Saver". The login route
                                // never shows a title because the whole bar is skipped there.
                                CenterAlignedTopAppBar(
                                    title = {
                                        val title = when(currentRoute) {
                                            "home" -> "AEON"
                                            "screen_time" -> "Screen Time Tracking"
                                            "goals" -> "Your Daily Goals"
                                            "profile" -> "My Profile"
                                            "friends" -> "Friends"
                                            "leaderboard" -> "Leaderboard"
                                            else -> "Time Saver"
                                        }
                                        Text(title)
                                    },
                                    navigationIcon = {
                                        IconButton(onClick = { scope.launch { drawerState.open() } }) {
                                            // drawerState.open() suspends while it animates, so
                                            // the click launches it in the composition's coroutine
                                            // scope.
                                            Icon(Icons.Default.Menu, contentDescription = "Menu")
                                        }
                                    }
                                )
                            }
                        }
                    ) { innerPadding ->
                        val navModifier = if (isLogin) Modifier.padding(PaddingValues(0.dp)) else Modifier.padding(innerPadding)

                        // The login route gets zero padding so it fills the whole edge-to-edge
                        // window; other routes are inset by the Scaffold's innerPadding to clear
                        // the top bar.
                        NavHost(
                            navController = navController,
                            startDestination = startRoute,
                            modifier = navModifier
                        ) {
                            // Home and goals read the same ScoreViewModel instance, so changes on
                            // one screen are visible on the other.
                            composable("home") { HomeContentOnly(scoreViewModel) }
                            composable("screen_time") { ScreenTimeTrackingScreen() }
                            composable("goals") { GoalsScreen(scoreViewModel) }
                            composable("login") {
                                // If a user is set after sign-in, the score is seeded from that
                                // user and scoring starts before leaving the login screen.
                                AuthScreen(onSuccess = {
                                    authViewModel.currentUser?.let { user ->
                                        scoreViewModel.syncScoreFromServer(user.score)
                                        scoreViewModel.startScoring()
                                    }
                                    navController.navigate("home") {
                                        // Removing login itself (inclusive) means Back from home
                                        // leaves the app instead of returning to the sign-in form.
                                        popUpTo("login") { inclusive = true }
                                    }
                                }, viewModel = authViewModel)
                            }
                            composable("profile") {
                                // The theme toggle only launches setDarkMode; isDarkMode itself
                                // changes only through the flow collected at the top.
                                ProfileScreen(
                                    onBack = { navController.popBackStack() },
                                    onLogout = {
                                        // Sync scores first, then log out
                                        scoreViewModel.syncOnLogout {
                                            // Logout and the jump to login happen inside the
                                            // callback given to syncOnLogout, so they run only
                                            // when that method calls it, which puts the score sync
                                            // first.
                                            authViewModel.logout()
                                            navController.navigate("login") {
                                                popUpTo(0) { inclusive = true }
                                            }
                                        }
                                    },
                                    viewModel = authViewModel,
                                    scoreViewModel = scoreViewModel,
                                    isDarkMode = isDarkMode,
                                    onThemeToggle = { dark ->
                                        scope.launch { themeManager.setDarkMode(dark) }
                                    }
                                )
                            }
                            // Friends and leaderboard share one SocialViewModel, so data loaded on
                            // one screen is already present on the other.
                            composable("friends") { FriendsScreen(viewModel = socialViewModel) }
                            composable("leaderboard") { LeaderboardScreen(viewModel = socialViewModel) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles all drawer navigation. currentRoute is the value captured when the item was clicked,
     * so a click on the current screen only closes the drawer.
     */
    private fun navigateFromDrawer(
        scope: CoroutineScope,
        drawerState: DrawerState,
        currentRoute: String,
        navController: NavHostController,
        targetRoute: String
    ) {
        scope.launch {
            // close() suspends until the drawer has finished closing, so navigation starts only
            // after that.
            drawerState.close()
            // Re-selecting the active screen is skipped, so no duplicate destination is pushed.
            if (currentRoute != targetRoute) {
                navController.navigate(targetRoute) {
                    // Pops everything above home and saves its state. For example home → profile →
                    // goals leaves the stack as home, goals with profile's state saved, so Back
                    // from any drawer screen returns to home.
                    popUpTo("home") { saveState = true }
                    // Avoids a second copy when the target is already on top.
                    launchSingleTop = true
                    // Brings back state saved by an earlier popUpTo, so returning to profile
                    // restores where it was left.
                    restoreState = true
                }
            }
        }
    }
}
