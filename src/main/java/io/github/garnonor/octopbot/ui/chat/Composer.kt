/*
 * Renders a chat input bar: a rounded column with an optional strip of attached image thumbnails
 * above a row holding an attach menu, a text field and one round action button. The caller owns
 * the text and the image list and passes them in as parameters; edits and taps go back out through
 * the callbacks. Only the menu's open flag and the field's TextFieldValue are kept locally.
 * RoundAction draws the trailing button, and Composer picks its icon and callback from the
 * enabled, content, dictating and streaming states.
 */
package io.github.garnonor.octopbot.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.model.ImageAttachment
import io.github.garnonor.octopbot.ui.common.chatText
import io.github.garnonor.octopbot.ui.theme.LocalPalette

/**
 * The text parameter is the source of truth. If a caller does not feed onTextChange back into
 * text, the next recomposition resets the field to the old text, so typing appears not to stick.
 */
@Composable
fun Composer(
    text: String,
    onTextChange: (String) -> Unit,
    images: List<ImageAttachment>,
    onRemoveImage: (ImageAttachment) -> Unit,
    streaming: Boolean,
    dictating: Boolean,
    placeholder: String,
    onPickPhotos: () -> Unit,
    onTakePhoto: () -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onDictate: () -> Unit,
    modifier: Modifier = Modifier,
    allowPhotos: Boolean = true,
    enabled: Boolean = true,
) {
    val palette = LocalPalette.current
    var menuOpen by remember { mutableStateOf(false) }
    // The field keeps its own value (including the selection); it is only reset,
    // with the cursor at the end, when the text is changed from outside.
    var tfv by remember { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }
    // Example: after sending, the caller sets text from "hello" to "". The texts differ, so the
    // field is replaced with an empty value and the cursor at 0. Cursor or selection moves leave
    // the text equal, so they are not overwritten here.
    if (tfv.text != text) tfv = TextFieldValue(text, TextRange(text.length))

    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(palette.raised)
            .border(1.dp, palette.hairline, RoundedCornerShape(28.dp))
            .padding(6.dp),
    ) {
        if (images.isNotEmpty()) {
            LazyRow(
                Modifier.padding(start = 8.dp, top = 6.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each attachment's uri must be unique within images, because LazyRow requires
                // distinct item keys.
                items(images, key = { it.uri }) { image ->
                    Box {
                        AsyncImage(
                            model = image.uri,
                            contentDescription = null,
                            modifier = Modifier
                                .size(64.dp)
                                .clip(RoundedCornerShape(14.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        // A small translucent circle in the thumbnail's top-end corner holds the
                        // remove button, so the icon stays visible over any photo.
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .padding(3.dp)
                                .size(22.dp)
                                .clip(CircleShape)
                                .background(palette.background.copy(alpha = 0.7f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Passes the tapped attachment itself, so removing it from the list is
                            // left to the caller.
                            IconButton(onClick = { onRemoveImage(image) }, modifier = Modifier.size(22.dp)) {
                                Icon(Icons.Rounded.Close, stringResource(R.string.chat_remove_photo), Modifier.size(14.dp), tint = palette.text)
                            }
                        }
                    }
                }
            }
        }

        Row(verticalAlignment = Alignment.Bottom) {
            if (allowPhotos) {
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Rounded.Add, stringResource(R.string.chat_attach), tint = LocalPalette.current.text)
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Each item closes the menu before calling its callback, so the menu is
                        // already dismissed when a picker or camera opens.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.chat_photo_library)) },
                            leadingIcon = { Icon(Icons.Outlined.PhotoLibrary, null, tint = LocalPalette.current.text) },
                            onClick = { menuOpen = false; onPickPhotos() },
                        )
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.chat_take_photo)) },
                            leadingIcon = { Icon(Icons.Outlined.CameraAlt, null, tint = LocalPalette.current.text) },
                            onClick = { menuOpen = false; onTakePhoto() },
                        )
                    }
                }
            }

            // The field box takes all width left over by the buttons. Without the attach button, a
            // 14dp start inset stands in for it.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .padding(start = if (allowPhotos) 0.dp else 14.dp, end = 4.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder sits behind the field in the same box and is shown only while
                // the caller's text is empty. During dictation it shows the listening string
                // instead.
                if (text.isEmpty()) {
                    Text(
                        if (dictating) stringResource(R.string.chat_listening) else placeholder,
                        color = palette.secondary,
                        style = MaterialTheme.typography.bodyLarge.chatText(),
                    )
                }
                // Every change updates the local value so selection moves stay in the field.
                // onTextChange fires only when the characters differ, so the caller is not
                // notified of cursor moves. The field grows to six lines and then scrolls.
                BasicTextField(
                    value = tfv,
                    onValueChange = { newTfv ->
                        tfv = newTfv
                        if (newTfv.text != text) onTextChange(newTfv.text)
                    },
                    enabled = enabled,
                    textStyle = MaterialTheme.typography.bodyLarge.chatText().copy(color = palette.text),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    maxLines = 6,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                )
            }

            // Text made only of spaces, with no images, does not count as content.
            val hasContent = text.isNotBlank() || images.isNotEmpty()
            // The branch order sets priority. Example: enabled, text "hi", not dictating,
            // streaming: Send wins over Stop. With empty text while streaming, Stop is shown.
            // While dictating with content, the button is Stop if streaming, otherwise a filled
            // mic.
            when {
                // When disabled, the button is an inert, unfilled mic whose click does nothing.
                !enabled -> RoundAction(Icons.Rounded.Mic, stringResource(R.string.chat_dictate), filled = false, enabled = false) {}
                hasContent && !dictating -> RoundAction(Icons.Rounded.ArrowUpward, stringResource(R.string.chat_send), filled = true, onClick = onSend)
                streaming -> RoundAction(Icons.Rounded.Stop, stringResource(R.string.chat_stop), filled = true, onClick = onStop)
                else -> RoundAction(Icons.Rounded.Mic, stringResource(R.string.chat_dictate), filled = dictating, onClick = onDictate)
            }
        }
    }
}

/**
 * Draws a 44dp circular icon button. filled swaps the colours: the palette's text colour becomes
 * the fill and the background colour becomes the icon tint.
 */
@Composable
private fun RoundAction(
    icon: ImageVector,
    label: String,
    filled: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    // Clipping comes before background, so the fill is drawn as a circle. The 2dp padding is
    // applied outside the 44dp size.
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .padding(2.dp)
            .size(44.dp)
            .clip(CircleShape)
            .background(if (filled) palette.text else palette.raised),
    ) {
        Icon(icon, contentDescription = label, tint = if (filled) palette.background else palette.text)
    }
}
