/*
 * Holds onboarding colors, each fixed at construction by the dark flag, so a theme change needs a
 * new Brand.
 */
package io.github.garnonor.octopbot.ui.onboarding

import androidx.compose.ui.graphics.Color

internal class Brand(dark: Boolean) {
    val brand = if (dark) Color(0xFFF07C90) else Color(0xFFE85D75)

    val text = if (dark) Color(0xFFF59AAA) else Color(0xFFC7314D)

    val buttonTop = if (dark) Color(0xFFE9566F) else Color(0xFFEA5A73)

    val buttonBottom = if (dark) Color(0xFFC93652) else Color(0xFFCF3753)

    /**
     * Both themes give three colors, in the order listed.
     */
    val stage =
        if (dark) {
            listOf(Color(0xFF6A2337), Color(0xFF4A1A2C), Color(0xFF24111D))
        } else {
            listOf(Color(0xFFFF8E9F), Color(0xFFE85D75), Color(0xFFB3305A))
        }

    /**
     * The leading ARGB byte is alpha, so glow and shade are translucent; the rest are opaque.
     */
    val glow = if (dark) Color(0x47FF9678) else Color(0x8CFFD6AA)

    val shade = if (dark) Color(0x995A1E6E) else Color(0x8C782878)
}
