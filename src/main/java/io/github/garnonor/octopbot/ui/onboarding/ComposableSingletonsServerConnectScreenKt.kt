package io.github.garnonor.octopbot.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.ui.common.TopBarTitle

@Suppress("ktlint:standard:function-naming")
internal object `ComposableSingletons$ServerConnectScreenKt` {
    /**
     * The title text comes from the server_title resource, so it follows the device locale.
     */
    internal val `lambda$-615244064` =
        @Composable {
            TopBarTitle(stringResource(R.string.server_title))
        }

    /**
     * The no-op callbacks are held in remember, so recomposition passes the same lambda instances.
     */
    internal val `lambda$-1449706729` =
        @Composable {
            ServerConnectScreen(
                onBack = remember { { } },
                onConnect = remember { { _ -> } },
            )
        }
}
