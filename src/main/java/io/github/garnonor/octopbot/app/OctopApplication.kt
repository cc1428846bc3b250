/*
 * Creates the app-wide services once per process in onCreate and exposes them as properties that
 * only this class assigns, so activities and services share single instances. It also points
 * outbound HTTP at the current app locale and applies the saved night mode before any activity
 * starts.
 */
package io.github.garnonor.octopbot.app

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import io.github.garnonor.octopbot.device.DeviceConnectors
import io.github.garnonor.octopbot.net.DeviceConversations
import io.github.garnonor.octopbot.net.Http
import io.github.garnonor.octopbot.net.PhoneModels
import io.github.garnonor.octopbot.notify.ReplyNotifier
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.store.LocalBots
import io.github.garnonor.octopbot.update.Updater
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

class OctopApplication : Application() {
    /**
     * Reading any of these before onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var store: AppStore
        private set
    lateinit var localBots: LocalBots
        private set
    lateinit var notifier: ReplyNotifier
        private set
    lateinit var device: DeviceConnectors
        private set
    lateinit var phoneModels: PhoneModels
        private set
    lateinit var deviceConversations: DeviceConversations
        private set
    lateinit var updater: Updater
        private set

    override fun onCreate() {
        super.onCreate()
        // The store comes first because LocalBots, DeviceConnectors and Updater are built with it.
        store = AppStore(this)
        localBots = LocalBots(this, store)
        notifier = ReplyNotifier(this)
        device = DeviceConnectors(this, store)
        phoneModels = PhoneModels(this)
        // Device conversations are kept in their own file.
        deviceConversations = DeviceConversations(File(filesDir, "device-conversations.json"))
        // Self-updater, watching for the app coming to the foreground.
        updater = Updater(this, store, MainScope())
            .also { it.watchForeground() }
        // Outbound HTTP resolves its locale from the app's current locale.
        Http.locale = AppLocale::current

        // Apply the saved appearance before the first activity draws.
        val saved = runBlocking { store.settings.first() }.appearance.nightMode
        // The settings read above uses runBlocking, so startup waits for the first emitted
        // settings. Setting the mode here, synchronously, means the first activity draws with it.
        AppCompatDelegate.setDefaultNightMode(saved)
    }
}
