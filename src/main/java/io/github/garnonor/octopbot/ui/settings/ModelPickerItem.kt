/*
 * Draws one row of the model picker from items at index, where a null entry is the automatic
 * choice and the rest are models. The rows stack into one rounded card: the auto row rounds its
 * top corners, the row equal to the last option rounds its bottom ones, and every model row draws
 * a divider above itself. Tapping calls onPick with the row's id, null for auto, and the row whose
 * id matches selected shows a check.
 */
package io.github.garnonor.octopbot.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.model.ModelOption
import io.github.garnonor.octopbot.ui.theme.Palette

@Composable
internal fun LazyItemScope.ModelPickerItem(
    items: List<ModelOption?>,
    options: List<ModelOption>,
    palette: Palette,
    onPick: (String?) -> Unit,
    selected: String?,
    index: Int,
) {
    val option = items[index]
    val isAutoRow = option == null
    // Compared by equality with the final option, so options must be non-empty because last()
    // throws otherwise; with items [null, a, b] and options [a, b], index 0 is the auto row and
    // index 2 the last.
    val isLastRow = option == options.last()
    val shape = RoundedCornerShape(
        topStart = if (isAutoRow) 18.dp else 0.dp,
        topEnd = if (isAutoRow) 18.dp else 0.dp,
        bottomEnd = if (isLastRow) 18.dp else 0.dp,
        bottomStart = if (isLastRow) 18.dp else 0.dp,
    )
    val rowContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .clip(shape)
                .background(palette.surface),
        ) {
            // Each model row gets an inset divider at its top, splitting it from the row above;
            // the auto row comes first and has none.
            if (!isAutoRow) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 16.dp),
                    color = palette.hairline.copy(alpha = .6f),
                )
            }
            // Keyed on onPick and option, so the click lambda is kept across recompositions and
            // rebuilt only when either changes.
            val onClick: () -> Unit = remember(onPick, option) { { onPick(option?.id) } }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(horizontal = 16.dp, vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = option?.name ?: stringResource(R.string.settings_model_auto),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The auto row's id is null, so it gets the check when selected is null.
                if (option?.id == selected) {
                    Icon(
                        imageVector = Icons.Rounded.Check,
                        contentDescription = null,
                        tint = palette.text,
                    )
                } else {
                    // Reserve the same width so names align with and without a check mark.
                    Spacer(Modifier.size(24.dp))
                }
            }
        }
    }
    rowContent()
}
