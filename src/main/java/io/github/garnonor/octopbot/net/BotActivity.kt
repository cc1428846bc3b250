package io.github.garnonor.octopbot.net

import kotlinx.serialization.json.JsonElement

/**
 * Pure, network-free reads of two read-only surfaces:
 *
 * - the upcoming jobs list → [upcoming], the home dashboard's "what the bot will do next".
 * - the library listing → [library] / [grouped] / [kind], the files browser.
 *
 * Every field is read defensively: a missing or mistyped key is skipped, never thrown, so one odd
 * entry does not blank the whole dashboard or the library.
 */
object BotActivity {
    /** How many scheduled entries the dashboard shows first. */
    const val FIRST_SHOWN = 5

    /** A scheduled job from the upcoming jobs list. */
    data class UpcomingJob(
        val id: String,
        val name: String,
        val enabled: Boolean,
        /** Plain-English cadence, e.g. "Daily at 09:00". Empty when absent. */
        val schedule: String,
        /** Whether [enabled] can be toggled from the phone (`can_toggle`). */
        val canToggle: Boolean,
    )

    fun upcoming(body: JsonElement): List<UpcomingJob> {
        /**
         * If asObject() or arr() gives null, the result is an empty list rather than an error.
         */
        val jobs = body.asObject()?.arr("jobs").orEmpty()
        return jobs.mapNotNull { element ->
            val job = element.asObject() ?: return@mapNotNull null
            // A job without an id is dropped. The name falls back to the id, and enabled or
            // can_toggle count as false unless they are literally true.
            val id = job.str("id") ?: return@mapNotNull null
            UpcomingJob(
                id = id,
                name = job.str("name") ?: id,
                enabled = job.bool("enabled") == true,
                schedule = job.str("schedule").orEmpty(),
                canToggle = job.bool("can_toggle") == true,
            )
        }
    }

    /** A recency bucket from the library endpoint; order is the display order. */
    enum class Period { Today, Week, Older }

    /** One file available through the library. */
    data class LibraryFile(
        val name: String,
        /** Server-side path of the file. */
        val path: String,
        /** Coarse `type/subtype`, e.g. `video/mp4`; may be absent. */
        val mime: String?,
        val period: Period,
        /** Download URL (`url`). */
        val url: String,
    )

    fun library(body: JsonElement): List<LibraryFile> {
        val files = body.asObject()?.arr("files").orEmpty()
        return files.mapNotNull { element ->
            val file = element.asObject() ?: return@mapNotNull null
            // Both path and url are required, and an entry missing either is dropped. The name
            // falls back to the last path segment, so "a/b/clip.mp4" becomes "clip.mp4".
            val path = file.str("path") ?: return@mapNotNull null
            val url = file.str("url") ?: return@mapNotNull null
            // A missing or unrecognised period counts as Older.
            LibraryFile(
                name = file.str("name") ?: path.substringAfterLast('/'),
                path = path,
                mime = file.str("mime"),
                period = when (file.str("period")) {
                    "today" -> Period.Today
                    "week" -> Period.Week
                    else -> Period.Older
                },
                url = url,
            )
        }
    }

    /**
     * Files bucketed for display, in [Period] order and original order within a bucket; empty
     * buckets are left out.
     */
    fun grouped(files: List<LibraryFile>): List<Pair<Period, List<LibraryFile>>> =
        Period.entries
            .map { period -> period to files.filter { it.period == period } }
            .filter { (_, group) -> group.isNotEmpty() }

    /** A broad file family, for the library tile's icon and tint. */
    enum class FileKind { Image, Video, Audio, Sheet, Slides, Archive, Document, Other }

    /**
     * The tile family from the coarse [LibraryFile.mime] (`type/subtype`), falling back to the
     * extension for the common cases and reporting [FileKind.Other] otherwise.
     */
    fun kind(file: LibraryFile): FileKind {
        // A null mime becomes "", so no prefix below matches and the file name's extension
        // decides.
        val mime = file.mime.orEmpty()
        when {
            mime.startsWith("image/") -> return FileKind.Image
            mime.startsWith("video/") -> return FileKind.Video
            mime.startsWith("audio/") -> return FileKind.Audio
        }
        // The extension is checked only when the mime gave no image, video or audio family. A name
        // without a dot yields "" and falls through to the text/ check. So "report.csv" with mime
        // "text/csv" is a Sheet, and "NOTES.TXT" is a Document.
        return when (file.name.substringAfterLast('.', "").lowercase()) {
            "md", "txt", "pdf", "doc", "docx", "rtf", "pages" -> FileKind.Document
            "csv", "xls", "xlsx", "numbers" -> FileKind.Sheet
            "ppt", "pptx", "key" -> FileKind.Slides
            "zip", "7z", "tar", "gz", "tgz", "rar" -> FileKind.Archive
            else -> if (mime.startsWith("text/")) FileKind.Document else FileKind.Other
        }
    }
}
