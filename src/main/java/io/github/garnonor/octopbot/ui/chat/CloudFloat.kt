/*
 * Renders a cloud desktop as a draggable floating card or pill, plus a full-screen dialog, all
 * driven by one shared CloudFloatState. CloudFloatOverlay anchors the window to state.corner and
 * keeps a drag offset measured from that corner. When the drag ends, it asks state.moveTo for the
 * nearest corner and resets the offset to zero. Card, Pill and CloudFloatToggle read thumbnail,
 * busy, running, window and activityText, and send user actions back through the state's methods
 * or its expanded flag. CloudScreenDialog fetches a screen URL from state.server each time its
 * attempt counter changes and shows it in a WebView; it also hands its url, attempt and releasing
 * holders to takeOver when the user switches control.
 */
package io.github.garnonor.octopbot.ui.chat

import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material.icons.rounded.PanTool
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.describe
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Gap between the overlay edge and the card on every side, except the bottom of a bottom-anchored
 * card, where bottomInset is used instead.
 */
private val MARGIN = 12.dp

/**
 * Width of the 16:9 thumbnail box. The Card column is 12.dp wider so the thumbnail's 6.dp start
 * and end padding fit, making the card 220.dp in total.
 */
private val CARD_WIDTH = 208.dp

/**
 * The floating cloud-desktop window: a small card with the live thumbnail and expand / minimise /
 * close, or a compact [Pill]. Renders nothing while [state] is [CloudFloatState.Mode.Hidden]; the
 * full-screen view is [CloudScreenDialog].
 */
