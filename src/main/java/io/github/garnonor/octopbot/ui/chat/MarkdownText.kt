/*
 * Renders a Markdown string as Compose text in two passes: parseMarkdown reads the lines once and
 * groups them into MarkdownBlock values, and MarkdownText remembers that list per text and lays
 * out each block by its kind. Heading, paragraph, quote and list-entry text then goes through
 * inline. Its recursive appendInline scanner builds an AnnotatedString with bold, italic,
 * strike-through, code spans and link annotations, styled by InlineStyles. While parsing,
 * paragraph, list and quote lines wait in buffers until a blank line or a different kind of line
 * flushes them. Code blocks skip the inline pass and keep their text as written.
 */
package io.github.garnonor.octopbot.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import io.github.garnonor.octopbot.ui.common.chatText
import io.github.garnonor.octopbot.ui.theme.LocalPalette

/**
 * A reply's Markdown drawn with plain Compose text: headings, paragraphs, bullet and numbered
 * lists, quotes, rules and fenced code blocks; inside a line bold, italic, strike-through, inline
 * code and links. Links open through LocalUriHandler, so file links reach the app's own handler.
 */
@Composable
fun MarkdownText(text: String, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    val body = MaterialTheme.typography.bodyLarge.chatText().copy(color = p.text)
    val styles = InlineStyles(
        code = SpanStyle(fontFamily = FontFamily.Monospace, background = p.raised),
        link = TextLinkStyles(
            SpanStyle(color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline),
        ),
    )
    // Parsed again only when the text changes, e.g. with each streamed delta.
    val blocks = remember(text) { parseMarkdown(text) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (block in blocks) {
            when (block) {
                is MarkdownBlock.Heading -> Text(
                    inline(block.text, styles),
                    style = when (block.level) {
                        // Levels 3 to 6 all fall to titleSmall, so "#### Notes" looks the same as
                        // "### Notes".
                        1 -> MaterialTheme.typography.titleLarge
                        2 -> MaterialTheme.typography.titleMedium
                        else -> MaterialTheme.typography.titleSmall
                    }.copy(fontWeight = FontWeight.SemiBold, color = p.text),
                )
                is MarkdownBlock.Paragraph -> Text(inline(block.text, styles), style = body)
                is MarkdownBlock.Code -> Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(p.raised)
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                ) {
                    // Code keeps its own line breaks and scrolls sideways instead of wrapping.
                    Text(
                        block.code,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontFamily = FontFamily.Monospace,
                            color = p.text,
                        ),
                        softWrap = false,
                    )
                }
                is MarkdownBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
                    // The row's IntrinsicSize.Min height is what lets fillMaxHeight stretch this
                    // 3dp bar to the height of the quote text.
                    Box(Modifier.width(3.dp).fillMaxHeight().clip(RoundedCornerShape(2.dp)).background(p.hairline))
                    Spacer(Modifier.width(10.dp))
                    Text(inline(block.text, styles), style = body.copy(color = p.secondary))
                }
                is MarkdownBlock.Items -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (item in block.items) {
                        // Each depth step indents by 16dp; an entry of depth 2 starts 32dp in.
                        Row(Modifier.padding(start = (item.depth * 16).dp)) {
                            Text(item.marker, style = body.copy(color = p.secondary))
                            Spacer(Modifier.width(8.dp))
                            Text(inline(item.text, styles), style = body)
                        }
                    }
                }
                MarkdownBlock.Rule -> HorizontalDivider(color = p.hairline)
            }
        }
    }
}

/** The span styles of inline code and links. */
private class InlineStyles(val code: SpanStyle, val link: TextLinkStyles)

/** One block of a Markdown text. */
internal sealed interface MarkdownBlock {
    class Heading(val level: Int, val text: String) : MarkdownBlock
    class Paragraph(val text: String) : MarkdownBlock
    class Code(val code: String) : MarkdownBlock
    class Quote(val text: String) : MarkdownBlock
    class Items(val items: List<Item>) : MarkdownBlock
    data object Rule : MarkdownBlock

    /** A list entry: "•" or its number, the text, and how deeply it is indented. */
    class Item(val marker: String, val text: String, val depth: Int)
}

/**
 * Up to three leading spaces, one to six '#', at least one space, then the title with any closing
 * '#' run and trailing spaces trimmed: "## Setup ##" gives "##" and "Setup". "#Setup", with no
 * space, stays paragraph text.
 */
private val HEADING = Regex("^\\s{0,3}(#{1,6})\\s+(.*?)\\s*#*\\s*$")
/**
 * Three or more of the same '-', '*' or '_', with spaces allowed between them; the backreference
 * rejects a mix such as "-*-".
 */
