package io.github.garnonor.octopbot.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.AppLocale
import io.github.garnonor.octopbot.character.rememberCharacterLibrary
import io.github.garnonor.octopbot.model.Look
import io.github.garnonor.octopbot.model.Timeline
import io.github.garnonor.octopbot.store.UserSettings
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import java.time.ZoneId

/** The back arrow of a top bar. */
@Composable
fun BackButton(onClick: () -> Unit) {
    IconButton(onClick = onClick, content = CommonSlots.backIcon)
}

/**
 * A screen's top bar below the status bar: the [leading] slot (usually a [BackButton]), the [title]
 * taking the remaining width, then the [trailing] actions.
 */
@Composable
fun TopBar(
    modifier: Modifier = Modifier,
    height: Dp = 56.dp,
    leading: @Composable () -> Unit = CommonSlots.emptyContent,
    title: @Composable () -> Unit = CommonSlots.emptyContent,
    trailing: @Composable RowScope.() -> Unit = CommonSlots.emptyRowContent,
) {
    Row(
        modifier.fillMaxWidth().statusBarsPadding().height(height).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Box(Modifier.weight(1f).padding(horizontal = 8.dp)) { title() }
        trailing()
    }
}

/**
 * A question with a confirm and a dismiss button: [title] and [text] over them, [confirm] and
 * [dismiss] as the buttons' labels. The dialog is dismissed before [onConfirm] runs.
 */
@Composable
fun ConfirmDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirm: @Composable RowScope.() -> Unit,
    dismiss: @Composable RowScope.() -> Unit,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                onConfirm()
            }, content = confirm)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = dismiss) },
        title = title,
        text = text,
    )
}

/** A top bar's title: one line, cut with an ellipsis. */
@Composable
fun TopBarTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** A full-width strip of [height] fading from transparent into the background, for lists that scroll under a floating bar. */
@Composable
fun BottomFade(height: Dp, modifier: Modifier = Modifier) {
    val background = LocalPalette.current.background
    Box(
        modifier.fillMaxWidth().height(height)
            .background(Brush.verticalGradient(listOf(Color.Transparent, background))),
    )
}

/** A rounded one-line search input with a search icon; [placeholder] shows while it is empty. */
@Composable
fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    container: Color = LocalPalette.current.surface,
) {
    val palette = LocalPalette.current
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = palette.text),
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        decorationBox = { field ->
            Row(
                Modifier.clip(RoundedCornerShape(12.dp)).background(container)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Search, null, Modifier.size(20.dp), tint = palette.secondary)
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f)) {
                    if (value.isEmpty()) {
                        Text(placeholder, color = palette.secondary, style = MaterialTheme.typography.bodyLarge, maxLines = 1)
                    }
                    field()
                }
            }
        },
    )
}

/** The user's UI preferences (text size, haptics), as [ProvideUiPrefs] last provided them. */
val LocalUiPrefs = staticCompositionLocalOf { UserSettings() }

/** Provides the text size and haptics preferences of [settings] to [content]. */
@Composable
fun ProvideUiPrefs(settings: UserSettings, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalUiPrefs provides settings, content = content)
}

/** This style with its font size and line height scaled to the user's text size. */
@Composable
fun TextStyle.chatText(): TextStyle {
    val scale = LocalUiPrefs.current.textSize.scale
    return copy(fontSize = fontSize * scale, lineHeight = lineHeight * scale)
}

/** The haptics gateway, on or off by the user's haptics preference. */
@Composable
fun rememberHaptics(): Haptics {
    val feedback = LocalHapticFeedback.current
    val enabled = LocalUiPrefs.current.haptics
    return remember(feedback, enabled) { Haptics(feedback, enabled) }
}

/** The accent colour of a bot's look: its ink for the current light or dark theme. */
@Composable
fun accentOf(look: Look): Color = rememberCharacterLibrary().ink(look.color, isSystemInDarkTheme())

/** The accent colour of this look; see [accentOf]. */
@JvmName("lookAccentOf")
@Composable
fun Look.accentOf(): Color = accentOf(this)

/** When [at] was, as the timeline labels it: a time today, "yesterday", or a date. */
@Composable
fun relativeTime(at: Long): String {
    val resources = LocalResources.current
    return Timeline.label(at, System.currentTimeMillis(), ZoneId.systemDefault(), AppLocale.current()) {
        resources.getString(R.string.time_yesterday, it)
    }
}

/** The text of the current app language ([AppLocale.current]); English for any other language. */
fun uiText(hu: String, en: String, de: String, fr: String, pl: String): String =
    when (AppLocale.current().language) {
        "hu" -> hu
        "de" -> de
        "fr" -> fr
        "pl" -> pl
        else -> en
    }
