/*
 * Draws one row of a lazy list of library files and starts opening that file when it is tapped. A
 * shared openingState holds the path of the file being opened, or null when none is. Every row
 * reads it, so while it is non-null all rows stop taking clicks and only the row whose path
 * matches shows a spinner. A tap builds an OpenFileAction from the file, the shared state and the
 * app services, then calls it at once.
 */
package io.github.garnonor.octopbot.ui.editor

import android.content.Context
import android.content.res.Resources

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.net.BotActivity
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.ui.theme.Palette

import kotlinx.coroutines.CoroutineScope

// Content of each row (icon by kind + name + per-item opening indicator).
@Composable
internal fun LazyItemScope.BotActivityItemContent(
        items: List<BotActivity.LibraryFile>,
        index: Int,
        coroutineScope: CoroutineScope,
        context: Context,
        server: ServerBackend,
        model: AppViewModel,
        resources: Resources,
        openingState: MutableState<String?>,
        palette: Palette
) {
    // Indexing throws if index is outside items, so the caller must pass a valid position.
    val file = items[index]
    // Clipping before clickable keeps the touch ripple inside the rounded corners, and padding
    // after it makes the padded area part of the tap target.
    Row(
            Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(enabled = openingState.value == null) {
                        OpenFileAction(
                                file,
                                coroutineScope,
                                openingState,
                                context,
                                server,
                                model,
                                resources
                        )()
                    }
                    .padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
                BotActivity.kind(file).icon,
                null,
                Modifier.size(20.dp),
                tint = palette.secondary
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the name the width left after the icon and spacer, so the spinner stays
        // at the right edge; MiddleEllipsis keeps both ends of a long name visible.
        Text(
                file.name,
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.MiddleEllipsis,
                maxLines = 1
        )
        // Per-item opening indicator (one item opens at a time).
        if (openingState.value == file.path) {
            // Paths are compared, so two entries with the same path would both show a spinner.
            CircularProgressIndicator(
                    Modifier.size(18.dp),
                    strokeWidth = 2.dp
            )
        }
    }
}
