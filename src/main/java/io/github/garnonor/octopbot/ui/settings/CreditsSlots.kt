/*
 * Keeps the credits screen's fixed slot content as composable lambdas, built once with the object
 * and handed into larger layouts.
 */
package io.github.garnonor.octopbot.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.ui.common.TopBarTitle

internal object CreditsSlots {
    val creditsTitle: @Composable () -> Unit = {
        TopBarTitle(stringResource(R.string.credits_title))
    }
    /**
     * The RowScope receiver fits button content slots, which lay out their children in a row.
     */
    val retryButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chat_retry))
    }
}
