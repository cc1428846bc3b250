/*
 * Renders a message's attachments as cards: one attachment as a wide card, several in a horizontal
 * lazy row keyed by URL. Each card derives a preview kind from the name and MIME type, asks
 * AttachmentActions for the size when it is missing, and then loads a preview on Dispatchers.IO.
 * The preview is a sampled image, the first PDF page or the first lines of text, and it is kept in
 * a process-wide LruCache keyed by URL. The card shows the image alone, a preview strip above the
 * file row, or only the file row. A tap opens the file, or the image viewer for images; a long
 * press opens a menu to open with, share or save. A failure while loading a preview only leaves
 * the card without one.
 */
package io.github.garnonor.octopbot.ui.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.LruCache
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.model.FileAttachment
import io.github.garnonor.octopbot.model.FileCards
import io.github.garnonor.octopbot.model.FileKind
import io.github.garnonor.octopbot.model.FilePreview
import io.github.garnonor.octopbot.ui.common.rememberHaptics
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The attachments block: a single attachment as its own card, several as a horizontal strip of
 * cards.
 */
@Composable
fun AttachmentStrip(
    files: List<FileAttachment>,
    actions: AttachmentActions,
    modifier: Modifier = Modifier,
) {
    // A lone attachment gets the wide layout and the caller's modifier; in the strip every card
    // has a fixed width and the modifier goes on the LazyRow instead.
    if (files.size == 1) {
        AttachmentCard(
            attachment = files[0],
            actions = actions,
            wide = true,
            modifier = modifier,
        )
    } else {
        LazyRow(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by URL keeps each card's remembered size and menu state with its file when
            // the list changes; LazyRow needs the keys to be unique, so two attachments with the
            // same URL in one list would fail.
            items(files, key = { it.url }) { file ->
                AttachmentCard(attachment = file, actions = actions, wide = false)
            }
        }
    }
}

// The largest files that get a preview; anything bigger shows only the file row.
private const val MAX_IMAGE_BYTES = 30L * 1024 * 1024
/**
 * 20 MiB, that is 20,971,520 bytes; unlike images, a PDF whose size is unknown gets no preview at
 * all.
 */
private const val MAX_PDF_BYTES = 20L * 1024 * 1024
/**
 * 1 MiB (1,048,576 bytes) for text; here too an unknown size means no preview.
 */
private const val MAX_TEXT_BYTES = 1L * 1024 * 1024

// Finished previews, kept in the process's memory by attachment URL.
private val previewCache = LruCache<String, PreviewContent>(24)

