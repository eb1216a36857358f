/*
 * MainActivity hosts a Compose tree driven by one AppViewModel, and navigation is just state:
 * whatever vm.screen holds is what gets drawn. onCreate wraps the tree in the app theme with an
 * extra text scale, and it finishes the activity when the view model sets exitRequested. App
 * stacks overlays over the current screen: a clock, the kids stop overlay, a PIN pad, a timed
 * flash message and a timed watchlist alert. Screens applies the 50 Hz display choice, reports
 * each shown screen to the view model, and animates between screens built by ScreenFor. The
 * transitions are chosen from the instantScreens and pageScreens sets.
 */
package com.fenvavio.tv

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.Text
import com.fenvavio.tv.player.FrameRateMatcher
import com.fenvavio.tv.ui.CatchupScreen
import com.fenvavio.tv.ui.CategoriesScreen
import com.fenvavio.tv.ui.DownloadsScreen
import com.fenvavio.tv.ui.GuideScreen
import com.fenvavio.tv.ui.HomeScreen
import com.fenvavio.tv.ui.KidsHome
import com.fenvavio.tv.ui.KidsSetupScreen
import com.fenvavio.tv.ui.KidsStopOverlay
import com.fenvavio.tv.ui.LiveTvScreen
import com.fenvavio.tv.ui.LoadingScreen
import com.fenvavio.tv.ui.LoginScreen
import com.fenvavio.tv.ui.MatchdayTheme
import com.fenvavio.tv.ui.MovieDetailsScreen
import com.fenvavio.tv.ui.MoviesScreen
import com.fenvavio.tv.ui.Palette
import com.fenvavio.tv.ui.PinPad
import com.fenvavio.tv.ui.PlayerScreen
import com.fenvavio.tv.ui.ReceiveSetupScreen
import com.fenvavio.tv.ui.RecordingPlayerScreen
import com.fenvavio.tv.ui.RecordingsScreen
import com.fenvavio.tv.ui.ScreenClock
import com.fenvavio.tv.ui.SearchScreen
import com.fenvavio.tv.ui.SendSetupScreen
import com.fenvavio.tv.ui.SeriesDetailsScreen
import com.fenvavio.tv.ui.SeriesScreen
import com.fenvavio.tv.ui.SettingsScreen
import com.fenvavio.tv.ui.VodPlayerScreen
import com.fenvavio.tv.ui.WatchMark
import com.fenvavio.tv.ui.WatchlistScreen
import com.fenvavio.tv.ui.formatTime
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    /**
     * viewModels() here and viewModel() inside setContent both use the activity as store owner
     * with the default key, so they resolve to the same instance and onStop stops the pipeline the
     * UI is using.
     */
    private val appVm: AppViewModel by viewModels()

    override fun onStop() {
        super.onStop()
        // Stop the live pipeline once the activity is fully stopped.
        appVm.live.stop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val appModel: AppViewModel = viewModel()
            // When the view model asks to exit, clear the request and finish the activity.
            LaunchedEffect(appModel.exitRequested) {
                // Clearing the flag before finish() restarts this effect with false, and that run
                // does nothing, so finish() runs once per request.
                if (appModel.exitRequested) {
                    appModel.exitRequested = false
                    finish()
                }
            }
            // Scale the system font scale by the in-app textScale via LocalDensity; the density
            // itself is left unchanged.
            key(appModel.highContrast, appModel.accent, appModel.guideRows) {
                // For example, a system fontScale of 1.0 and a textScale of 1.2 give 1.2, so every
                // sp size grows by 20% while dp sizes stay the same.
                val base = LocalDensity.current
                CompositionLocalProvider(
                    LocalDensity provides Density(base.density, base.fontScale * appModel.textScale)
                ) {
                    MatchdayTheme {
                        App(appModel)
                    }
                }
            }
        }
    }
}

// Screens that switch in without any transition.
private val instantScreens = setOf(
    Screen.Player, Screen.VodPlayer, Screen.Loading, Screen.RecordingPlayer, Screen.Catchup
)

// Screens that slide in like a page opened on top of the previous one.
private val pageScreens = setOf(
    Screen.MovieDetails, Screen.SeriesDetails, Screen.Watchlist, Screen.Categories, Screen.EditSubscription
)

/**
 * Draws the current screen, then the overlays in order; later Box children sit on top, so the
 * alert row is the topmost layer.
 */
