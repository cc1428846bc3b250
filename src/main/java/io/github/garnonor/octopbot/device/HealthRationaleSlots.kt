package io.github.garnonor.octopbot.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.garnonor.octopbot.R

internal object HealthRationaleSlots {
    /** Label of the close button on the health rationale screen. */
    val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_close))
    }
}
