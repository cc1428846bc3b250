/*
 * Shows a bot's cloud computer card with a status line, a button that opens the computer's screen
 * in another app, a take-over toggle and, for a running computer, a pause button. The status is
 * loaded from server.computerStatus when the bot id first appears or changes. Each button then
 * replaces it with the status the server returns, so the labels and the set of visible buttons
 * follow the latest reply. A single busy flag disables all three buttons while any request runs.
 * The screen action also sets starting and screenError to show progress and failures.
 */
package io.github.garnonor.octopbot.ui.editor

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.describe
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.net.ServerProtocol.ComputerStatus
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import kotlinx.coroutines.launch

/**
 * Cloud computer controls for a bot: shows the computer's status, opens its screen,
 * toggles "Take over" and pauses a running computer.
 * @param server the active server connection (used for the status, screen, take-over and pause calls).
 * @param botId the bot whose computer is managed.
 */
@Composable
fun CloudComputerPanel(server: ServerBackend, botId: String) {
    val palette = LocalPalette.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keying these on botId resets them when the panel is reused for another bot. A failed load
    // sets failed, and nothing else in this panel clears it for that bot.
    var status by remember(botId) { mutableStateOf<ComputerStatus?>(null) }
    var failed by remember(botId) { mutableStateOf(false) }
    // Each button sets busy before its coroutine starts and clears it after the call ends. This
    // happens whether the call succeeded or failed, because runCatching keeps an exception from
    // skipping the reset.
    var busy by remember { mutableStateOf(false) }
    var starting by remember(botId) { mutableStateOf(false) }
    var screenError by remember(botId) { mutableStateOf<String?>(null) }
    val resources = LocalResources.current

    // Runs again, cancelling the previous load, whenever botId changes. A failure only sets failed
    // and leaves status null, so the action buttons stay hidden.
    LaunchedEffect(botId) {
        runCatching { server.computerStatus(botId) }.onSuccess { status = it }.onFailure { failed = true }
    }
    // Branch order matters because starting wins over every other case. After tapping the screen
    // button on a paused computer, the line reads the starting text instead of the paused text
    // until the refresh finishes.
    val statusText = when {
        starting -> stringResource(R.string.computer_starting)
        failed -> stringResource(R.string.computer_unavailable)
        status == null -> "…"
        else -> when (status!!.state) {
            // status is non-null here because the branch above already took the null case.
            ComputerStatus.State.None -> stringResource(R.string.computer_state_none)
            ComputerStatus.State.Running -> stringResource(R.string.computer_state_running)
            ComputerStatus.State.Paused -> stringResource(R.string.computer_state_paused)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.computer_header),
            color = palette.secondary,
            style = MaterialTheme.typography.titleSmall,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(palette.surface)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.computer_title), style = MaterialTheme.typography.bodyMedium)
                Text(statusText, color = palette.secondary, style = MaterialTheme.typography.bodySmall)
            }
            // The screen and take-over buttons need a loaded status. While it is still loading, or
            // after the load failed, only the text shows.
            if (status != null) {
                TextButton(
                    onClick = {
                        busy = true
                        screenError = null
                        // Only a computer that isn't running yet shows the starting text until the status refreshes.
                        starting = status?.state != ComputerStatus.State.Running
                        scope.launch {
                            // The current takeover flag is passed along, so the URL is requested
                            // for take-over mode only when takeover is on. mapCatching sends a
                            // failing startActivity, such as when no app handles the link, down
                            // the same error path as a failed request. The message shown is built
                            // by describe from the panel's resources.
                            runCatching { server.screenUrl(botId, status?.takeover == true) }
                                .mapCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                                .onFailure { screenError = resources.describe(it) }
                            // The status is refreshed whether or not the screen opened, and a
                            // failed refresh keeps the old status. starting is cleared only after
                            // this, so the starting text covers the whole wait.
                            runCatching { server.computerStatus(botId) }.onSuccess { status = it }
                            starting = false
                            busy = false
                        }
                    },
                    enabled = !busy,
                    content = computerViewButton,
                )
                TextButton(
                    onClick = {
                        busy = true
                        scope.launch {
                            // Sends the opposite of the current flag and counts a missing flag as
                            // off, so true sends false and null sends true. A failure changes
                            // nothing except busy.
                            runCatching { server.setTakeover(botId, !(status?.takeover ?: false)) }.onSuccess { status = it }
                            busy = false
                        }
                    },
                    enabled = !busy,
                ) {
                    Text(
                        if (status?.takeover == true) {
                            stringResource(R.string.computer_hand_back)
                        } else {
                            stringResource(R.string.computer_take_over)
                        },
                    )
                }
            }
            // "Pause" is only offered for a running computer that isn't being taken over.
            if (status?.state == ComputerStatus.State.Running && status?.takeover != true) {
                TextButton(
                    onClick = {
                        busy = true
                        scope.launch {
                            // The returned status replaces the current one, so if it no longer
                            // reads Running this button disappears. A failed pause leaves the
                            // status as it was.
                            runCatching { server.pauseComputer(botId) }.onSuccess { status = it }
                            busy = false
                        }
                    },
                    enabled = !busy,
                    content = pauseButton,
                )
            }
        }
        // Shows the last screen-opening error until the next tap on the screen button clears it.
        screenError?.let {
            Text(
                it,
                modifier = Modifier.padding(start = 4.dp, top = 6.dp, end = 4.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The footer is shown in every state, below any error.
        Text(
            stringResource(R.string.computer_footer),
            modifier = Modifier.padding(start = 4.dp, top = 6.dp, end = 4.dp),
            color = palette.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
