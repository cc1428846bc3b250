/*
 * Shows one bot's scheduled jobs or its file library, chosen by a two-button segmented row, inside
 * a screen with a top bar. Each list is fetched from ServerBackend the first time its tab is shown
 * and held in composition state, where null means "not loaded yet". Job switches change the local
 * list at once, call the backend, and undo the change if the call fails. Library files are grouped
 * by period and drawn by BotActivityItemContent. open() writes a downloaded file into the cache
 * and hands it to another app.
 */
package io.github.garnonor.octopbot.ui.editor

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.AudioFile
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.FolderZip
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Slideshow
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material.icons.rounded.VideoFile
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.app.describe
import io.github.garnonor.octopbot.net.BotActivity
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.ui.common.BackButton
import io.github.garnonor.octopbot.ui.common.TopBar
import io.github.garnonor.octopbot.ui.common.TopBarTitle
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

/** Shows a bot's upcoming jobs and the files in its library. */
@Composable
fun BotActivityScreen(
    model: AppViewModel,
    botId: String,
    onBack: () -> Unit,
) {
    // The bot list is collected with lifecycle awareness. If no bot matches botId, profile is null
    // and the title falls back to an empty string.
    val bots by model.bots.collectAsStateWithLifecycle()
    val profile = bots.firstOrNull { it.id == botId }
    // When the model has no server, only the top bar is drawn and nothing is fetched.
    val server = model.server

    Column(Modifier.fillMaxSize()) {
        TopBar(leading = { BackButton(onBack) }, title = { TopBarTitle(profile?.name.orEmpty()) })
        if (server != null) BotActivityContent(model, server, botId)
    }
}

@Composable
private fun BotActivityContent(model: AppViewModel, backend: ServerBackend, botId: String) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Resources are captured here so that coroutines launched later can turn a Throwable into
    // display text through describe.
    val resources = context.resources

    // The tab choice is saveable and so survives recreation. The lists below use plain remember,
    // so after recreation they start as null and are fetched again.
    var library by rememberSaveable { mutableStateOf(false) }
    // null shows the loading item, while an empty list shows the empty message. Both states must
    // stay distinct.
    var jobs by remember { mutableStateOf<List<BotActivity.UpcomingJob>?>(null) }
    var files by remember { mutableStateOf<List<BotActivity.LibraryFile>?>(null) }
    // Only one switch may be in flight at a time; while it is, the other switches are disabled.
    var pending by remember { mutableStateOf<String?>(null) }
    // Once set, this stays true; nothing here collapses the list back to five.
    var all by remember { mutableStateOf(false) }
    // Path of the library file currently being downloaded and opened.
    val opening = remember { mutableStateOf<String?>(null) }
    // One error slot is shared by both tabs and by the job switches. Any successful call clears
    // it, even one on the other tab.
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on library, so it reruns on every tab change. The null checks mean a list that loaded
    // is never refetched, while one that failed stays null and is retried the next time its tab is
    // selected.
    LaunchedEffect(library) {
        if (!library && jobs == null) {
            runCatching { backend.upcoming(botId) }
                .onSuccess { jobs = it; error = null }.onFailure { error = resources.describe(it) }
        }
        if (library && files == null) {
            runCatching { backend.library(botId) }
                .onSuccess { files = it; error = null }.onFailure { error = resources.describe(it) }
        }
    }

    LazyColumn(
        Modifier.fillMaxSize().navigationBarsPadding(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each pair holds a label and the library value it selects. Index 0 is the job tab (false)
        // and index 1 the library tab (true); itemShape(index, 2) rounds only the outer corners.
        item {
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                listOf(R.string.profile_activity to false, R.string.profile_library to true)
                    .forEachIndexed { index, (labelRes, value) ->
                        SegmentedButton(
                            selected = library == value,
                            onClick = { library = value },
                            shape = SegmentedButtonDefaults.itemShape(index, 2),
                            label = { Text(stringResource(labelRes)) },
                        )
                    }
            }
        }
        // The error appears under the tab row on whichever tab is showing, even if it came from
        // the other tab's fetch.
        error?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }

        if (!library) {
            item(content = upcomingHeading)
            val list = jobs
            when {
                list == null -> item(content = loadingItem)
                list.isEmpty() -> item(content = noUpcomingEmpty)
                else -> item {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(palette.surface),
                    ) {
                        // With eight jobs and all false, the first five are shown and the
                        // show-more button appears. With exactly five, all are shown and there is
                        // no button, because of the > 5 test below.
                        val shown = if (all) list else list.take(5)
                        shown.forEachIndexed { index, job ->
                            if (index > 0) HorizontalDivider(color = palette.hairline)
                            // The label names the job so that each switch can be told apart by
                            // accessibility services.
                            val toggle = stringResource(R.string.profile_toggle, job.name)
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(Icons.Rounded.Schedule, null, Modifier.size(20.dp), tint = palette.secondary)
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(job.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(job.schedule, color = palette.secondary, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                                // The switch shows job.enabled from the current list, so it moves
                                // as soon as jobs is replaced in onCheckedChange, before the
                                // backend answers.
                                Switch(
                                    checked = job.enabled,
                                    onCheckedChange = { value ->
                                        pending = job.id
                                        jobs = list.map { if (it.id == job.id) it.copy(enabled = value) else it }
                                        scope.launch {
                                            // value is the state the user asked for. On failure,
                                            // the restore step uses the job.enabled captured at
                                            // composition, which is the state before the tap.
                                            runCatching { backend.setCronEnabled(botId, job.id, value) }
                                                .onSuccess { error = null }
                                                .onFailure {
                                                    // Put the switch back where it was.
                                                    jobs = jobs?.map { current ->
                                                        if (current.id == job.id) current.copy(enabled = job.enabled) else current
                                                    }
                                                    // The switch is reverted first and the error message
                                                    // is set after it, so the user sees both the
                                                    // restored switch and the reason together.
                                                    error = resources.describe(it)
                                                }
                                            // This runs after both success and failure, releasing
                                            // the lock so the other switches are enabled again.
                                            pending = null
                                        }
                                    },
                                    modifier = Modifier.semantics { contentDescription = toggle },
                                    enabled = job.canToggle && (pending == null || pending == job.id),
                                )
                            }
                        }
                        // The button sets all to true and is then hidden by this same condition,
                        // so it shows at most once.
                        if (!all && list.size > 5) {
                            HorizontalDivider(color = palette.hairline)
                            TextButton(onClick = { all = true }, Modifier.fillMaxWidth()) {
                                Text(stringResource(R.string.profile_show_more), color = palette.secondary)
                            }
                        }
                    }
                }
            }
        } else {
            val list = files
            when {
                list == null -> item(content = loadingFilesItem)
                list.isEmpty() -> item(content = noFilesEmpty)
                else -> BotActivity.grouped(list).forEach { (period, dayFiles) ->
                    item(key = "h-${period.name}") { Heading(stringResource(period.label)) }
                    // Items are keyed by path, so paths must be unique across the whole library
                    // list, not just within a group. LazyColumn rejects duplicate keys.
                    items(dayFiles.size, key = { dayFiles[it].path }) { index ->
                        // Open failures go to model.notice, not to the inline error text.
                        BotActivityItemContent(dayFiles, index, scope, context, backend, model, resources, opening, palette)
                    }
                }
            }
        }
    }
}