@Composable
internal fun AttachmentCard(
    attachment: FileAttachment,
    actions: AttachmentActions,
    wide: Boolean,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    val haptics = rememberHaptics()

    // The preview kind is computed again only when the name or MIME type changes, not on every
    // recomposition.
    val kind = remember(attachment.name, attachment.mime) {
        FileCards.preview(attachment.name, attachment.mime)
    }
    // Keyed by URL, so a reused card starts again from the new attachment's own size, which may be
    // null.
    var size by remember(attachment.url) { mutableStateOf(attachment.size) }

    // The size is needed to check the weight before a preview; it is not requested for images.
    LaunchedEffect(attachment.url) {
        // Images skip this request because their weight check already passes when the size is
        // unknown.
        if (size == null && kind != FilePreview.Image) {
            size = actions.size(attachment)
        }
    }

    // An image is decoded to about its width on screen, not at full size.
    val targetPx = with(LocalDensity.current) { 320.dp.roundToPx().coerceAtMost(1080) }

    // The producer restarts when the URL or the size changes, so a size that arrives later through
    // the effect above runs the weight check again and can then allow a PDF or text preview.
    val preview by produceState(
        initialValue = previewCache.get(attachment.url),
        attachment.url,
        size,
    ) {
        // The initial value stays from the card's first file, so the value is taken again for this
        // url; a cache hit requests and decodes no file.
        value = previewCache.get(attachment.url)
        if (value != null) return@produceState
        // A 25 MiB image passes this check and so does an image of unknown size; a 25 MiB PDF
        // fails, and so does a PDF or text file whose size is still null.
        val weightOk = when (kind) {
            FilePreview.Image -> size == null || size!! <= MAX_IMAGE_BYTES
            FilePreview.Pdf -> size != null && size!! <= MAX_PDF_BYTES
            FilePreview.Text -> size != null && size!! <= MAX_TEXT_BYTES
            FilePreview.None -> false
        }
        if (!weightOk) return@produceState
        // With no local file there is no preview, and the card falls back to the file row.
        val file = actions.previewFile(attachment) ?: return@produceState
        val loaded = withContext(Dispatchers.IO) { loadPreviewOrNull(kind, file, targetPx) }
        // Only successful previews are cached, so a failed load is tried again the next time the
        // producer runs.
        if (loaded != null) previewCache.put(attachment.url, loaded)
        value = loaded
    }

    var menu by remember { mutableStateOf(false) }
    // In a light theme the card is white with a light shadow; in a dark one it takes the surface colour.
    val cardShape = RoundedCornerShape(14.dp)
    // A background luminance above 0.5 counts as a light theme; DocumentGlyph uses the same test
    // for its sheet colour.
    val lightScheme = palette.background.luminance() > 0.5f
    val cardModifier = Modifier
        .combinedClickable(
            onClick = {
                if (kind == FilePreview.Image) actions.openImage(attachment) else actions.open(attachment)
            },
            onLongClick = {
                haptics.longPress()
                menu = true
            },
        )
    // The shadow is applied before clip, so it is drawn outside the rounded card and is not cut
    // off.
    val shadowModifier = if (lightScheme) {
        Modifier.shadow(
            elevation = 2.dp,
            shape = cardShape,
            clip = false,
            ambientColor = Color(0x14000000),
            spotColor = Color(0x1F000000),
        )
    } else {
        Modifier
    }

    Box(modifier = modifier) {
        val image = preview as? PreviewContent.Picture
        // An image with a decoded bitmap is shown on its own, without a file row; until that
        // bitmap exists, an image card falls through to the plain file row.
        if (kind == FilePreview.Image && image != null) {
            // The aspect ratio is bounded, so very tall and very wide images are not stretched.
            val aspect = (image.bitmap.width.toFloat() / image.bitmap.height.toFloat())
                .coerceIn(0.6f, 2.4f)
            Image(
                bitmap = image.bitmap,
                contentDescription = attachment.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .then(if (wide) Modifier.widthIn(max = 320.dp) else Modifier.width(240.dp))
                    .aspectRatio(aspect)
                    .clip(RoundedCornerShape(16.dp))
                    .border(1.dp, palette.hairline, RoundedCornerShape(16.dp))
                    .then(cardModifier),
            )
        } else if (preview != null) {
            // The preview strip (a PDF page or lines of text) above the file row.
            Column(
                modifier = Modifier
                    .width(if (wide) 300.dp else 240.dp)
                    .then(shadowModifier)
                    .clip(cardShape)
                    .background(if (lightScheme) Color.White else palette.surface)
                    .border(1.dp, palette.hairline, cardShape)
                    .then(cardModifier),
            ) {
                // Image kinds are handled above, so here a Picture is a PDF page and an Excerpt is
                // text.
                when (val content = preview) {
                    is PreviewContent.Picture -> Image(
                        bitmap = content.bitmap,
                        contentDescription = null,
                        // The page is pinned to the top and cropped to the strip's height.
                        contentScale = ContentScale.Crop,
                        alignment = Alignment.TopCenter,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(168.dp)
                            .background(Color.White),
                    )
                    is PreviewContent.Excerpt -> Text(
                        text = content.lines.joinToString("\n"),
                        color = palette.secondary,
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 15.sp,
                        ),
                        overflow = TextOverflow.Clip,
                        softWrap = false,
                        maxLines = 6,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(palette.raised)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    )
                    // A delegated state property cannot be smart-cast, so the when must also cover
                    // null to be exhaustive.
                    null -> Unit
                }
                // A hairline divider separates the preview strip from the file row.
                Box(Modifier.fillMaxWidth().height(1.dp).background(palette.hairline))
                // The caption reads the same size state, so it updates when the fetched size
                // arrives.
                FileRow(attachment, size, modifier = Modifier.fillMaxWidth())
            }
        } else {
            // No preview: only the file row.
            FileRow(
                attachment = attachment,
                size = size,
                modifier = Modifier
                    .then(
                        if (wide) {
                            // A wide card with no preview sizes to its content between 200 and 320
                            // dp.
                            Modifier.widthIn(min = 200.dp, max = 320.dp)
                        } else {
                            Modifier.width(240.dp)
                        },
                    )
                    .then(shadowModifier)
                    .clip(cardShape)
                    .background(if (lightScheme) Color.White else palette.surface)
                    .border(1.dp, palette.hairline, cardShape)
                    .then(cardModifier),
            )
        }

        // The menu is anchored to the surrounding Box, so it opens at the card whatever layout was
        // chosen above.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            FileMenuItem(
                icon = Icons.AutoMirrored.Rounded.OpenInNew,
                label = stringResource(R.string.file_open_with),
                dismiss = { menu = false },
                onClick = { actions.open(attachment) },
            )
            FileMenuItem(
                icon = Icons.Rounded.Share,
                label = stringResource(R.string.file_share),
                dismiss = { menu = false },
                onClick = { actions.share(attachment) },
            )
            // Q is API 29; the save item's wording is chosen by the platform version the app runs
            // on.
            val saveLabel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                R.string.file_save
            } else {
                R.string.file_save_to
            }
            FileMenuItem(
                icon = Icons.Rounded.Download,
                label = stringResource(saveLabel),
                dismiss = { menu = false },
                onClick = { actions.save(attachment) },
            )
        }
    }
}