@Composable
fun CloudFloatOverlay(
    state: CloudFloatState,
    botName: String,
    /** Bottom inset that keeps the bottom corners clear of the system nav bar / IME. Only applied
     *  when the card is anchored to the bottom. */
    bottomInset: Dp,
    modifier: Modifier = Modifier,
) {
    // Drag offset: (0,0) = the corner [state.corner] snapped to.
    var offset by remember { mutableStateOf(Offset.Zero) }
    // The last mode shown, so a pill that is closed fades out as the pill.
    var shown by remember { mutableStateOf(state.mode) }
    // Hidden is never copied into shown, so while AnimatedVisibility plays its exit the content
    // still picks the branch of the previous visible mode.
    if (state.mode != CloudFloatState.Mode.Hidden) shown = state.mode
    // fillMaxSize makes the constraints equal to the whole overlay area, and those constraints
    // become the drag bounds. The card inside is only as large as its content.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Drag bounds, measured from the overlay's own laid-out size.
        val maxX = constraints.maxWidth.toFloat()
        // Both bounds are in pixels, the same unit as drag deltas and the offset, so they can be
        // compared directly.
        val maxY = constraints.maxHeight.toFloat()
        // The when is exhaustive over the four Corner values. Adding a Corner means updating this
        // mapping and the snap choice below.
        val alignment = when (state.corner) {
            CloudFloatState.Corner.TopStart -> Alignment.TopStart
            CloudFloatState.Corner.TopEnd -> Alignment.TopEnd
            CloudFloatState.Corner.BottomStart -> Alignment.BottomStart
            CloudFloatState.Corner.BottomEnd -> Alignment.BottomEnd
        }
        // This flag decides whether the bottom padding is MARGIN or bottomInset, and which sign
        // the vertical clamp and snap use.
        val top = state.corner == CloudFloatState.Corner.TopStart ||
            state.corner == CloudFloatState.Corner.TopEnd
        // The padding comes before the offset, so offset (0,0) sits at the padded corner.
        // pointerInput comes after the offset, so the touch area moves with the card. pointerInput
        // is keyed on state.corner, so after moveTo changes the corner, the gesture coroutine
        // restarts with a fresh start/top.
        AnimatedVisibility(
            visible = state.mode != CloudFloatState.Mode.Hidden,
            modifier = Modifier
                .align(alignment)
                .padding(
                    start = MARGIN,
                    top = MARGIN,
                    end = MARGIN,
                    bottom = if (top) MARGIN else bottomInset,
                )
                .offset { IntOffset(offset.x.roundToInt(), offset.y.roundToInt()) }
                .pointerInput(state.corner) {
                    // True for the two start-side anchors. Inside detectDragGestures, size is the
                    // measured size of this element, which is the card or pill.
                    val start = state.corner == CloudFloatState.Corner.TopStart ||
                        state.corner == CloudFloatState.Corner.BottomStart
                    // The snap tests compare the offset against half the overlay size, not half
                    // the free room. A start-anchored card flips to the end side once offset.x
                    // passes maxX/2. An end-anchored card flips once offset.x falls below -maxX/2.
                    // After moveTo, offset returns to zero, so the card lands exactly on the new
                    // corner.
                    detectDragGestures(
                        onDragEnd = {
                            // Snap to the corner nearest to where the card was dropped.
                            val end = if (start) offset.x > maxX / 2 else offset.x > -maxX / 2
                            val bottom = if (top) offset.y > maxY / 2 else offset.y > -maxY / 2
                            state.moveTo(
                                when {
                                    // Example: maxX = 1080 and maxY = 2000, card anchored
                                    // TopStart, dropped at (600, 100). Then 600 > 540 gives end =
                                    // true, and 100 > 1000 is false, so bottom = false. The card
                                    // snaps to TopEnd.
                                    bottom && end -> CloudFloatState.Corner.BottomEnd
                                    bottom -> CloudFloatState.Corner.BottomStart
                                    end -> CloudFloatState.Corner.TopEnd
                                    else -> CloudFloatState.Corner.TopStart
                                },
                            )
                            offset = Offset.Zero
                        },
                    ) { change, drag ->
                        change.consume()
                        // Keep the card inside the overlay while it follows the finger.
                        val next = offset + drag
                        // The room left beside the card (size is the card's own).
                        val roomX = (maxX - size.width).coerceAtLeast(0f)
                        // Example: maxX = 1080 with a 660 px wide card gives roomX = 420, so x
                        // stays within 0..420. coerceAtLeast(0f) keeps the range valid when the
                        // card is larger than the overlay, because coerceIn throws when its
                        // minimum exceeds its maximum.
                        val roomY = (maxY - size.height).coerceAtLeast(0f)
                        // The clamp sign follows the anchor. Start and top anchors move only right
                        // or down (0..room), end and bottom anchors only left or up (-room..0), so
                        // (0,0) stays the anchored corner.
                        offset = Offset(
                            if (start) next.x.coerceIn(0f, roomX) else next.x.coerceIn(-roomX, 0f),
                            if (top) next.y.coerceIn(0f, roomY) else next.y.coerceIn(-roomY, 0f),
                        )
                    }
                },
            enter = fadeIn() + scaleIn(initialScale = 0.85f),
            exit = fadeOut() + scaleOut(targetScale = 0.85f),
        ) {
            // Every mode except Pill draws the Card.
            when (shown) {
                CloudFloatState.Mode.Pill -> Pill(state)
                else -> Card(state, botName)
            }
        }
    }
}

/**
 * Builds the expanded small window: a 40.dp title bar followed by the thumbnail. Every value is
 * read from state on each recomposition.
 */
