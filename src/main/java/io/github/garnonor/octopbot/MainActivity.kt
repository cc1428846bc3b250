package io.github.garnonor.octopbot

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.ui.OctopBotApp
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The single activity. It hands the UI a viewmodel and a deep-link channel.
 */
class MainActivity : AppCompatActivity() {
    private val model: AppViewModel by viewModels()

    /** SSOT for "open this bot" — seeded from the launching intent, refreshed by [onNewIntent]. */
    private val openBot = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Drop the splash screen view as soon as its exit animation would start.
        installSplashScreen().setOnExitAnimationListener { it.remove() }
        enableEdgeToEdge()
        // The splash screen is installed before super.onCreate, as the splash library requires.
        super.onCreate(savedInstanceState)
        // Stays null when the app is launched without a bot extra.
        openBot.value = intent.getStringExtra(EXTRA_BOT)
        setContent { OctopBotApp(model = model, openBot = openBot) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without the extra keeps the current value. Because StateFlow skips equal
        // values, reopening the same bot id emits nothing new.
        intent.getStringExtra(EXTRA_BOT)?.let { openBot.value = it }
    }

    companion object {
        /** Intent extra carrying a bot id to open. */
        const val EXTRA_BOT = "io.github.garnonor.octopbot.BOT"
    }
}
