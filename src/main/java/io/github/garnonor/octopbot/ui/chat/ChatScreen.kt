package io.github.garnonor.octopbot.ui.chat

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.AddComment
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.app.AttachmentFiles
import io.github.garnonor.octopbot.app.SessionState
import io.github.garnonor.octopbot.app.saveAttachment
import io.github.garnonor.octopbot.character.BotCharacter
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.ChatMessage
import io.github.garnonor.octopbot.model.FileAttachment
import io.github.garnonor.octopbot.model.ImageAttachment
import io.github.garnonor.octopbot.model.Timeline
import io.github.garnonor.octopbot.model.VoiceSupport
import io.github.garnonor.octopbot.ui.common.BackButton
import io.github.garnonor.octopbot.ui.common.BottomFade
import io.github.garnonor.octopbot.ui.common.TopBar
import io.github.garnonor.octopbot.ui.common.credits
import io.github.garnonor.octopbot.ui.common.openCheckout
import io.github.garnonor.octopbot.ui.common.rememberHaptics
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One bot's chat: the conversation newest at the bottom, with queued messages under it, the
 * question or approval the bot waits on, and the composer. The top bar opens the bot's editor,
 * the voice screen, the history and a new chat; banners warn of a low balance and of a bot that
 * is not ready. State lives in the model's [io.github.garnonor.octopbot.app.ChatSession] for
 * this bot.
 */
