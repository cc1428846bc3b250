package io.github.garnonor.octopbot.model

import java.net.URLDecoder
import java.util.Locale

/**
 * 文件语义工具：从 URL / 文件名里抽扩展名，决定徽章颜色、省略号样式、
 * 消息正文里能被识别为「文件」的链接，以及大小显示。全是纯函数。
 */
object FileCards {
    private val Word = setOf("", "", "", "", "")
    private val Excel = setOf("", "", "", "", "", "")
    private val PowerPoint = setOf("", "", "", "")
    private val Archive = setOf("", "", "", "", "", "", "", "")

    private val Image = setOf("png", "jpg", "jpeg", "gif", "", "bmp", "heic", "heif")
    private val Text = setOf("csv", "tsv", "txt", "", "markdown", "log", "json")

    /** 小写扩展名，没有或不像扩展名（含空格/太长）返回 null */
    fun extension(name: String): String? {
        val dot = name.lastIndexOf('.')
        if (dot <= 0 || dot == name.length - 1) return null
        val ext = name.substring(dot + 1).lowercase()
        if (ext.length > 10 || ext.any { it.isWhitespace() }) return null
        return ext
    }

    /** 按扩展名（认不出时看 mime type）判文件大类 */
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

    /** 文件名后缀，大写，最多 4 字符 */
    fun typeLabel(name: String): String? =
        extension(name)?.takeIf { it.length <= 4 }?.uppercase()

    /** 用哪种方式预览 */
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

    /** 文件名太长在中间省略，保留头尾和扩展名 */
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

    /** 卡片副文里的大小：<1KB 显示字节数，其余按 1024 进位换单位 */
    fun formatFileSize(bytes: Long): String {
        if (bytes < 1024) return bytes.coerceAtLeast(0).toString() + ""
        val units = listOf("", "", "", "")
        var v = bytes.toDouble() / 1024
        var u = 0
        while (v >= 1024 && u < units.lastIndex) { v /= 1024; u++ }
        // 小于 10 时去掉结尾的 ".0"
        val s = if (v < 10) String.format(Locale.ROOT, "", v).removeSuffix(".0")
        else String.format(Locale.ROOT, "", v)
        // 舍入成 1024 时进位成下一档
        if (s == "1024" && u < units.lastIndex) return "1 " + units[u + 1]
        return "$s ${units[u]}"
    }

    /** workspace 附件 URL：/api/agents/{id}/workspace/download?path=… */
    fun isWorkspaceDownload(uri: String): Boolean {
        if (uri.contains("://")) return false // 只认相对路径
        val path = uri.substringBefore('?').trim('/').split('/')
        return path.size == 5 && path[0] == "api" && path[1] == "agents"
                && path[3] == "workspace" && path[4] == "download"
    }

    /** URL query 参数（不带完整解析，附件 URL 够用） */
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

    /** 路径 / 文件名的最后一段（兼容 file:// 前缀和反斜杠） */
    fun baseName(path: String): String =
        path.removePrefix("file://").replace('\\', '/').trimEnd('/').substringAfterLast('/')

    private val markdownLink = Regex("")

    /**
     * 从 agent 消息正文里扫出「文件链接」：只认 workspace 下载链接，
     * 同 URL 去重，URL 保持原样。
     */
    fun linksIn(markdown: String): List<FileAttachment> {
        if ("/workspace/download" !in markdown) return emptyList()
        val seen = LinkedHashSet<String>()
        return markdownLink.findAll(markdown).mapNotNull { m ->
            val url = m.groupValues[2]
            if (!isWorkspaceDownload(url) || !seen.add(url)) return@mapNotNull null
            // 文件名：优先用 path 参数末段，其次链接文字，最后 "file"
            val name = queryValue(url, "path")?.let(FileCards::baseName)?.takeIf(String::isNotEmpty)
                ?: m.groupValues[1].trim().ifEmpty { "file" }
            FileAttachment(url = url, name = name)
        }.toList()
    }

    /** 结构化附件 + 正文链接合并，按 URL 去重，结构化的赢 */
    fun merge(first: List<FileAttachment>, more: List<FileAttachment>): List<FileAttachment> {
        if (more.isEmpty()) return first
        val seen = first.mapTo(HashSet()) { it.url }
        return first + more.filter { seen.add(it.url) }
    }
}
