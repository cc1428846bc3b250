package io.github.garnonor.octopbot.app

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * The one place that knows the app's language *choice*. [AppCompatDelegate.getApplicationLocales] is the
 * source of truth.
 *
 * [SYSTEM] (the empty list) means "follow the device locale".
 */
object AppLocale {
    const val ENGLISH = "en"
    const val CHINESE = "zh-CN"
    const val SYSTEM = ""

    /** BCP-47 tag of the current choice, or [SYSTEM] when the app follows the device. */
    fun tag(): String = AppCompatDelegate.getApplicationLocales().toLanguageTags()

    /** Applies a choice. [SYSTEM] resets to the device locale. */
    fun set(tag: String) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }

    /** The locale currently in effect — the app's choice, else the device's. */
    fun current(): Locale = AppCompatDelegate.getApplicationLocales().get(0) ?: Locale.getDefault()

    /**
     * A [Resources] resolving against the app's chosen locales, or the context's own resources when the
     * app follows the device.
     */
    fun resources(context: Context): Resources {
        val locales = AppCompatDelegate.getApplicationLocales()
        // With no app choice, the context's own resources already follow the device locale.
        if (locales.isEmpty) return context.resources
        // Copy the configuration so the context's shared configuration is never mutated.
        val config = Configuration(context.resources.configuration)
        // Round-trips through tags to turn the compat list into a platform LocaleList, keeping
        // preference order.
        config.setLocales(LocaleList.forLanguageTags(locales.toLanguageTags()))
        // A new configuration context is built on every call. Nothing is cached.
        return context.createConfigurationContext(config).resources
    }
}
