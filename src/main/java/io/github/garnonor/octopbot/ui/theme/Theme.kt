/*
 * Builds the app theme by taking a dark or light base palette and swapping in a caller-chosen
 * accent, along with a label color picked from that accent's luminance. The resulting palette goes
 * out through LocalPalette and is also mapped onto a Material 3 color scheme, so Material
 * components and custom code read the same colors. Typography changes only a few Material
 * defaults. The content lambda runs inside both providers, with LocalContentColor set to the
 * palette's text color.
 */
package io.github.garnonor.octopbot.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Pure black background, with surface, raised and hairline getting lighter in turn; this is also
 * what LocalPalette yields when no OctopTheme is above the reader.
 */
private val DarkBase = Palette(
    background = Color(0xFF000000),
    surface = Color(0xFF141416),
    raised = Color(0xFF1E1E22),
    hairline = Color(0xFF2A2A30),
    text = Color(0xFFF4F4F5),
    secondary = Color(0xFF9A9AA3),
    accent = Color(0xFFEC2F6B),
    onAccent = Color.White,
)

/**
 * Mirrors DarkBase, with surface, raised and hairline getting darker from white; accent and
 * onAccent here are always replaced by OctopTheme.
 */
private val LightBase = Palette(
    background = Color(0xFFFFFFFF),
    surface = Color(0xFFF4F4F5),
    raised = Color(0xFFECECEF),
    hairline = Color(0xFFE4E4E7),
    text = Color(0xFF111113),
    secondary = Color(0xFF6B6B73),
    accent = Color(0xFFEC2F6B),
    onAccent = Color.White,
)

/**
 * Changing the provided value recomposes the whole subtree under the provider instead of tracking
 * individual readers.
 */
val LocalPalette = staticCompositionLocalOf { DarkBase }

/**
 * Default accent color (#EC2F6B).
 */
val DefaultAccent = Color(0xFFEC2F6B)

/**
 * Only three styles are copied and adjusted; every other Typography parameter keeps its Material
 * default.
 */
private val AppTypography = Typography().let { m3 ->
    Typography(
        // Bold 32sp headlines; semibold titles.
        headlineLarge = m3.headlineLarge.copy(fontWeight = FontWeight.Bold, fontSize = 32.sp),
        titleLarge = m3.titleLarge.copy(fontWeight = FontWeight.SemiBold),
        // Body text 16sp with 24sp line height.
        bodyLarge = m3.bodyLarge.copy(fontSize = 16.sp, lineHeight = 24.sp),
    )
}

/**
 * App theme: provides the palette through LocalPalette and a matching
 * Material color scheme. By default follows the system dark setting.
 */
@Composable
fun OctopTheme(
    accent: Color = DefaultAccent,
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val base = if (dark) DarkBase else LightBase
    // High-luminance accents get a near-black label, others white.
    val onAccent = if (accent.luminance() > 0.55f) Color(0xFF111113) else Color.White
    // Only the accent pair is replaced and the base keeps every other color; with the default
    // accent the luminance is well under 0.55, so the label stays white, while a pale yellow
    // accent would get the near-black label.
    val palette = base.copy(accent = accent, onAccent = onAccent)
    // Both branches pass the same mapping; note surface takes palette.background, while
    // palette.surface feeds surfaceVariant and the lower containers.
    val scheme = if (dark) {
        darkColorScheme(
            primary = accent, onPrimary = onAccent,
            secondaryContainer = palette.raised, onSecondaryContainer = palette.text,
            background = palette.background, onBackground = palette.text,
            surface = palette.background, onSurface = palette.text,
            surfaceVariant = palette.surface, onSurfaceVariant = palette.secondary,
            outline = palette.hairline, outlineVariant = palette.hairline,
            surfaceContainer = palette.surface, surfaceContainerHigh = palette.raised,
            surfaceContainerHighest = palette.raised, surfaceContainerLow = palette.surface,
            surfaceContainerLowest = palette.background,
        )
    } else {
        lightColorScheme(
            primary = accent, onPrimary = onAccent,
            secondaryContainer = palette.raised, onSecondaryContainer = palette.text,
            background = palette.background, onBackground = palette.text,
            surface = palette.background, onSurface = palette.text,
            surfaceVariant = palette.surface, onSurfaceVariant = palette.secondary,
            outline = palette.hairline, outlineVariant = palette.hairline,
            surfaceContainer = palette.surface, surfaceContainerHigh = palette.raised,
            surfaceContainerHighest = palette.raised, surfaceContainerLow = palette.surface,
            surfaceContainerLowest = palette.background,
        )
    }
    // LocalContentColor is provided innermost, so content reads palette.text unless a component
    // below overrides it.
    CompositionLocalProvider(LocalPalette provides palette) {
        MaterialTheme(colorScheme = scheme, typography = AppTypography) {
            // Default content color is palette.text.
            CompositionLocalProvider(LocalContentColor provides palette.text) {
                content()
            }
        }
    }
}
