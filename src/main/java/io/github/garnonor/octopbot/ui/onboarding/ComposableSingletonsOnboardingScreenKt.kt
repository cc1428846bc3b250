package io.github.garnonor.octopbot.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Suppress("ktlint:standard:function-naming")
internal object `ComposableSingletons$OnboardingScreenKt` {
    /**
     * Renders OnboardingScreen with a null first argument and no-op callbacks. remember keeps each
     * callback the same instance across recompositions.
     */
    internal val `lambda$508563231` =
        @Composable {
            OnboardingScreen(
                null,
                onConnect = remember { { _, _ -> } },
                onSelectTarget = remember { { _ -> } },
                onEdit = remember { { _, _ -> } },
                onBack = remember { { } },
                onDone = remember { { } },
            )
        }
}
