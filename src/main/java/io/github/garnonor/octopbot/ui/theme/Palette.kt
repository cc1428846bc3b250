package io.github.garnonor.octopbot.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The app-specific color tokens, provided to the UI through LocalPalette.
 */
data class Palette(
    val background: Color,
    val surface: Color,
    val raised: Color,
    val hairline: Color,
    val text: Color,
    val secondary: Color,
    val accent: Color,
    val onAccent: Color,
)