private val RULE = Regex("^\\s{0,3}([-*_])(\\s*\\1){2,}\\s*$")
/**
 * Any leading whitespace, then '-', '*', '+' or one to nine digits ending in '.' or ')', then
 * whitespace and the entry text; group 1 keeps the indent that sets the depth.
 */
private val ITEM = Regex("^(\\s*)([-*+]|\\d{1,9}[.)])\\s+(.*)$")
/**
 * The optional single space after '>' is dropped along with the marker, so "> hi" gives "hi".
 */
private val QUOTE = Regex("^\\s{0,3}>\\s?(.*)$")
/**
 * Used with find, so only the start of the line has to match and a language tag after the fence is
 * ignored.
 */
private val FENCE = Regex("^\\s{0,3}(```|~~~)")

/** Splits [text] into blocks. An unclosed code fence, as while a reply streams, runs to the end. */
internal fun parseMarkdown(text: String): List<MarkdownBlock> {
    val blocks = mutableListOf<MarkdownBlock>()
    val paragraph = mutableListOf<String>()
    val items = mutableListOf<MarkdownBlock.Item>()
    val quote = mutableListOf<String>()
    // Each branch below flushes the other buffers before adding to its own, so at most one buffer
    // holds lines when this runs.
    fun flush() {
        if (paragraph.isNotEmpty()) blocks += MarkdownBlock.Paragraph(paragraph.joinToString("\n"))
        if (items.isNotEmpty()) blocks += MarkdownBlock.Items(items.toList())
        if (quote.isNotEmpty()) blocks += MarkdownBlock.Quote(quote.joinToString("\n"))
        paragraph.clear()
        items.clear()
        quote.clear()
    }
    // lines() splits on \n, \r\n and \r; an empty text gives one blank line and so no blocks.
    val lines = text.lines()
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        // All four matches are tried up front, and the order of the when branches decides which
        // one wins: fence, blank, rule, heading, list entry, quote, continuation, paragraph.
        val fence = FENCE.find(line)
        val heading = HEADING.matchEntire(line)
        val item = ITEM.matchEntire(line)
        val quoted = QUOTE.matchEntire(line)
        when {
            fence != null -> {
                flush()
                val mark = fence.groupValues[1]
                val code = mutableListOf<String>()
                // Skips the opening fence line; the i++ at the loop's end skips the closing line.
                // The close must start with the same mark after any indent, so a tilde fence does
                // not close a backtick fence. A fence, "val x = 1" and a closing fence give
                // Code("val x = 1").
                i++
                while (i < lines.size && !lines[i].trimStart().startsWith(mark)) code += lines[i++]
                blocks += MarkdownBlock.Code(code.joinToString("\n"))
            }
            line.isBlank() -> flush()
            // Checked before list entries because "- - -" also matches ITEM.
            RULE.matches(line) -> {
                flush()
                blocks += MarkdownBlock.Rule
            }
            heading != null -> {
                flush()
                blocks += MarkdownBlock.Heading(heading.groupValues[1].length, heading.groupValues[2])
            }
            item != null -> {
                // Consecutive entries collect into one Items block; an entry straight after a
                // paragraph or quote starts a new block.
                if (paragraph.isNotEmpty() || quote.isNotEmpty()) flush()
                val marker = item.groupValues[2]
                // A tab counts as four spaces and every two spaces make one level, so "    - x"
                // has depth 2. Numbers are kept as written with ')' turned into '.', so "3)" shows
                // as "3."; every bullet shows "•".
                val indent = item.groupValues[1].replace("\t", "    ").length
                items += MarkdownBlock.Item(
                    marker = if (marker[0].isDigit()) marker.dropLast(1) + "." else "•",
                    text = item.groupValues[3],
                    depth = indent / 2,
                )
            }
            quoted != null -> {
                if (paragraph.isNotEmpty() || items.isNotEmpty()) flush()
                // Consecutive quoted lines join with newlines into one Quote; only inline marks
                // are parsed inside it.
                quote += quoted.groupValues[1]
            }
            // An indented line under a list entry continues that entry.
            items.isNotEmpty() && line.first().isWhitespace() -> {
                // line.first() cannot fail here because blank lines were handled above. "- a"
                // followed by "  b" becomes the entry "a b"; an indented line that matches ITEM
                // becomes a nested entry instead.
                val last = items.removeAt(items.lastIndex)
                items += MarkdownBlock.Item(last.marker, last.text + " " + line.trim(), last.depth)
            }
            else -> {
                // Paragraph lines are later joined with newlines, so each source line break stays
                // a line break on screen.
                if (items.isNotEmpty() || quote.isNotEmpty()) flush()
                paragraph += line
            }
        }
        i++
    }
    flush()
    return blocks
}

private fun inline(text: String, styles: InlineStyles): AnnotatedString =
    buildAnnotatedString { appendInline(text, styles, links = true) }