@Composable
fun ChatScreen(
    model: AppViewModel,
    botId: String,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onOpenVoice: () -> Unit,
) {
    // Renders nothing unless the session is ready and the bot is in the list.
    val ready = model.session.collectAsStateWithLifecycle().value as? SessionState.Ready ?: return
    val backend = ready.backend
    val bot = model.bots.collectAsStateWithLifecycle().value.firstOrNull { it.id == botId } ?: return
    val chat = remember(botId) { model.chat(botId) }
    val state by chat.state.collectAsStateWithLifecycle()
    val settings by model.settings.collectAsStateWithLifecycle()
    val models by model.models.collectAsStateWithLifecycle()
    val lowBalance by model.lowBalance.collectAsStateWithLifecycle()
    val balance by model.balance.collectAsStateWithLifecycle()
    val recharging by model.recharging.collectAsStateWithLifecycle()
    val speaking by model.speakingMessage.collectAsStateWithLifecycle()

    val p = LocalPalette.current
    val context = LocalContext.current
    val density = LocalDensity.current
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    val list = rememberLazyListState()

    var text by rememberSaveable(botId) { mutableStateOf("") }
    var images by remember(botId) { mutableStateOf(emptyList<ImageAttachment>()) }
    var showHistory by rememberSaveable { mutableStateOf(false) }
    // The image shown full screen, as a uri.
    var viewing by remember { mutableStateOf<String?>(null) }
    // How tall the floating composer is this frame — measured below.
    var composerHeight by remember { mutableStateOf(96.dp) }

    LaunchedEffect(chat) { chat.openLatest() }
    // While the chat is resumed the model knows it is on screen, so a reply that ends here is
    // not left unread.
    LifecycleResumeEffect(botId) {
        model.chatOnScreen(botId, true)
        onPauseOrDispose { model.chatOnScreen(botId, false) }
    }
    // A new turn or queued message brings the newest end (index 0) back into view.
    LaunchedEffect(state.messages.size, state.queued.size) { scrollToTop(list) }

    // The cloud computer exists only on the cloud server.
    val server = model.cloudServer
    val cloud = remember(server, botId) { server?.let { CloudFloatState(it, botId, context) } }
    if (cloud != null) LaunchedEffect(cloud) { cloud.run() }

    // The voice screen needs both speech-to-text and speech from the backend.
    val voice by produceState<VoiceSupport?>(null, backend) {
        value = runCatching { backend.voiceSupport() }.getOrNull()
    }

    val dictation = model.voiceInput.rememberDictation(backend) { heard ->
        text = listOf(text.trimEnd(), heard).filter { it.isNotEmpty() }.joinToString(" ")
    }

    // Photos are encoded as they are picked; one that cannot be read is left out with a notice.
    val photoFailed = stringResource(R.string.chat_photo_failed)
    fun addPhotos(uris: List<Uri>) {
        if (uris.isEmpty()) return
        scope.launch {
            val encoded = uris.mapNotNull { encodePhoto(context, it) }
            if (encoded.size < uris.size) model.notice(photoFailed)
            // The composer keys thumbnails by uri, so a photo picked twice is kept once.
            images = images + encoded.filter { new -> images.none { it.uri == new.uri } }
        }
    }
    val pickPhotos = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) {
        addPhotos(it)
    }
    var cameraUri by rememberSaveable { mutableStateOf<String?>(null) }
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val uri = cameraUri
        if (taken && uri != null) addPhotos(listOf(uri.toUri()))
    }
    // The only model facts at hand are those of the chosen model; without one, photos are offered.
    val allowPhotos = models.firstOrNull { it.id == settings.model }?.supportsImage ?: true

    val files = rememberAttachmentActions(model) { viewing = it }
    val copied = stringResource(R.string.common_copied)
    val shareTitle = stringResource(R.string.chat_share)
    val copy = remember(haptics, clipboard, copied) { CopyMessageAction(haptics, scope, clipboard, model, copied) }
    val actionsFor: (ChatMessage, Boolean) -> MessageActions = { message, latest ->
        MessageActions(
            copy = copy,
            readAloud = { model.readAloud(it.id, it.text) },
            stopReading = model::stopReading,
            share = { shareText(context, it, shareTitle) },
            // The text goes back into the composer, to be changed and sent again.
            edit = { text = it },
            openImage = { viewing = it },
            retry = if (latest) chat::retry else null,
            speaking = speaking == message.id,
            files = files,
            recharge = { scenario -> model.recharge(scenario) { openCheckout(context, it) } },
            balance = balance,
            recharging = recharging,
        )
    }
    val onCancelQueued = remember(chat) { chat::cancelQueued }

    val hitl = state.hitl
    val card = remember(hitl) { hitl?.let(::HitlCardState) }
    val placeholder = stringResource(
        when {
            hitl == null -> R.string.chat_placeholder
            hitl.isQuestion -> R.string.hitl_composer_answer
            // Text typed over an approval declines it.
            else -> R.string.hitl_composer_decline
        },
    )

    // The messages run newest first, to match the reversed list; the separator flags are worked
    // out oldest first and turned the same way.
    val messages = state.messages.asReversed()
    val separators = remember(state.messages) { Timeline.separators(state.messages.map { it.createdAt }).asReversed() }
    val queued = state.queued.asReversed()
    val away by remember { derivedStateOf { list.firstVisibleItemIndex > 0 } }

    CompositionLocalProvider(LocalExpandReasoning provides settings.expandReasoning) {
        // The chat spans the whole screen; the floating composer overlays it.
        Box(Modifier.fillMaxSize().imePadding()) {
            Column(Modifier.fillMaxSize()) {
                TopBar(
                    height = 64.dp,
                    leading = { BackButton(onBack) },
                    title = {
                        // The character and name open the bot's editor.
                        Row(
                            Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .clickable(onClickLabel = stringResource(R.string.bot_edit), onClick = onEdit)
                                .padding(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            BotCharacter(bot.look, size = 30.dp, motion = state.motion, seed = bot.id)
                            Spacer(Modifier.width(8.dp))
                            Column {
                                Text(
                                    bot.name,
                                    style = MaterialTheme.typography.titleMedium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                val subtitle =
                                    if (state.streaming) stringResource(R.string.chat_replying) else bot.subtitle
                                if (subtitle != null) {
                                    Text(
                                        subtitle,
                                        color = p.secondary,
                                        style = MaterialTheme.typography.labelSmall,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    },
                    trailing = {
                        if (voice?.stt == true && voice?.tts == true) {
                            IconButton(onClick = onOpenVoice) {
                                Icon(Icons.Rounded.GraphicEq, stringResource(R.string.chat_voice))
                            }
                        }
                        IconButton(onClick = {
                            chat.refreshConversations()
                            showHistory = true
                        }) {
                            Icon(Icons.Rounded.History, stringResource(R.string.chat_history))
                        }
                        IconButton(onClick = chat::newChat) {
                            Icon(Icons.Rounded.AddComment, stringResource(R.string.chat_new))
                        }
                    },
                )

                lowBalance?.let { amount ->
                    Banner(
                        text = stringResource(R.string.chat_low_balance, credits(amount)),
                        action = stringResource(R.string.credits_recharge),
                        actionEnabled = !recharging,
                        onAction = { model.recharge { openCheckout(context, it) } },
                        onClose = model::dismissLowBalance,
                    )
                }
                if (!bot.canSend) {
                    if (bot.preparing) {
                        Banner(text = stringResource(R.string.bot_preparing_chat), busy = true)
                    } else {
                        Banner(
                            text = listOfNotNull(stringResource(R.string.bot_start_failed), bot.lastError)
                                .joinToString("\n"),
                            action = stringResource(R.string.chat_retry),
                            onAction = { model.retryBot(bot) },
                        )
                    }
                }

                LazyColumn(
                    state = list,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    // Index 0 is the bottom: the newest message sits at the composer.
                    reverseLayout = true,
                    // The bottom gap clears the floating composer, whose height is measured.
                    contentPadding = PaddingValues(
                        start = 16.dp, end = 16.dp, top = 8.dp,
                        bottom = composerHeight + 12.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Bottom),
                ) {
                    // Queued messages wait below the answer being written, the last one lowest.
                    items(queued.size, key = { queued[it].id }) { index ->
                        QueuedMessageItem(queued, onCancelQueued)(this, index)
                    }
                    items(messages.size, key = { messages[it].id }) { index ->
                        MessageListItem(messages, index, separators, bot, state, actionsFor)
                    }
                    if (messages.isEmpty() && queued.isEmpty()) {
                        item(key = "empty") {
                            if (state.loading) {
                                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                                }
                            } else {
                                Greeting(bot, enabled = bot.canSend) { chat.send(it, emptyList()) }
                            }
                        }
                    }
                }
            }

            // Fades the list where it scrolls under the composer.
            BottomFade(composerHeight + 16.dp, Modifier.align(Alignment.BottomCenter))
            if (away) {
                SmallFloatingActionButton(
                    onClick = { scope.launch { scrollToTop(list) } },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 16.dp, bottom = composerHeight + 12.dp),
                    containerColor = p.raised,
                    contentColor = p.text,
                ) {
                    Icon(Icons.Rounded.KeyboardArrowDown, stringResource(R.string.chat_jump_latest))
                }
            }
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .onSizeChanged { with(density) { composerHeight = it.height.toDp() } }
                    .navigationBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (card != null) {
                    HitlCard(
                        botName = bot.name,
                        card = card,
                        actions = HitlCardActions(
                            onSend = { chat.answerQuestions(card.answerLists()) },
                            onYouDecide = chat::youDecide,
                            onClose = chat::closeQuestions,
                            onApprove = { chat.review(true) },
                            onReject = { chat.review(false) },
                        ),
                    )
                }
                Row(verticalAlignment = Alignment.Bottom) {
                    // The cloud computer's toggle sits beside the composer.
                    if (cloud != null) CloudFloatToggle(cloud)
                    Composer(
                        modifier = Modifier.weight(1f),
                        text = text,
                        onTextChange = { text = it },
                        images = images,
                        onRemoveImage = { image -> images = images.filterNot { it.uri == image.uri } },
                        streaming = state.streaming,
                        dictating = dictation.active,
                        placeholder = placeholder,
                        onPickPhotos = {
                            pickPhotos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        onTakePhoto = {
                            runCatching {
                                val target = cameraTarget(context)
                                cameraUri = target.toString()
                                takePhoto.launch(target)
                            }.onFailure { model.notice(photoFailed) }
                        },
                        onSend = {
                            // Typed text also answers an open question with the picks made on the card.
                            chat.send(text, images, card?.answerLists() ?: emptyList())
                            haptics.tap()
                            text = ""
                            images = emptyList()
                        },
                        onStop = chat::stop,
                        onDictate = dictation.toggle,
                        allowPhotos = allowPhotos,
                        enabled = bot.canSend,
                    )
                }
            }

            if (cloud != null) {
                CloudFloatOverlay(cloud, bot.name, bottomInset = composerHeight + 12.dp)
                if (cloud.expanded) CloudScreenDialog(cloud, bot.name)
            }
        }
    }

    if (showHistory) {
        HistorySheet(
            conversations = state.conversations,
            currentId = state.conversationId,
            onNewChat = {
                chat.newChat()
                showHistory = false
            },
            onOpen = {
                chat.open(it)
                showHistory = false
            },
            onDelete = chat::delete,
            onDismiss = { showHistory = false },
        )
    }
    viewing?.let { ImageViewer(it) { viewing = null } }
}

/**
 * The file actions of reply attachments: files are fetched through the model, then opened, shown,
 * shared or saved. [onView] shows an image full screen.
 */
@Composable
private fun rememberAttachmentActions(model: AppViewModel, onView: (String) -> Unit): AttachmentActions {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val openFailed = stringResource(R.string.file_open_unsupported)
    val shareFailed = stringResource(R.string.image_share_failed)
    val saveFailed = stringResource(R.string.file_save_failed)
    // Before Android 10 a file is saved where the user picks; the attachment waits for the pick.
    var saving by remember { mutableStateOf<FileAttachment?>(null) }
    val saveTo = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { target ->
        val attachment = saving
        saving = null
        if (target != null && attachment != null) model.saveAttachmentTo(attachment, target)
    }
    return remember(model, context) {
        AttachmentActions(
            size = { model.attachmentSize(it) },
            previewFile = { model.attachmentFile(it) },
            open = { attachment ->
                scope.launch {
                    val file = model.attachmentFile(attachment)
                    val opened = file != null && runCatching {
                        AttachmentFiles.openWith(context, file, AttachmentFiles.mimeOf(attachment))
                    }.isSuccess
                    if (!opened) model.notice(openFailed)
                }
            },
            openImage = { attachment ->
                scope.launch {
                    val file = model.attachmentFile(attachment)
                    val uri = file?.let { runCatching { sharedUri(context, it) }.getOrNull() }
                    if (uri != null) onView(uri.toString()) else model.notice(openFailed)
                }
            },
            share = { attachment ->
                scope.launch {
                    val file = model.attachmentFile(attachment)
                    val shared = file != null && runCatching {
                        shareUri(context, sharedUri(context, file), AttachmentFiles.mimeOf(attachment))
                    }.isSuccess
                    if (!shared) model.notice(shareFailed)
                }
            },
            save = { attachment ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    scope.launch {
                        val file = model.attachmentFile(attachment)
                        if (file != null) saveAttachment(model, file, attachment) else model.notice(saveFailed)
                    }
                } else {
                    saving = attachment
                    saveTo.launch(attachment.name)
                }
            },
        )
    }
}

/** A quiet strip under the top bar, with an optional action and close button. */
@Composable
private fun Banner(
    text: String,
    action: String? = null,
    actionEnabled: Boolean = true,
    onAction: () -> Unit = {},
    onClose: (() -> Unit)? = null,
    busy: Boolean = false,
) {
    val p = LocalPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(p.raised)
            .padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        }
        Text(text, Modifier.weight(1f).padding(vertical = 8.dp), style = MaterialTheme.typography.bodyMedium)
        if (action != null) {
            TextButton(onClick = onAction, enabled = actionEnabled) { Text(action) }
        }
        if (onClose != null) {
            IconButton(onClick = onClose, modifier = Modifier.size(36.dp)) {
                Icon(
                    Icons.Rounded.Close,
                    stringResource(R.string.common_close),
                    Modifier.size(18.dp),
                    tint = p.secondary,
                )
            }
        }
    }
}

