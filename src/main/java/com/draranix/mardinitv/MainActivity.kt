/*
 * Hosts the app's Compose UI. It draws TvModel state inside a dark Material theme and ties model
 * updates to the activity's visible lifetime. A TV flag taken from the configuration's UI mode
 * decides whether system bars are shown, and is passed down through LocalTvDevice. startUpdates
 * and stopUpdates run in onStart and onStop, so they pair up for every visible period.
 */
package com.draranix.mardinitv

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

class MainActivity : ComponentActivity() {
    /**
     * viewModels() keeps the same TvModel across configuration changes such as rotation, so its
     * state survives activity recreation.
     */
    private val model: TvModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent bars let content draw behind them, and the dark style keeps their icons
        // readable on dark backgrounds.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )

        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = mint,
                    onPrimary = ink,
                    background = ink,
                    surface = panel,
                ),
            ) {
                val state by model.state.collectAsStateWithLifecycle()
                // uiMode also carries night-mode bits, so only its type bits are compared; a TV in
                // night mode still matches UI_MODE_TYPE_TELEVISION.
                val isTv = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

                // On TV devices the system bars are hidden for a full-screen layout
                DisposableEffect(isTv) {
                    val controller = WindowCompat.getInsetsController(window, window.decorView)
                    if (isTv) {
                        controller.hide(WindowInsetsCompat.Type.systemBars())
                    } else {
                        controller.show(WindowInsetsCompat.Type.systemBars())
                    }
                    // Nothing is undone on dispose; when isTv changes, the effect restarts and
                    // applies the new bar visibility.
                    onDispose { }
                }

                // Descendants can read LocalTvDevice instead of checking the configuration again.
                CompositionLocalProvider(LocalTvDevice provides isTv) {
                    TvApp(state = state, model = model)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        model.startUpdates()
    }

    override fun onStop() {
        // Mirrors onStart, so updates run only while the activity is started.
        model.stopUpdates()
        super.onStop()
    }
}