/** The file row: an icon, the name ellipsized in the middle, and a caption with the size or type. */
@Composable
private fun FileRow(attachment: FileAttachment, size: Long?, modifier: Modifier) {
    val palette = LocalPalette.current
    // The type label is used twice: in the glyph's badge and as the caption's fallback.
    val typeLabel = remember(attachment.name) { FileCards.typeLabel(attachment.name) }

    Row(
        modifier = modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph takes FileCards.kind, a FileKind that supplies the badge colour; this is a
        // different value from the FilePreview kind used for loading.
        DocumentGlyph(kind = FileCards.kind(attachment.name, attachment.mime), label = typeLabel)
        Spacer(Modifier.width(12.dp))
        // fill = false lets the column shrink to its text but still bounds it to the space left,
        // so the name can ellipsize instead of pushing the row wider.
        Column(Modifier.weight(1f, fill = false)) {
            Text(
                text = remember(attachment.name) { FileCards.middleEllipsis(attachment.name) },
                color = palette.text,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The caption prefers the formatted size, then the type label, then a generic file
            // string when both are null.
            Text(
                text = size?.let(FileCards::formatFileSize) ?: typeLabel
                    ?: stringResource(R.string.file_kind_file),
                color = palette.secondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
            )
        }
    }
}

/**
 * A document glyph: a sheet with a folded corner and a coloured badge that carries the type
 * label.
 */
@Composable
private fun DocumentGlyph(kind: FileKind, label: String?) {
    val palette = LocalPalette.current
    // The sheet is white in a light theme and takes the raised colour in a dark one, so it stands
    // out from the card.
    val sheet = if (palette.background.luminance() > 0.5f) Color.White else palette.raised
    val edge = palette.hairline
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = TextStyle(
        color = Color.White,
        fontSize = 8.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.2.sp,
    )
    Canvas(Modifier.size(width = 34.dp, height = 42.dp)) {
        val w = size.width
        val h = size.height
        // The fold is 30% of the width, about 10.2 dp on the 34 dp canvas, and it is cut at 45
        // degrees.
        val fold = w * 0.30f
        val corner = 4.dp.toPx()

        // The sheet, with its top-right corner cut off.
        val path = Path().apply {
            moveTo(corner, 0f)
            lineTo(w - fold, 0f)
            lineTo(w, fold)
            lineTo(w, h - corner)
            quadraticTo(w, h, w - corner, h)
            lineTo(corner, h)
            quadraticTo(0f, h, 0f, h - corner)
            lineTo(0f, corner)
            quadraticTo(0f, 0f, corner, 0f)
            close()
        }

        // The badge in the type's colour across the lower part of the sheet.
        val badgeTop = h * 0.56f
        drawPath(path, sheet)
        // Clipping to the sheet path makes the badge follow the rounded bottom corners instead of
        // drawing a square rectangle.
        clipPath(path) {
            drawRect(
                color = Color(kind.argb),
                topLeft = Offset(0f, badgeTop),
                size = Size(w, h - badgeTop),
            )
        }
        // The outline is drawn after the badge so the edge stays visible over the coloured part.
        drawPath(path, edge, style = Stroke(width = 1.dp.toPx()))

        // The folded top-right corner.
        val foldCorner = Path().apply {
            moveTo(w - fold, 0f)
            lineTo(w - fold, fold)
            lineTo(w, fold)
            close()
        }
        // The fold is a filled triangle in the edge colour, lying under the diagonal cut.
        drawPath(foldCorner, edge)

        // The label, centred on the badge below.
        if (label != null) {
            // The label is measured on each draw and centred horizontally on the sheet and
            // vertically within the badge.
            val measured = textMeasurer.measure(label, labelStyle)
            drawText(
                textLayoutResult = measured,
                topLeft = Offset(
                    x = (w - measured.size.width) / 2f,
                    y = badgeTop + (h - badgeTop - measured.size.height) / 2f,
                ),
            )
        }
    }
}

/** An attachment menu item: it closes the menu first, then runs the action. */
@Composable
private fun FileMenuItem(
    icon: ImageVector,
    label: String,
    dismiss: () -> Unit,
    onClick: () -> Unit,
) {
    // Dismissing before the action closes the menu even if the action starts another screen or
    // throws.
    DropdownMenuItem(
        text = { Text(label) },
        onClick = {
            dismiss()
            onClick()
        },
        leadingIcon = { Icon(icon, null) },
    )
}

/** Preview-loading failures yield no preview instead of propagating. */
private fun loadPreviewOrNull(
    previewKind: FilePreview,
    local: File,
    targetPx: Int,
): PreviewContent? = runCatching { loadPreview(previewKind, local, targetPx) }.getOrNull()

/**
 * Builds the preview for the file's kind: the image, the first PDF page or the first lines of
 * text. Blocking I/O: call it on Dispatchers.IO.
 */
private fun loadPreview(kind: FilePreview, file: File, targetPx: Int): PreviewContent? =
    when (kind) {
        // Both pictures are decoded or rendered at about targetPx wide, which keeps the bitmaps in
        // the cache small.
        FilePreview.Image -> decodeSampled(file, targetPx)?.let { PreviewContent.Picture(it.asImageBitmap()) }
        FilePreview.Pdf -> firstPdfPage(file, targetPx)?.let { PreviewContent.Picture(it.asImageBitmap()) }
        // The text preview takes up to 6 lines, each cut to 160 characters; if all of them are
        // blank, the result is null and there is no preview. useLines closes the reader.
        FilePreview.Text -> file.bufferedReader().useLines { lines ->
            lines
                .take(6)
                .map { it.take(160) }
                .toList()
                .takeIf { list -> list.any(String::isNotBlank) }
                ?.let(PreviewContent::Excerpt)
        }
        // Kinds without a preview yield null here, although the weight check has already stopped
        // them before a file is requested.
        FilePreview.None -> null
    }

/**
 * Reads only the bounds first, then decodes with inSampleSize set to the largest power of two
 * that keeps the width at least targetPx.
 */
private fun decodeSampled(file: File, targetPx: Int): Bitmap? {
    // The first pass reads only the dimensions and allocates no pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    // A file that BitmapFactory cannot read as an image leaves non-positive bounds, so it gets no
    // preview.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

    var sample = 1
    // With width 4000 and targetPx 960: 4000/2 = 2000 ≥ 960 gives 2, 4000/4 = 1000 ≥ 960 gives 4,
    // 4000/8 = 500 stops, so the decoded width is 1000.
    while (bounds.outWidth / (sample * 2) >= targetPx) sample *= 2

    return BitmapFactory.decodeFile(
        file.path,
        BitmapFactory.Options().apply { inSampleSize = sample },
    )
}

// Renders the first PDF page targetPx wide on a white background; the height is at most twice
// the width.
private fun firstPdfPage(file: File, targetPx: Int): Bitmap? =
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            if (renderer.pageCount == 0) {
                // This returns null from the PdfRenderer lambda, and that null becomes the result
                // of the outer use as well; both resources are still closed.
                return@use null
            }
            // For a 595×842 page at targetPx 960, the height is 960 × 842 / 595 ≈ 1358; a 100×1000
            // page would give 9600, which is capped at 1920.
            renderer.openPage(0).use { page ->
                val height = (targetPx * page.height.toFloat() / page.width).toInt()
                    .coerceIn(1, targetPx * 2)
                val bitmap = Bitmap.createBitmap(targetPx, height, Bitmap.Config.ARGB_8888)
                // The bitmap starts white, so parts of the page that rendering leaves unpainted
                // show white rather than transparent.
                bitmap.eraseColor(android.graphics.Color.WHITE)
                // With no clip and no transform, the renderer scales the page to fill the whole
                // bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmap
            }
        }
    }