/** An empty conversation: the bot greets and offers a few openers; a tap sends one. */
@Composable
private fun Greeting(bot: BotProfile, enabled: Boolean, onPick: (String) -> Unit) {
    val p = LocalPalette.current
    val suggestions = stringArrayResource(
        when (bot.id) {
            "companion" -> R.array.suggestions_companion
            "engineer" -> R.array.suggestions_engineer
            "researcher" -> R.array.suggestions_researcher
            "translator" -> R.array.suggestions_translator
            "writer" -> R.array.suggestions_writer
            else -> R.array.suggestions_default
        },
    )
    Column(
        Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BotCharacter(bot.look, size = 72.dp, seed = bot.id)
        Text(
            stringResource(R.string.chat_greeting, bot.name),
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        bot.subtitle?.let {
            Text(it, color = p.secondary, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.size(4.dp))
        for (suggestion in suggestions) {
            Text(
                suggestion,
                Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .border(1.dp, p.hairline, RoundedCornerShape(18.dp))
                    .clickable(enabled = enabled) { onPick(suggestion) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** An image full screen, with open-elsewhere, share and close. */
@Composable
private fun ImageViewer(uri: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val openFailed = stringResource(R.string.file_open_unsupported)
    val shareFailed = stringResource(R.string.image_share_failed)
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AsyncImage(
                model = uri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clickable(onClick = onDismiss),
                contentScale = ContentScale.Fit,
            )
            Row(Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp)) {
                IconButton(onClick = {
                    val view = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri.toUri(), "image/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    runCatching { context.startActivity(view) }
                        .onFailure { Toast.makeText(context, openFailed, Toast.LENGTH_SHORT).show() }
                }) {
                    Icon(Icons.AutoMirrored.Rounded.OpenInNew, stringResource(R.string.image_open), tint = Color.White)
                }
                IconButton(onClick = {
                    // A web address is shared as text; a local image as the image itself.
                    val shared = runCatching {
                        if (uri.startsWith("http")) {
                            shareText(context, uri, null)
                        } else {
                            shareUri(context, uri.toUri(), "image/*")
                        }
                    }
                    if (shared.isFailure) Toast.makeText(context, shareFailed, Toast.LENGTH_SHORT).show()
                }) {
                    Icon(Icons.Rounded.Share, stringResource(R.string.chat_share), tint = Color.White)
                }
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Rounded.Close, stringResource(R.string.common_close), tint = Color.White)
                }
            }
        }
    }
}

/** Hands [text] to another app through the share sheet. */
private fun shareText(context: Context, text: String, title: String?) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, title))
}