@Composable
private fun Card(state: CloudFloatState, botName: String) {
    val palette = LocalPalette.current
    // One shape is shared by the shadow, the clip and the glow border, so all three follow the
    // same 14.dp corners.
    val shape = RoundedCornerShape(14.dp)
    // The shadow comes before the clip so the clip does not cut the shadow off. The glow border
    // comes after the background so it draws on top of it.
    Column(
        modifier = Modifier
            .width(12.dp + CARD_WIDTH)
            .shadow(14.dp, shape)
            .clip(shape)
            .background(palette.raised)
            .then(glow(state, palette.accent, shape)),
    ) {
        // Title bar: app glyph + window name, then expand / minimise / close.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .padding(start = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Rounded.Computer,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = palette.text,
            )
            // weight(1f) gives this column only the width left after the glyph and the three 32.dp
            // buttons. Long titles are therefore ellipsised instead of pushing the buttons out.
            Column(modifier = Modifier.weight(1f).padding(start = 6.dp)) {
                // Uses the bot name while state.window is null.
                Text(
                    text = state.window ?: botName,
                    style = MaterialTheme.typography.labelMedium,
                    color = palette.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // activityText holds a string resource id and is resolved here.
                Text(
                    text = stringResource(state.activityText),
                    style = MaterialTheme.typography.labelSmall,
                    color = palette.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Expanding only sets state.expanded to true. Minimise and close go through state
            // methods instead.
            SmallIcon(Icons.Rounded.OpenInFull, R.string.computer_float_expand) { state.expanded = true }
            SmallIcon(Icons.Rounded.Remove, R.string.computer_float_minimise) { state.minimise() }
            SmallIcon(Icons.Rounded.Close, R.string.computer_float_close) { state.close() }
        }
        // The window itself: the latest thumbnail, else a loading / off note. Tap expands.
        Box(
            modifier = Modifier
                .padding(start = 6.dp, end = 6.dp, bottom = 6.dp)
                .width(CARD_WIDTH)
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.Black)
                .clickable { state.expanded = true },
            contentAlignment = Alignment.Center,
        ) {
            // The thumbnail is copied into a local so the null check smart-casts. A property read
            // on state cannot be smart-cast.
            val frame = state.thumbnail
            when {
                // Fit letterboxes the frame inside the black 16:9 box, whereas the pill crops its
                // frame.
                frame != null -> Image(
                    bitmap = frame.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                else -> Text(
                    text = stringResource(
                        if (state.running) R.string.computer_float_loading
                        else R.string.computer_float_off,
                    ),
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White.copy(alpha = 0.7f),
                    modifier = Modifier.padding(10.dp),
                )
            }
        }
    }
}

/**
 * Border around the card: solid blue while the user has taken over the desktop, a pulsing accent
 * glow while the agent is busy, nothing otherwise.
 */
@Composable
private fun glow(state: CloudFloatState, accent: Color, shape: RoundedCornerShape): Modifier {
    // Takeover is checked before busy, so while the user holds the desktop the border is solid
    // blue even if the agent is also busy.
    if (state.status?.takeover == true) {
        return Modifier.border(BorderStroke(2.dp, Color(0xFF2F7BF6)), shape)
    }
    // Returning here skips creating the transition, so no animation runs while idle. The pulse
    // starts over each time busy becomes true.
    if (!state.busy) return Modifier
    // Alpha goes from 0.45 to 1 over 1300 ms, and Reverse brings it back down the same way, so one
    // full pulse takes 2600 ms.
    val pulse = rememberInfiniteTransition(label = "glow").animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1300),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glowAlpha",
    )
    // pulse.value is read during composition, so the calling Card recomposes on every frame of the
    // pulse.
    return Modifier.border(BorderStroke(2.dp, accent.copy(alpha = pulse.value)), shape)
}

