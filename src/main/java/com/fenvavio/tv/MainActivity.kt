package com.fenvavio.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvavio.tv.ui.MatchdayTheme

class MainActivity : ComponentActivity() {

    private val appVm: AppViewModel by viewModels()

    override fun onStop() {
        super.onStop()
        // Stop the live pipeline once the activity is fully stopped.
        appVm.live.stop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Both this and appVm use the activity as owner with the default key, so they return
            // the same view model instance.
            val appModel: AppViewModel = viewModel()
            // When the view model asks to exit, clear the request and finish the activity.
            LaunchedEffect(appModel.exitRequested) {
                if (appModel.exitRequested) {
                    // Reset before finishing so the effect, which restarts when the flag changes,
                    // does not finish again.
                    appModel.exitRequested = false
                    finish()
                }
            }
            // Scale the system font scale by the in-app textScale via LocalDensity; the density
            // itself is left unchanged.
            key(appModel.highContrast, appModel.accent, appModel.guideRows) {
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