/** Hands the content at [uri] to another app through the share sheet, with read access. */
private fun shareUri(context: Context, uri: Uri, mime: String) {
    val send = Intent(Intent.ACTION_SEND)
        .setType(mime)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The clip carries the grant through the chooser.
    send.clipData = ClipData.newRawUri(null, uri)
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
}

/** A content uri for [file] from the app's FileProvider; the file must lie in a folder it serves. */
private fun sharedUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.photos", file)

/** A fresh file for the camera to write into, as a content uri. */
private fun cameraTarget(context: Context): Uri {
    // cache/shared/files is a folder the FileProvider serves.
    val directory = File(context.cacheDir, "shared/files/camera").apply { mkdirs() }
    return sharedUri(context, File(directory, "${UUID.randomUUID()}.jpg"))
}

/** The longest side of a photo as sent. */
private const val MAX_PHOTO_PX = 1600

/**
 * Reads a picked or taken photo and encodes it as a JPEG at most [MAX_PHOTO_PX] on its longest
 * side; null when it cannot be read as an image.
 */
private suspend fun encodePhoto(context: Context, uri: Uri): ImageAttachment? = withContext(Dispatchers.IO) {
    runCatching {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
        // Decodes at the largest power-of-two reduction that still leaves the long side at least
        // MAX_PHOTO_PX, then scales the rest of the way.
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_PHOTO_PX) sample *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return@runCatching null
        val scale = MAX_PHOTO_PX.toFloat() / max(decoded.width, decoded.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else {
            decoded
        }
        val jpeg = ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
            out.toByteArray()
        }
        ImageAttachment(uri.toString(), jpeg)
    }.getOrNull()
}
