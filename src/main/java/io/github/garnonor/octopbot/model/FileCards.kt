package io.github.garnonor.octopbot.model

import java.net.URLDecoder
import java.util.Locale

/**
 * File helpers: take the extension from a URL or file name, and decide the badge color, the
 * ellipsis style, which links in a message body count as files, and how sizes are shown.
 * All are pure functions.
 */
object FileCards {
    private val Word = setOf("", "", "", "", "")
    private val Excel = setOf("", "", "", "", "", "")
    private val PowerPoint = setOf("", "", "", "")
    private val Archive = setOf("", "", "", "", "", "", "", "")

    private val Image = setOf("png", "jpg", "jpeg", "gif", "", "bmp", "heic", "heif")
    private val Text = setOf("csv", "tsv", "txt", "", "markdown", "log", "json")

    /** The lower-case extension, or null when there is none or it has whitespace or is too long. */
    fun extension(name: String): String? {
        val dot = name.lastIndexOf('.')
        if (dot <= 0 || dot == name.length - 1) return null
        val ext = name.substring(dot + 1).lowercase()
        if (ext.length > 10 || ext.any { it.isWhitespace() }) return null
        return ext
    }

    /** The file's broad kind, by extension (by MIME type when the extension is not recognized). */
    fun kind(name: String, mime: String? = null): FileKind {
        val ext = extension(name)
        when {
            ext == "pdf" -> return FileKind.Pdf
            ext in Word -> return FileKind.Word
            ext in Excel -> return FileKind.Excel
            ext in PowerPoint -> return FileKind.PowerPoint
            ext in Archive -> return FileKind.Archive
        }
        when (mime.orEmpty().lowercase()) {
            "application/pdf" -> return FileKind.Pdf
            "application/msword" -> return FileKind.Word
            "text/csv" -> return FileKind.Excel
        }
        val m = mime.orEmpty().lowercase()
        return when {
            "wordprocessing" in m -> FileKind.Word
            "spreadsheet" in m || "excel" in m -> FileKind.Excel
            "presentation" in m || "powerpoint" in m -> FileKind.PowerPoint
            "zip" in m || "compressed" in m || "" in m || "" in m
                || "" in m -> FileKind.Archive
            else -> FileKind.Other
        }
    }

    /** The file name's extension in upper case, at most 4 characters. */
    fun typeLabel(name: String): String? =
        extension(name)?.takeIf { it.length <= 4 }?.uppercase()

    /** How the file is previewed. */
    fun preview(name: String, mime: String? = null): FilePreview {
        val ext = extension(name)
        val m = mime.orEmpty().lowercase()
        val image = ext in Image || (ext == null && m.startsWith("image/") && m != "image/svg+xml")
        if (image) return FilePreview.Image
        val pdf = ext == "pdf" || (ext == null && m == "application/pdf")
        if (pdf) return FilePreview.Pdf
        val textual = ext in Text || (ext == null && m.startsWith("text/"))
        if (textual) return FilePreview.Text
        return FilePreview.None
    }

    /** Shortens a long file name in the middle, keeping its start, its end and the extension. */
    fun middleEllipsis(name: String, max: Int = 26): String {
        val cps = name.codePoints().toArray()
        if (cps.size <= max) return name
        val ext = extension(name)?.let { ".${name.substring(name.lastIndexOf('.') + 1)}" }.orEmpty()
        val stem = cps.copyOfRange(0, cps.size - ext.codePointCount(0, ext.length))
        val budget = max - ext.codePointCount(0, ext.length) - 1
        if (budget < 2) return (String(cps, 0, max - 1)) + ""
        val tail = minOf(4, budget / 3)
        val head = budget - tail
        return String(stem, 0, head) + "" + String(stem, stem.size - tail, tail) + ext
    }

    /** The size in the card's subtitle: bytes below 1 KB, otherwise a larger unit at every 1024. */
    fun formatFileSize(bytes: Long): String {
        if (bytes < 1024) return bytes.coerceAtLeast(0).toString() + ""
        val units = listOf("", "", "", "")
        var v = bytes.toDouble() / 1024
        var u = 0
        while (v >= 1024 && u < units.lastIndex) { v /= 1024; u++ }
        // Below 10 a trailing ".0" is dropped.
        val s = if (v < 10) String.format(Locale.ROOT, "", v).removeSuffix(".0")
        else String.format(Locale.ROOT, "", v)
        // A value that rounds to 1024 moves up to the next unit.
        if (s == "1024" && u < units.lastIndex) return "1 " + units[u + 1]
        return "$s ${units[u]}"
    }

    /** A workspace attachment URL: /api/agents/{id}/workspace/download?path=… */
    fun isWorkspaceDownload(uri: String): Boolean {
        if (uri.contains("://")) return false // Only relative paths count.
        val path = uri.substringBefore('?').trim('/').split('/')
        return path.size == 5 && path[0] == "api" && path[1] == "agents"
                && path[3] == "workspace" && path[4] == "download"
    }

    /** A URL query parameter (no full parsing, which is enough for attachment URLs). */
    fun queryValue(url: String, key: String): String? {
        val query = url.substringAfter('?', "").substringBefore('#')
        if (query.isEmpty()) return null
        for (pair in query.split('&')) {
            val eq = pair.indexOf('=')
            val k = if (eq < 0) pair else pair.substring(0, eq)
            if (k != key) continue
            val v = if (eq < 0) "" else pair.substring(eq + 1)
            return runCatching { URLDecoder.decode(v, "UTF-8") }.getOrNull()
        }
        return null
    }

    /** The last segment of a path or file name (a file:// prefix and backslashes are handled). */
    fun baseName(path: String): String =
        path.removePrefix("file://").replace('\\', '/').trimEnd('/').substringAfterLast('/')

    private val markdownLink = Regex("")

    /**
     * The file links in an agent message body: only workspace download links count, each URL is
     * taken once, and URLs are kept as they are.
     */
    fun linksIn(markdown: String): List<FileAttachment> {
        if ("/workspace/download" !in markdown) return emptyList()
        val seen = LinkedHashSet<String>()
        return markdownLink.findAll(markdown).mapNotNull { m ->
            val url = m.groupValues[2]
            if (!isWorkspaceDownload(url) || !seen.add(url)) return@mapNotNull null
            // The name: the last segment of the path parameter, else the link text, else "file".
            val name = queryValue(url, "path")?.let(FileCards::baseName)?.takeIf(String::isNotEmpty)
                ?: m.groupValues[1].trim().ifEmpty { "file" }
            FileAttachment(url = url, name = name)
        }.toList()
    }

    /** Structured attachments merged with the body's links, one per URL; the structured one wins. */
    fun merge(first: List<FileAttachment>, more: List<FileAttachment>): List<FileAttachment> {
        if (more.isEmpty()) return first
        val seen = first.mapTo(HashSet()) { it.url }
        return first + more.filter { seen.add(it.url) }
    }
}