@Composable
internal fun Heading(text: String) {
    val palette = LocalPalette.current
    // The top padding separates each period group from the items of the group above it.
    Text(text, color = palette.secondary, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 10.dp))
}

@Composable
internal fun Empty(text: String) {
    val palette = LocalPalette.current
    Text(text, color = palette.secondary, style = MaterialTheme.typography.bodyMedium)
}

@Composable
internal fun Loading() {
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(24.dp))
    }
}

/**
 * This maps each grouping period to its heading string. The when is exhaustive, so adding a Period
 * value will not compile until it is mapped here.
 */
private val BotActivity.Period.label: Int
    get() = when (this) {
        BotActivity.Period.Today -> R.string.profile_today
        BotActivity.Period.Week -> R.string.profile_week
        BotActivity.Period.Older -> R.string.profile_older
    }

/**
 * This is the icon for each file kind. As with the period labels, every FileKind must be mapped,
 * and Other takes the generic file icon.
 */
internal val BotActivity.FileKind.icon: ImageVector
    get() = when (this) {
        BotActivity.FileKind.Image -> Icons.Rounded.Image
        BotActivity.FileKind.Video -> Icons.Rounded.VideoFile
        BotActivity.FileKind.Audio -> Icons.Rounded.AudioFile
        BotActivity.FileKind.Document -> Icons.Rounded.Description
        BotActivity.FileKind.Sheet -> Icons.Rounded.TableChart
        BotActivity.FileKind.Slides -> Icons.Rounded.Slideshow
        BotActivity.FileKind.Archive -> Icons.Rounded.FolderZip
        BotActivity.FileKind.Other -> Icons.AutoMirrored.Rounded.InsertDriveFile
    }

/** Hands a downloaded file to another app through the app's FileProvider. */
internal suspend fun open(
    context: Context,
    file: BotActivity.LibraryFile,
    bytes: ByteArray,
) {
    // File writes run on the IO dispatcher. Each call makes its own random directory, so two files
    // with the same name never overwrite each other.
    val output = withContext(Dispatchers.IO) {
        val directory = File(context.cacheDir, "shared/files/${UUID.randomUUID()}").apply { mkdirs() }
        // Only the last path segment is kept, so "a/b/report.pdf" becomes "report.pdf" and the
        // file cannot land outside the new directory. A blank name, ".", or ".." becomes
        // "download".
        val name = File(file.name).name.takeUnless { it.isBlank() || it == "." || it == ".." } ?: "download"
        val target = File(directory, name)
        target.writeBytes(bytes)
        target
    }
    // The authority must match a FileProvider declared for this package with a path covering
    // cacheDir/shared/files. Otherwise getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.photos", output)
    // With no MIME type from the server, the generic binary type is used, and few viewers will
    // accept it.
    val mime = file.mime ?: "application/octet-stream"
    // The read grant lets the receiving app open the content URI without any storage permission.
    val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        // startActivity throws ActivityNotFoundException when no installed app handles this type;
        // that case is caught below.
        context.startActivity(view)
    } catch (_: ActivityNotFoundException) {
        // Nothing knows how to show it - offer it out instead.
        val send = Intent(Intent.ACTION_SEND).setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .apply { clipData = ClipData.newRawUri(null, uri) }
        // The send intent also carries the URI as ClipData, so the read grant reaches whichever
        // app the user picks in the chooser.
        context.startActivity(Intent.createChooser(send, null))
    }
}