/** Collapsed state — a small pill. Tap opens the card; ✕ closes entirely. */
@Composable
private fun Pill(state: CloudFloatState) {
    val palette = LocalPalette.current
    Row(
        modifier = Modifier
            .shadow(10.dp, CircleShape)
            .clip(CircleShape)
            .background(palette.raised)
            .padding(start = 8.dp, top = 4.dp, end = 2.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Window thumbnail as a tiny leading "icon" (agent glyph until the first frame lands),
        // with a status dot and the activity text. The whole midsection reopens on tap.
        Row(
            modifier = Modifier
                .clickable { state.open() }
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Same local copy for the smart cast. Crop fills the 40×24 slot without bars.
            val frame = state.thumbnail
            if (frame != null) {
                Image(
                    bitmap = frame.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .width(40.dp)
                        .height(24.dp)
                        .clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(
                    Icons.Rounded.Computer,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = palette.text,
                )
            }
            // Status dot: green while busy, the palette's secondary colour otherwise. It uses the
            // same green as the toggle badge.
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(if (state.busy) Color(0xFF34C759) else palette.secondary),
            )
            Text(
                text = stringResource(state.activityText),
                style = MaterialTheme.typography.labelMedium,
                color = palette.text,
                maxLines = 1,
            )
        }
        // Close sits outside the clickable Row, so tapping it closes the pill without also calling
        // state.open().
        SmallIcon(Icons.Rounded.Close, R.string.computer_float_close) { state.close() }
    }
}

/**
 * label is a string resource id used as the content description. The button is fixed at 32.dp with
 * a 16.dp glyph.
 */
@Composable
private fun SmallIcon(icon: ImageVector, label: Int, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(32.dp)) {
        Icon(
            icon,
            contentDescription = stringResource(label),
            modifier = Modifier.size(16.dp),
            tint = LocalPalette.current.text,
        )
    }
}

/**
 * Composer button that toggles the floating cloud-desktop window, with a green badge dot while
 * the agent is busy.
 */
@Composable
fun CloudFloatToggle(state: CloudFloatState) {
    // The toggle button only calls state.toggle(); the overlay reacts through the state's mode.
    IconButton(onClick = { state.toggle() }, modifier = Modifier.size(44.dp)) {
        Box(contentAlignment = Alignment.TopStart) {
            Icon(
                Icons.Rounded.Computer,
                contentDescription = stringResource(R.string.computer_float_toggle),
            )
            // The badge aligns to the top end of the icon-sized Box and is shifted 3.dp right and
            // 2.dp up so it overhangs the glyph's corner.
            if (state.busy) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 3.dp, y = (-2).dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF34C759)),
                )
            }
        }
    }
}

/**
 * Full-screen expanded view of the cloud desktop: a top bar with minimise, title + activity and
 * take over / hand back, and a WebView showing the live screen. Minimising returns to the same
 * [CloudFloatState].
 */