/**
 * A backslash before one of these characters emits that character literally, so "\*" shows '*';
 * before any other character the backslash stays.
 */
private const val ESCAPABLE = "\\`*_{}[]()#+-.!~>|"

/** Appends [text] with its inline marks; [links] is false inside a link's own label. */
private fun AnnotatedString.Builder.appendInline(text: String, styles: InlineStyles, links: Boolean) {
    // Unmarked characters gather here and are appended just before each styled span, which keeps
    // the output in source order.
    val plain = StringBuilder()
    fun flushPlain() {
        if (plain.isNotEmpty()) append(plain.toString())
        plain.clear()
    }
    // Wraps the text between a mark at i and its closing twin in style and gives the index after
    // it; null when there is none.
    fun marked(i: Int, mark: String, style: SpanStyle): Int? {
        val start = i + mark.length
        // Takes the first occurrence of the mark after the opener: "**bold** x" at i=0 gives start
        // 2, end 6, inner "bold" and a result of 8.
        val end = text.indexOf(mark, start)
        // end is -1 when there is no closer, and equals start for an empty pair such as "****".
        if (end <= start) return null
        val inner = text.substring(start, end)
        // "5 * 3 * 2" is no emphasis: the marked text may not start or end with a space.
        if (inner.first().isWhitespace() || inner.last().isWhitespace()) return null
        // snake_case words keep their underscores.
        if (mark[0] == '_' && end + mark.length < text.length && text[end + mark.length].isLetterOrDigit()) return null
        flushPlain()
        withStyle(style) { appendInline(inner, styles, links) }
        return end + mark.length
    }
    var i = 0
    while (i < text.length) {
        val c = text[i]
        // next is where scanning resumes after a recognised construct, or null to keep c as plain
        // text.
        val next: Int? = when {
            c == '\\' && i + 1 < text.length && text[i + 1] in ESCAPABLE -> {
                plain.append(text[i + 1])
                i + 2
            }
            c == '`' -> {
                val end = text.indexOf('`', i + 1)
                // With no closing backtick, or an empty pair, the backtick stays literal; the
                // content of a code span is not scanned for other marks.
                if (end > i + 1) {
                    flushPlain()
                    withStyle(styles.code) { append(text.substring(i + 1, end)) }
                    end + 1
                } else {
                    null
                }
            }
            // Double marks are tried before single ones so that "**" is not read as two italics; a
            // double mark without a closer leaves its first character plain and the scan moves on
            // by one.
            text.startsWith("**", i) -> marked(i, "**", SpanStyle(fontWeight = FontWeight.Bold))
            text.startsWith("__", i) -> marked(i, "__", SpanStyle(fontWeight = FontWeight.Bold))
            text.startsWith("~~", i) -> marked(i, "~~", SpanStyle(textDecoration = TextDecoration.LineThrough))
            c == '*' -> marked(i, "*", SpanStyle(fontStyle = FontStyle.Italic))
            // An opening '_' must not follow a letter or digit; together with the check in marked,
            // this keeps snake_case words whole.
            c == '_' && (i == 0 || !text[i - 1].isLetterOrDigit()) ->
                marked(i, "_", SpanStyle(fontStyle = FontStyle.Italic))
            links && (c == '[' || (c == '!' && text.startsWith("![", i))) -> {
                // [label](target), or ![alt](target) for an image, which is shown as its link.
                val open = if (c == '!') i + 1 else i
                // open is the index of '['; the label runs to the first "](" after it and the
                // target to the first ')' after that.
                val close = text.indexOf("](", open)
                val end = if (close > open) text.indexOf(')', close + 2) else -1
                if (close > open && end > close) {
                    // Only the part before the first space is the target, so [a](b "c") links to
                    // b.
                    val target = text.substring(close + 2, end).trim().substringBefore(' ')
                    flushPlain()
                    withLink(LinkAnnotation.Url(target, styles.link)) {
                        // The label is scanned again with links off, so it can be bold or italic
                        // but cannot hold another link.
                        appendInline(text.substring(open + 1, close), styles, links = false)
                    }
                    end + 1
                } else {
                    null
                }
            }
            // Tried only while links is true, so an address inside a link label stays plain text.
            links && (text.startsWith("https://", i) || text.startsWith("http://", i)) -> {
                // A bare address runs to the next space; closing punctuation stays outside it.
                var end = i
                while (end < text.length && !text[end].isWhitespace()) end++
                while (end > i && text[end - 1] in ".,;:!?)]>'\"") end--
                val url = text.substring(i, end)
                flushPlain()
                withLink(LinkAnnotation.Url(url, styles.link)) { append(url) }
                end
            }
            else -> null
        }
        if (next == null) {
            plain.append(c)
            i++
        } else {
            i = next
        }
    }
    flushPlain()
}