@Composable
fun App(vm: AppViewModel) {
    val alert = vm.watchlist.alert
    // On these setup screens the alert is held back but not dismissed, so it can still appear
    // afterwards until its 30 second timer ends.
    val onSetup = vm.screen == Screen.Login || vm.screen == Screen.Loading || vm.screen == Screen.EditSubscription
    // No alert when the player is already showing one of the alerted match's sources.
    val alreadyWatching = vm.screen == Screen.Player && alert != null &&
        vm.sourcesFor(alert.channel).any { it.streamId == vm.currentChannel?.streamId }
    val showAlert = alert != null && !onSetup && !alreadyWatching

    // The effect is keyed on the alert, so a new alert restarts the 30 second timer and clearing
    // it cancels the pending dismissal.
    LaunchedEffect(alert) {
        if (alert != null) {
            delay(30_000)
            vm.watchlist.dismissAlert()
        }
    }

    // Preview handlers see keys before any focused child, so while the alert shows, Menu is
    // consumed here and never reaches the screen; all other keys return false and pass through.
    Box(
        Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { e ->
                // The Menu key jumps straight to the alerted match.
                if (showAlert && alert != null && e.type == KeyEventType.KeyDown &&
                    e.key.nativeKeyCode == KeyEvent.KEYCODE_MENU
                ) {
                    // The alert is dismissed before jumping, so it is gone before the player
                    // screen reads it.
                    vm.watchlist.dismissAlert()
                    vm.jumpToChannel(alert.channel)
                    true
                } else {
                    false
                }
            }
    ) {
        Screens(vm)

        val inPlayer = vm.screen == Screen.Player || vm.screen == Screen.VodPlayer ||
            vm.screen == Screen.Catchup || vm.screen == Screen.RecordingPlayer
        // Only "always" and "menus" show the clock; any other clockMode value hides it everywhere.
        if (vm.clockMode == "always" || (vm.clockMode == "menus" && !inPlayer)) {
            ScreenClock(Modifier.align(Alignment.TopEnd).padding(top = 14.dp, end = 22.dp))
        }

        vm.kidsStop?.let { KidsStopOverlay(vm, it) }

        // Cancel clears the request here; onDone is passed through unchanged, so this code does
        // not clear the request on success.
        vm.pinRequest?.let { req ->
            PinPad(title = req.title, onCancel = { vm.pinRequest = null }, onDone = req.onDone)
        }

        val flash = vm.flash
        // Keyed on the text, so a different message restarts the 5 second timer, while setting the
        // same string again while it shows does not extend it.
        LaunchedEffect(flash) {
            if (flash != null) {
                delay(5_000)
                vm.flash = null
            }
        }
        if (flash != null) {
            Text(
                flash,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 28.dp)
                    .background(Color(0xF207090C), RoundedCornerShape(12.dp))
                    .border(1.dp, Palette.accent, RoundedCornerShape(12.dp))
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                color = Palette.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        if (showAlert && alert != null) {
            Row(
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 20.dp)
                    .background(Color(0xF207090C), RoundedCornerShape(14.dp))
                    .border(2.dp, Palette.accent, RoundedCornerShape(14.dp))
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                WatchMark(alert.item, 34.dp)
                Column {
                    // The header carries the formatted start time of the alerted entry, and the
                    // third line names the channel and the Menu shortcut handled above.
                    Text(
                        "STARTING  \u00b7  " + formatTime(alert.entry.start),
                        color = Palette.accent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                    Text(
                        alert.entry.title,
                        color = Palette.text,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        vm.channelLabel(alert.channel) + "  \u00b7  press \u2630 Menu to watch, or find it on Home",
                        color = Palette.textSoft,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/**
 * Owns the per-screen side effects and the animated swap between screens; it reads vm.screen but
 * does not change it.
 */
@Composable
private fun Screens(vm: AppViewModel) {
    val activity = LocalContext.current as Activity

    // Runs only when stay50Hz changes; turning it off resets the display rate only outside the
    // live and VOD players, so a rate a player has already matched is kept until a later change.
    LaunchedEffect(vm.stay50Hz) {
        if (vm.stay50Hz) {
            FrameRateMatcher.match(activity, 50f)
        } else if (vm.screen != Screen.Player && vm.screen != Screen.VodPlayer) {
            FrameRateMatcher.reset(activity)
        }
    }

    // Reruns when the screen changes and also when previewEnabled is toggled while the same screen
    // stays shown.
    LaunchedEffect(vm.screen, vm.previewEnabled) {
        vm.onScreenShown(vm.screen)
    }

    // Read during composition and captured by the spec, so toggling animations affects the next
    // transition.
    val animations = vm.animations
    // The content lambda uses its own screen argument rather than vm.screen, so the outgoing
    // screen keeps drawing itself while it fades out.
    AnimatedContent(
        targetState = vm.screen,
        transitionSpec = { screenTransition(initialState, targetState, animations) },
        label = "screens"
    ) { screen ->
        ScreenFor(vm, screen)
    }
}

/**
 * Rules in order: no animation when animations are off or either end is an instant screen;
 * otherwise opening a page slides in from the right, and leaving one slides in from the left. For
 * example, Movies to MovieDetails on a 1920 px wide layout starts 1920/14 = 137 px to the right
 * and slides in over 220 ms. MovieDetails to Watchlist matches the first branch, because the
 * target is checked before the source.
 */
private fun screenTransition(from: Screen, to: Screen, animate: Boolean): ContentTransform {
    if (!animate || from in instantScreens || to in instantScreens) {
        return EnterTransition.None togetherWith ExitTransition.None
    }
    return when {
        // The lambda gets the full content width, and a positive offset starts the new screen to
        // the right.
        to in pageScreens ->
            (slideInHorizontally(tween(220)) { it / 14 } + fadeIn(tween(220))) togetherWith fadeOut(tween(120))
        from in pageScreens ->
            (slideInHorizontally(tween(200)) { -it / 14 } + fadeIn(tween(200))) togetherWith fadeOut(tween(120))
        else ->
            fadeIn(tween(200, delayMillis = 40)) togetherWith fadeOut(tween(140))
    }
}

/**
 * Maps each screen to its composable, passing the shared view model so each screen reads and
 * changes state there.
 */
@Composable
private fun ScreenFor(vm: AppViewModel, screen: Screen) {
    when (screen) {
        // The first-run login has no cancel, because there is nowhere to return to, and it is the
        // only form that offers receiving a setup from another device.
        Screen.Login -> LoginScreen(
            vm.editingSubscription,
            vm.error,
            "Add your subscription",
            onCancel = null,
            onSubmit = { name, creds -> vm.saveSubscription(name, creds) },
            onReceive = { vm.openReceive() }
        )
        Screen.EditSubscription -> LoginScreen(
            vm.editingSubscription,
            vm.error,
            if (vm.editingSubscription == null) "Add a subscription" else "Edit subscription",
            onCancel = if (vm.subscriptions.isEmpty()) null else ({ vm.cancelEdit() }),
            onSubmit = { name, creds -> vm.saveSubscription(name, creds) }
        )
        Screen.Settings -> SettingsScreen(vm)
        Screen.Search -> SearchScreen(vm)
        Screen.Categories -> CategoriesScreen(vm)
        Screen.Recordings -> RecordingsScreen(vm)
        Screen.RecordingPlayer -> RecordingPlayerScreen(vm)
        Screen.Downloads -> DownloadsScreen(vm)
        Screen.Catchup -> CatchupScreen(vm)
        Screen.ReceiveSetup -> ReceiveSetupScreen(vm)
        Screen.SendSetup -> SendSetupScreen(vm)
        Screen.KidsSetup -> KidsSetupScreen(vm)
        Screen.Loading -> LoadingScreen(vm.loadingMessage)
        // Home shows the simplified kids layout only when kids mode and kidsSimpleHome are both
        // on.
        Screen.Home -> if (vm.kidsMode && vm.kidsSimpleHome) KidsHome(vm) else HomeScreen(vm)
        Screen.Watchlist -> WatchlistScreen(vm)
        Screen.Live -> LiveTvScreen(vm)
        Screen.Guide -> GuideScreen(vm)
        Screen.Movies -> MoviesScreen(vm)
        Screen.Series -> SeriesScreen(vm)
        Screen.MovieDetails -> MovieDetailsScreen(vm)
        Screen.SeriesDetails -> SeriesDetailsScreen(vm)
        Screen.VodPlayer -> VodPlayerScreen(vm)
        Screen.Player -> PlayerScreen(vm)
    }
}