@Composable
fun CloudScreenDialog(state: CloudFloatState, botName: String) {
    val palette = LocalPalette.current
    val scope = rememberCoroutineScope()
    val resources = LocalResources.current
    // url, attempt and releasing are kept both as MutableState holders and as delegated vars. The
    // holders are what takeOver receives, so it can read and write them from its coroutine.
    val urlState = remember { mutableStateOf<String?>(null) }
    var url by urlState
    var error by remember { mutableStateOf<String?>(null) }
    val attemptState = remember { mutableIntStateOf(0) }
    var attempt by attemptState
    // Disables the take-over button while a switch is in flight.
    val releasingState = remember { mutableStateOf(false) }
    var releasing by releasingState
    // Recomputed from state.status on every recomposition, and shared by the fetch, the button
    // colour and the button label.
    val takingOver = state.status?.takeover == true
    // Keyed only on attempt, so it reruns on retry or whenever attempt is bumped, not when
    // takingOver alone changes. The takingOver used is the value at the moment the effect
    // launched.
    LaunchedEffect(attempt) {
        // Clearing error shows the spinner during a retry. url is not cleared, so a screen that is
        // already open stays visible while a new one is fetched.
        error = null
        // A failure shows an inline retry instead of taking the chat down.
        runCatching { state.server.screenUrl(state.botId, takingOver) }
            .onSuccess { url = it; state.refresh() }
            .onFailure {
                // runCatching also catches cancellation. Rethrowing lets the effect stop normally
                // when attempt changes or the dialog leaves composition, instead of showing
                // cancellation as an error.
                if (it is CancellationException) throw it
                // The error text comes from describe on the current resources.
                error = resources.describe(it)
            }
    }
    // Dismissing, by back press or otherwise, only clears state.expanded. Nothing is closed, so
    // minimising returns to the overlay with the same state. With usePlatformDefaultWidth and
    // decorFitsSystemWindows both off, the dialog covers the full screen behind the system bars,
    // which is why the top bar adds statusBarsPadding.
    Dialog(
        onDismissRequest = { state.expanded = false },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0E0F13)),
        ) {
            // Top bar: minimise, title + activity, take over / hand back.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(palette.background)
                    .statusBarsPadding()
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { state.expanded = false }) {
                    Icon(
                        Icons.Rounded.ExpandMore,
                        contentDescription = stringResource(R.string.computer_float_minimise),
                        tint = palette.text,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = state.window ?: botName,
                        style = MaterialTheme.typography.titleSmall,
                        color = palette.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Example: first open with the desktop off gives url null, error null and
                    // running false, so the short starting text shows. Once any of these changes,
                    // the activity text is shown instead.
                    Text(
                        text = stringResource(
                            if (url == null && error == null && !state.running) R.string.computer_starting_short
                            else state.activityText,
                        ),
                        style = MaterialTheme.typography.labelSmall,
                        color = palette.secondary,
                        maxLines = 1,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // Enabled only while the desktop is running and no switch is in flight. releasing
                // is set before launching, so a second tap cannot start another switch. The
                // coroutine belongs to rememberCoroutineScope and is cancelled if the dialog
                // leaves composition. The blue colour matches the takeover border from glow.
                Button(
                    enabled = !releasing && state.running,
                    onClick = {
                        releasing = true
                        // Switch who controls the desktop; a success reloads the screen for the
                        // new mode through the effect above.
                        scope.launch { takeOver(state, takingOver, urlState, attemptState, releasingState) }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (takingOver) Color(0xFF2F7BF6) else palette.accent,
                    ),
                ) {
                    Icon(
                        Icons.Rounded.PanTool,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        if (takingOver) stringResource(R.string.computer_hand_back)
                        else stringResource(R.string.computer_take_over),
                    )
                }
            }
            // The screen itself, or the error / loading state.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // Local copies of the delegated vars let the when branches smart-cast to non-null.
                val opened = url
                val failure = error
                when {
                    // url is checked first and never cleared, so after a failed reload that
                    // follows a success the old screen stays up and the error text is not shown.
                    opened != null -> ScreenWebView(opened)
                    failure != null -> Column(
                        modifier = Modifier.padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            failure,
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color.White,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Incrementing attempt changes the LaunchedEffect key, which reruns the
                        // fetch.
                        Button(
                            onClick = { attempt++ },
                        ) { Text(stringResource(R.string.chat_retry)) }
                    }
                    else -> Column(
                        modifier = Modifier.padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // With the desktop running but no URL yet, only the spinner shows; the
                        // starting text below appears only while not running.
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            strokeWidth = 2.dp,
                            color = Color.White,
                        )
                        // Only while the desktop isn't running yet.
                        if (!state.running) {
                            Spacer(Modifier.height(14.dp))
                            Text(
                                stringResource(R.string.computer_starting),
                                style = MaterialTheme.typography.bodyMedium,
                                color = Color.White.copy(alpha = 0.8f),
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The live desktop page in a WebView; reloads when [url] changes. */
@Composable
private fun ScreenWebView(url: String) {
    // factory creates and loads the WebView once per AndroidView instance. update runs on
    // recomposition and reloads only when the requested URL differs from view.url, so ordinary
    // recompositions do not reload the page.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // A black background matches the area around it until the page paints.
                setBackgroundColor(android.graphics.Color.BLACK)
                // Setting a WebViewClient keeps navigations inside this WebView instead of handing
                // them to another app.
                webViewClient = WebViewClient()
                loadUrl(url)
            }
        },
        update = { view ->
            if (view.url != url) view.loadUrl(url)
        },
        onRelease = { it.destroy() },
    )
}
