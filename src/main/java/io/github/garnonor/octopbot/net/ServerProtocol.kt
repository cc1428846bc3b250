/*
 * Converts octop-bot server JSON into app models and turns app actions into JSON request bodies,
 * without doing any network I/O itself. Readers go through small JSON helpers whose null results
 * are treated as absent fields, so most malformed rows are dropped or defaulted rather than
 * failing the whole response. Transcript history is folded in a single pass in which file cards
 * from tool rows are held back until an assistant message takes them. FrameMapper keeps a
 * per-instance map of tool call ids, so one instance must see a call's chunk frame before its
 * result frame to resolve the name. The error helpers map stream codes, handshake statuses and
 * socket close codes onto ApiException kinds and HTTP-like statuses.
 */
package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.device.DeviceCatalog
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.ChatMessage
import io.github.garnonor.octopbot.model.ConversationSummary
import io.github.garnonor.octopbot.model.FileAttachment
import io.github.garnonor.octopbot.model.FileCards
import io.github.garnonor.octopbot.model.GroupDraft
import io.github.garnonor.octopbot.model.GroupGoal
import io.github.garnonor.octopbot.model.GroupMessage
import io.github.garnonor.octopbot.model.GroupSummary
import io.github.garnonor.octopbot.model.HitlAction
import io.github.garnonor.octopbot.model.HitlDecision
import io.github.garnonor.octopbot.model.HitlOption
import io.github.garnonor.octopbot.model.HitlQuestion
import io.github.garnonor.octopbot.model.HitlRequest
import io.github.garnonor.octopbot.model.Look
import io.github.garnonor.octopbot.model.MessageRole
import io.github.garnonor.octopbot.model.MessageStatus
import io.github.garnonor.octopbot.model.StreamEvent
import io.github.garnonor.octopbot.model.Times
import io.github.garnonor.octopbot.model.ToolStep
import io.github.garnonor.octopbot.model.VoiceSupport

import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The pure half of the octop-bot protocol: URL building, HTTP responses into
 * [ApiException]s, and stream frames folded into transcript events. Nothing
 * here touches the network.
 */
object ServerProtocol {

    /**
     * Action name that hitlRequest treats specially: its arguments are parsed into questions, and
     * no key-argument details are shown for it.
     */
    const val ASK_USER_QUESTION = "ask_user_question"

    /** The cloud host's base URL. */
    const val LYNXCE_CLOUD = "https://bot.cloud.example"

    /**
     * personName hides any trimmed name that fully matches this pattern.
     */
    private val INTERNAL_NAME = Regex("")

    /**
     * sentFiles compares the last path component of a tool_result name against this set, so
     * results from any other tool produce no file cards.
     */
    private val fileDeliveryTools = setOf(
        "send_file",
        "send_file_to_user",
        "generate_image",
        "generate_video"
    )

    /**
     * Built once and reused, since a JsonObject cannot be changed after it is built; it carries
     * only a type field.
     */
    val ping: JsonObject = buildJsonObject { put("type", "ping") }

    /**
     * checkout tokens must match this pattern in full (matches, not containsMatchIn) before
     * cloudCheckoutUrl returns a URL.
     */
    private val CLOUD_TICKET = Regex("")

    /**
     * The recharge request body for a cloud instance. `need` is only sent when
     * it is a positive finite value within the Int range, rounded up; `reason`
     * only when it is one of the known capabilities.
     */
    fun rechargeBody(account: String, need: Double? = null, reason: String? = null): JsonObject =
        buildJsonObject {
            put("source", "cloud")
            put("expected_account_id", account)
            put("intent", "credits")
            put("from", "android")
            // NaN, infinities, zero, negatives and values above Int.MAX_VALUE are dropped, so the
            // ceil result always fits toInt without saturating; for example 12.2 is sent as 13 and
            // -1.0 is not sent.
            val clamped = need?.takeIf { it.isFinite() && it > 0 && it <= Int.MAX_VALUE.toDouble() }
            if (clamped != null) put("need", kotlin.math.ceil(clamped).toInt())
            // Any other reason string, including a differently cased one, is silently left out
            // rather than rejected.
            val accepted = reason?.takeIf { it in setOf("text", "image", "video", "computer", "disk", "plan_limit") }
            if (accepted != null) put("reason", accepted)
        }

    /** True only for the cloud edition of octop-bot. */
    fun isCloudInfo(info: JsonElement): Boolean {
        // A non-object body is never cloud; both fields must match exactly and case-sensitively.
        val o = info.asObject() ?: return false
        return o.str("product") == "octop-bot" && o.str("edition") == "cloud"
    }

    /** A window title and thumbnail, or null if not an object. */
    fun glance(data: JsonElement): Glance? {
        // A blank window title becomes null, and a thumbnail that is not valid Base64 becomes null
        // through runCatching instead of throwing.
        val o = data.asObject() ?: return null
        return Glance(
            window = o.str("window")?.ifBlank { null },
            thumbnail = o.str("thumbnail")?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() },
        )
    }

    /**
     * An absent or unrecognised state rejects the whole status with null.
     */
    fun computerStatus(data: JsonElement): ComputerStatus? {
        val o = data.asObject() ?: return null
        val state = when (o.str("state")) {
            "none" -> ComputerStatus.State.None
            "running" -> ComputerStatus.State.Running
            "paused" -> ComputerStatus.State.Paused
            else -> return null
        }
        // running_since is epoch seconds and is scaled to millis, for example 1.5 becomes 1500;
        // takeover and busy are false unless explicitly true.
        return ComputerStatus(
            state = state,
            runningSinceMillis = o.double("running_since")?.let { (it * 1000).toLong() },
            takeover = o.bool("takeover") == true,
            busy = o.bool("busy") == true,
            activity = o.str("activity"),
        )
    }

    /**
     * The live remote-browser page URL, built from the ticket carried in the
     * socket path. `control` starts with human takeover.
     */
    fun screenPage(
        baseUrl: String,
        botId: String,
        wsPath: String,
        session: String?,
        control: Boolean,
    ): String? {
        // The socket path is joined to the base and parsed only so the ticket query parameter can
        // be read; an unparsable URL or a missing ticket gives null.
        val wsUrl = (baseUrl.trimEnd(*charArrayOf()) + wsPath).toHttpUrlOrNull() ?: return null
        val ticket = wsUrl.queryParameter("ticket") ?: return null
        // addPathSegment encodes botId as exactly one path segment; the session is added only when
        // non-empty, while control is always present as 1 or 0.
        val builder = (baseUrl.trimEnd(*charArrayOf()) + "/octop-bot/screen/")
            .toHttpUrlOrNull()?.newBuilder() ?: return null
        builder.addPathSegment(botId).addQueryParameter("ticket", ticket)
        if (!session.isNullOrEmpty()) builder.addQueryParameter("session", session)
        return builder.addQueryParameter("control", if (control) "1" else "0").build().toString()
    }

    /**
     * Thin delegate so that callers of the protocol don't reach into FileCards directly.
     */
    fun isWorkspaceDownload(uri: String): Boolean = FileCards.isWorkspaceDownload(uri)

    // MARK: - Sign-in

    /** Request body for requesting a sign-in code; `target` is trimmed. */
    fun lynxceCodeBody(target: String, chinese: Boolean): JsonObject = buildJsonObject {
        // Only the target is trimmed; the locale value depends on the flag.
        put("target", target.trim())
        put("locale", if (chinese) "" else "")
    }

    /**
     * Body for the code sign-in. Same target normalisation as [lynxceCodeBody];
     * [localPassword] is omitted when null or empty.
     */
    fun lynxceCodeLoginBody(
        target: String,
        code: String,
        chinese: Boolean,
        localPassword: String? = null,
    ): JsonObject = buildJsonObject {
        put("target", target.trim())
        // Unlike the target, the code is sent exactly as given, without trimming.
        put("code", code)
        put("locale", if (chinese) "" else "")
        if (!localPassword.isNullOrEmpty()) put("local_password", localPassword)
    }

    /**
     * Normalise the address bar into a server endpoint and prepend `https://`
     * when no scheme is present. Returns null when the result still isn't a
     * parseable URL.
     */
    fun normalizeUrl(text: String): String? {
        // Blank input, including whitespace only, is rejected before any parsing.
        val trimmed = text.trim().trimEnd(*charArrayOf())
        if (trimmed.isEmpty()) return null
        val withScheme = if ("://" !in trimmed) "https://$trimmed" else trimmed
        // HttpUrl writes a bare host with a trailing '/', which would double the slash of every
        // path appended to the base.
        return withScheme.toHttpUrlOrNull()?.toString()?.trimEnd(*charArrayOf())?.removeSuffix("/")
    }

    // MARK: - Host display names

    /** A host display name, or null when it shouldn't be shown. */
    fun personName(name: String?): String? {
        // A null name is treated as empty; every comparison below runs on the trimmed text and is
        // case-sensitive, so "Owner" is still shown.
        val trimmed = name?.trim().orEmpty()
        if (
            trimmed.isEmpty() ||
            trimmed == "owner" ||
            trimmed == "local" ||
            trimmed == "Octop" ||
            trimmed.matches(INTERNAL_NAME)
        ) return null
        return trimmed
    }

    // MARK: - Workspace

    /** One bot row, or null if it has no id. */
    fun bot(row: JsonObject): BotProfile? {
        // Rows without agent_id are dropped; is_main and preparing default to false when absent.
        val id = row.str("agent_id") ?: return null
        val chief = row.bool("is_main") ?: false
        val avatar = row.obj("avatar")
        return BotProfile(
            id = id,
            name = row.str("name")?.ifBlank { null } ?: id,
            subtitle = row.str("description")?.ifBlank { null },
            look = normalizedLook(avatar?.str("shape"), avatar?.str("color"), chief),
            isChief = chief,
            state = row.str("state"),
            preparing = row.bool("preparing") ?: false,
            lastError = row.str("last_error"),
        )
    }

    // A stored "deepseek" colour maps to blue, and the legacy "whale" shape to
    // gumdrop (or the chief look for a chief row).
    fun normalizedLook(shape: String?, color: String?, chief: Boolean): Look {
        // When either avatar field is missing, the stored value is ignored entirely; for example
        // ("whale", "deepseek", false) gives Look("gumdrop", "blue"), and (null, "red", true)
        // gives Look.chief.
        if (shape == null || color == null) return if (chief) Look.chief else Look.fallback
        val ink = if (color == "deepseek") "blue" else color
        if (shape == "whale") return if (chief) Look.chief else Look("gumdrop", ink)
        return Look(shape, ink)
    }

    /** Bots and groups folded together, with disabled bots dropped and the chief first. */
    fun workspace(body: JsonElement): Pair<List<BotProfile>, List<GroupSummary>> {
        // A non-object body yields no bots and no groups instead of an error.
        val envelope = body.asObject() ?: return emptyList<BotProfile>() to emptyList()
        // Only an explicit enabled:false hides a bot; sortedByDescending is stable, so the chief
        // moves first while the other bots keep the server's order.
        val bots = envelope.arr("bots")?.objects().orEmpty()
            .filter { it.bool("enabled") != false } // absent ⇒ enabled
            .mapNotNull { bot(it) }
            .sortedByDescending { it.isChief }
        // A missing groups key is passed on as JsonNull, which groups() turns into an empty list.
        return bots to groups(envelope["groups"] ?: JsonNull)
    }

    fun groups(body: JsonElement): List<GroupSummary> {
        // Non-array input gives no groups; rows without group_id are skipped.
        val rows = body.asArray()?.objects().orEmpty()
        return rows.mapNotNull { row ->
            val id = row.idString("group_id") ?: return@mapNotNull null
            GroupSummary(
                id = id,
                name = row.str("name") ?: id,
                adminId = row.str("admin_id"),
                memberIds = row.arr("member_ids")?.mapNotNull { it.asString() }.orEmpty(),
            )
        }
    }

    /**
     * A bot's threads: drop empties, newest activity first. `last_active` is
     * either an ISO instant or epoch seconds.
     */
    fun conversations(body: JsonElement, botId: String): List<ConversationSummary> {
        // Rows without thread_id are skipped; has_messages drops a row only when it is explicitly
        // false, so an absent flag keeps it.
        val rows = body.asArray()?.objects().orEmpty()
        return rows
            .mapNotNull { row ->
                val nativeId = row.str("thread_id") ?: return@mapNotNull null
                if (row.bool("has_messages") == false) return@mapNotNull null
                // last_active is first tried as an ISO string and then as epoch seconds; when both
                // fail, updatedAt is null and sortedByDescending places such threads last.
                val activity = Times.parseIso(row.str("last_active"))
                    ?: row.double("last_active")?.let { Times.epochMillis(it) }
                ConversationSummary(
                    id = nativeId,
                    title = row.str("title")?.trim().orEmpty(),
                    updatedAt = activity,
                    botId = botId,
                )
            }
            .sortedByDescending { it.updatedAt }
    }

    // MARK: - History

    /** Tool display labels from `{"labels":{name:label}}`. */
    fun toolLabels(body: JsonElement): Map<String, String> =
        body.asObject()?.obj("labels")
            ?.mapNotNull { (name, label) -> label.asString()?.let { name to it } }
            ?.toMap().orEmpty()

    /** One history page: the rendered transcript, and whether the host is still loading it. */
    data class HistoryPage(
        val messages: List<ChatMessage>,
        val loading: Boolean,
        val retryAfterMs: Long,
        /** A pending human-in-the-loop request restored from `hitl_pending`; null when nothing is pending. */
        val pending: HitlRequest? = null,
    )

    /**
     * Wraps history() with the paging flags and any pending human-in-the-loop request, all read
     * from one envelope.
     */
    fun historyPage(
        body: JsonElement,
        toolLabels: Map<String, String> = emptyMap(),
        agentId: String? = null,
    ): HistoryPage {
        // A non-object body gives an empty, finished page with no retry delay.
        val envelope = body.asObject() ?: return HistoryPage(emptyList(), false, 0L)
        return HistoryPage(
            messages = history(envelope.arr("messages") ?: JsonArray(emptyList()), toolLabels, agentId),
            loading = envelope.bool("history_loading") == true,
            retryAfterMs = envelope.long("history_retry_after_ms") ?: 800L,
            pending = hitlRequest(envelope["hitl_pending"], toolLabels),
        )
    }

    /**
     * Transcript rows into messages. Files delivered by `tool` rows are held
     * until the next assistant message (or a trailing one) picks them up.
     */
    fun history(
        rows: JsonArray,
        toolLabels: Map<String, String> = emptyMap(),
        agentId: String? = null,
    ): List<ChatMessage> {
        // Rendered messages; earlier entries can still be replaced when later assistant rows merge
        // into them.
        val out = mutableListOf<ChatMessage>()
        // Cards from tool rows waiting for the next assistant message; they are emptied whenever
        // an assistant row takes them or flush() moves them.
        val pending = mutableListOf<FileAttachment>()

        for (row in rows.objects()) {
            when (val roleName = row.str("role")) {
                "tool" -> {
                    // A row's own non-blank agent_id overrides the caller's, so download URLs
                    // point at the agent that produced the files.
                    val effectiveAgentId = row.str("agent_id")?.ifBlank { null } ?: agentId
                    // New cards are merged into the held ones, so cards from several tool rows
                    // build up until an assistant message claims them.
                    val merged = FileCards.merge(pending.toList(), sentFiles(row, effectiveAgentId))
                    pending.clear()
                    pending.addAll(merged)
                }
                "user", "assistant" -> {
                    val role = if (roleName == "user") MessageRole.User else MessageRole.Assistant
                    // A user row first flushes the held files, so they attach to the preceding
                    // assistant turn, or to a new empty assistant message, instead of drifting
                    // past the user's message.
                    if (role == MessageRole.User) pending.flush(out)

                    val text = StringBuilder()
                    val thinking = StringBuilder()
                    val tools = mutableListOf<ToolStep>()
                    val imageUrls = mutableListOf<String>()

                    // String content is plain text, an array is read block by block, and anything
                    // else contributes nothing; unknown block types are ignored.
                    when (val content = row["content"]) {
                        is JsonPrimitive -> if (content.isString) text.append(content.content)
                        is JsonArray -> for (block in content.objects()) {
                            when (block.str("type")) {
                                "text" -> text.append(block.str("text").orEmpty())
                                "image" -> block.obj("source")?.str("url")?.let(imageUrls::add)
                                "thinking" -> thinking.append(block.str("thinking").orEmpty())
                                "tool_use" -> {
                                    val raw = block.str("name") ?: "tool"
                                    // A tool_use block without an id gets a random UUID, so its id
                                    // changes each time the history is rendered.
                                    val callId = block.str("") ?: UUID.randomUUID().toString()
                                    val name = toolLabels[raw] ?: raw
                                    // Tools restored from history are always marked finished.
                                    tools += ToolStep(callId, name, true)
                                }
                            }
                        }
                        else -> Unit
                    }

                    // timestamp is tried as epoch seconds first and then as ISO text; if both
                    // fail, the message later takes the current time.
                    val createdMillis = row.double("timestamp")?.let { Times.epochMillis(it) }
                        ?: Times.parseIso(row.str("timestamp"))

                    val attachments: List<FileAttachment>
                    // Only assistant rows consume held files; user rows never carry attachments.
                    if (role == MessageRole.Assistant) {
                        attachments = pending.toList()
                        pending.clear()
                    } else {
                        attachments = emptyList()
                    }

                    val current = out.lastOrNull()
                    // Consecutive assistant rows collapse into one message; texts are joined with
                    // a blank line only when both sides are non-empty, so "A" then "B" gives
                    // "A\n\nB", while "" then "B" gives "B".
                    if (role == MessageRole.Assistant && current?.role == MessageRole.Assistant) {
                        out[out.lastIndex] = current.copy(
                            text = current.text + (if (current.text.isNotEmpty() && text.isNotEmpty()) "\n\n" else "") + text,
                            thinking = current.thinking + thinking,
                            tools = current.tools + tools,
                            attachments = FileCards.merge(current.attachments, attachments),
                        )
                    } else if (
                        text.isNotEmpty() ||
                        thinking.isNotEmpty() ||
                        tools.isNotEmpty() ||
                        imageUrls.isNotEmpty() ||
                        attachments.isNotEmpty()
                    ) {
                        // An error row keeps no message text but records whether the code means
                        // credits are required or the daily limit was reached.
                        val status: MessageStatus = if (row.str("status") == "error") {
                            val code = row.str("error_code")
                            MessageStatus.Failed(
                                null,
                                ApiException.isCreditsRequired(code),
                                code == ApiException.DAILY_LIMIT,
                            )
                        } else {
                            MessageStatus.Done
                        }
                        out += ChatMessage(
                            id = row.idString("") ?: UUID.randomUUID().toString(),
                            role = role,
                            text = text.toString(),
                            thinking = thinking.toString(),
                            images = imageUrls,
                            tools = tools,
                            attachments = attachments,
                            status = status,
                            createdAt = createdMillis ?: System.currentTimeMillis(),
                        )
                    }
                }
            }
        }
        // Files still held after the last row go to the final assistant message, or to a new empty
        // one when the transcript ends with a user message or is empty.
        pending.flush(out)
        return out
    }

    // Hands held files to the last assistant message, or to a new empty one.
    private fun MutableList<FileAttachment>.flush(out: MutableList<ChatMessage>) {
        // Nothing is done when no files are held, so no empty assistant message is ever created.
        if (isEmpty()) return
        val current = out.lastOrNull()
        if (current?.role == MessageRole.Assistant) {
            out[out.lastIndex] = current.copy(attachments = FileCards.merge(current.attachments, this))
        } else {
            // The new message takes the previous message's time, or the current time when the
            // transcript is empty.
            out += ChatMessage(
                role = MessageRole.Assistant,
                text = "",
                attachments = toList(),
                createdAt = current?.createdAt ?: System.currentTimeMillis(),
            )
        }
        // Clearing keeps the same cards from being handed out twice by a later flush or assistant
        // row.
        clear()
    }

    /**
     * The file cards one `role:"tool"` transcript row carries. Only results of
     * the file-delivery tools whose `output` is JSON are read; other tools'
     * results drop out.
     */
    fun sentFiles(row: JsonObject, agentId: String?): List<FileAttachment> {
        // Content that is not an array carries no files.
        val blocks = (row["content"] as? JsonArray)?.objects().orEmpty()
        return blocks.flatMap { block ->
            if (block.str("type") != "tool_result") return@flatMap emptyList<FileAttachment>()
            // `name` may be a path ending in the tool id — take the last component.
            val name = (block.str("name") ?: "").substringAfterLast('/')
            if (name !in fileDeliveryTools) return@flatMap emptyList<FileAttachment>()

            val payload = block.str("output")?.trim().orEmpty()
            // Output that does not start with '{' or '[' after trimming is taken as plain text and
            // skipped before any parse is attempted.
            if (payload.isEmpty() || payload.first() !in "{[") {
                return@flatMap emptyList<FileAttachment>()
            }
            // An array is read as a list of file entries; an object is first tried as a
            // generated-media result, and when that returns null it is read as a single file
            // entry.
            when (val parsed = Http.parse(payload)) {
                is JsonArray -> parsed.objects().mapNotNull { entry -> sentFile(entry, agentId) }
                is JsonObject -> generatedFiles(parsed, agentId) ?: listOfNotNull(sentFile(parsed, agentId))
                else -> emptyList()
            }
        }
    }

    private fun generatedFiles(result: JsonObject, agentId: String?): List<FileAttachment>? {
        // Returns null for other result types so that sentFiles falls back to sentFile; an empty
        // list, by contrast, means it matched the type but found no usable items.
        val key = when (result.str("type")) {
            "image_gen_tool_result" -> "images"
            "video_gen_tool_result" -> "videos"
            else -> return null
        }

        // With agent a1 and an item path out/a.png, the card URL becomes
        // /api/agents/a1/workspace/download?path=out%2Fa.png, because URLEncoder also encodes the
        // slash.
        return result.arr(key)?.objects().orEmpty().mapNotNull { item ->
            val path = item.str("path")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Without an agent id no download URL can be built, so every item is dropped.
            val resolvedAgentId = agentId ?: return@mapNotNull null
            FileAttachment(
                url = workspaceDownloadPath(resolvedAgentId, path),
                name = FileCards.baseName(path),
                mime = item.str("mediaType"),
            )
        }
    }

    private fun sentFile(entry: JsonObject, agentId: String?): FileAttachment? {
        val type = entry.str("type")
        // Only file and image entries become cards.
        if (type != "file" && type != "image") return null
        val deliveredPath = entry.str("path")?.takeIf { it.isNotBlank() }
        // The media type is read from media_type, then mime_type, then source.media_type.
        val mediaType = entry.str("media_type")
            ?: entry.str("mime_type")
            ?: entry.obj("source")?.str("media_type")
        val previewUrlString = entry.str("preview_url")
            ?: entry.obj("source")?.str("url")
        // A preview URL is used only for images and only when it is a server-relative /api/ path;
        // any other preview URL is ignored.
        val previewUrl = previewUrlString
            ?.takeIf { type == "image" && it.startsWith("/api/") }
        // Otherwise the card links to a workspace download, which needs both a non-blank path and
        // an agent id; with neither, the entry is dropped.
        val urlString = previewUrl
            ?: deliveredPath?.let { path -> agentId?.let { workspaceDownloadPath(it, path) } }
            ?: return null
        // The name comes from filename, else from the base name of the path; with neither, the
        // card is dropped rather than shown unnamed.
        val filename = entry.str("filename")?.takeIf { it.isNotBlank() }
            ?: deliveredPath?.let(FileCards::baseName)?.takeIf { it.isNotEmpty() }
            ?: return null

        return FileAttachment(
            url = urlString,
            name = filename,
            mime = mediaType,
        )
    }

    fun workspaceDownloadPath(agentId: String, path: String): String =
        "/api/agents/${encode(agentId)}/workspace/download?path=${encode(path)}"

    /**
     * URLEncoder form-encodes a space as '+', which is then rewritten as %20, so "my file.txt"
     * becomes "my%20file.txt"; a literal '+' was already encoded as %2B and is left alone.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /** A live `attachment` frame into a card, when it carries an `/api/` URL. */
    fun attachmentFrame(frame: JsonObject): FileAttachment? {
        val urlString = frame.str("url") ?: return null
        // Only server-relative /api/ URLs are accepted, so absolute or external URLs in a frame
        // give no card.
        if (!urlString.startsWith("/api/")) return null
        // The name is found from the filename, then the path field, then the URL's path query
        // value, then its source query value; when all are empty, the frame is dropped.
        val filename = frame.str("filename")?.takeIf { it.isNotBlank() }
            ?: frame.str("path")?.let(FileCards::baseName)?.ifEmpty { null }
            ?: FileCards.queryValue(urlString, "path")?.let(FileCards::baseName)?.ifEmpty { null }
            ?: FileCards.queryValue(urlString, "source")?.let(FileCards::baseName)?.ifEmpty { null }
            ?: return null
        return FileAttachment(
            url = urlString,
            name = filename,
            mime = frame.str("mime_type"),
        )
    }

    // MARK: - Streaming writes

    /** `user_turn` payload. */
    fun userTurn(
        threadId: String,
        text: String,
        content: JsonElement,
        model: String?,
        deviceTools: List<String> = emptyList(),
    ): JsonObject = buildJsonObject {
        // The text is sent both as a top-level field and through the caller-built content of the
        // single user message.
        put("type", "user_turn")
        put("thread_id", threadId)
        put("text", text)
        put("messages", buildJsonArray {
            addJsonObject {
                put("role", "user")
                put("content", content)
                // A fresh UUID is generated under this key on every call, so two sends of the same
                // text are still distinct messages.
                put("", UUID.randomUUID().toString())
            }
        })
        // The model is left out when null; device_tools is always present, even as an empty array.
        if (model != null) put("model", model)
        putJsonArray("device_tools") { for (name in deviceTools) add(JsonPrimitive(name)) }
    }

    /** `cancel` payload. */
    fun cancel(threadId: String): JsonObject = buildJsonObject {
        // Stops the turn running on the given thread.
        put("type", "cancel")
        put("thread_id", threadId)
    }

    // MARK: - Photos

    /**
     * The `content` of a photo-bearing user message: a text block followed by
     * one image block per upload, each with a `url` source plus the
     * `workspace_path` and `filename` keys.
     */
    fun imageContent(text: String, uploads: List<JsonObject>): JsonArray = buildJsonArray {
        // The text block always comes first, even when the text is empty.
        addJsonObject {
            put("type", "text")
            put("text", text)
        }
        for (upload in uploads) {
            addJsonObject {
                // An upload without media_type is labelled image/jpeg, and one without a url gets
                // an empty url.
                val mediaType = upload.str("media_type") ?: "image/jpeg"
                put("type", "image")
                putJsonObject("source") {
                    put("type", "url")
                    put("url", upload.str("url") ?: "")
                    put("media_type", mediaType)
                }
                // workspace_path is required: one upload missing it throws badResponse, and no
                // content is returned for any of the photos.
                put("workspace_path", upload.str("workspace_path") ?: throw ApiException.badResponse())
                put("filename", upload.str("filename") ?: "photo.jpg")
            }
        }
    }

    // MARK: - Human-in-the-loop

    /**
     * A pending request from `{action_requests, review_configs}`, unwrapping up
     * to three `value` envelopes. Null when it carries no usable action.
     */
    fun hitlRequest(raw: JsonElement?, toolLabels: Map<String, String> = emptyMap()): HitlRequest? {
        // Non-object input gives null straight away.
        var root = raw.asObject() ?: return null
        // Descends through value envelopes at most three times and stops once action_requests is
        // present; {value:{value:{action_requests:[…]}}} takes two descents. A level with neither
        // key leaves the root in place.
        repeat(3) {
            if (root["action_requests"] != null) return@repeat
            root = root.obj("value") ?: return@repeat
        }
        val reviews = root.arr("review_configs")?.objects().orEmpty()
        // Maps each action name to its allowed decisions; when names repeat, the later review
        // config wins in toMap.
        val allowedDecisions = reviews.mapNotNull { review ->
            val name = review.str("action_name") ?: return@mapNotNull null
            val decisions = review.arr("allowed_decisions")?.mapNotNull { it.asString() }.orEmpty()
            name to decisions.toSet()
        }.toMap()
        val actions = root.arr("action_requests")?.objects()
            .orEmpty()
            .mapNotNull { action ->
                val name = action.str("name") ?: return@mapNotNull null
                val args = action["args"].argsObject()
                // Device actions keep their raw args, using an empty object when none are given,
                // and show no description or key-argument details.
                val isDevice = DeviceCatalog.isDevice(name)
                HitlAction(
                    name = name,
                    label = toolLabels[name] ?: name,
                    description = action.str("description")?.takeIf { it.isNotBlank() && !isDevice },
                    details = if (name == ASK_USER_QUESTION || isDevice) emptyList() else keyArgs(args),
                    questions = if (name == ASK_USER_QUESTION) questions(args) else null,
                    allowedDecisions = allowedDecisions[name]?.takeIf { it.isNotEmpty() },
                    args = if (isDevice) (args ?: JsonObject(emptyMap())) else null,
                )
            }
        // A request whose actions all lack a name is treated as not pending at all.
        if (actions.isEmpty()) return null
        return HitlRequest(
            pendingId = root.idString("pending_id"),
            actions = actions,
        )
    }

    // Arguments arrive either as an object or as a JSON string.
    private fun JsonElement?.argsObject(): JsonObject? =
        asObject() ?: asString()?.let {
            // A string that does not parse, or that parses to something other than an object,
            // gives null instead of throwing.
            runCatching { Http.parse(it).asObject() }.getOrNull()
        }

    private fun questions(args: JsonObject?): List<HitlQuestion> {
        // Null args give no questions.
        if (args == null) return emptyList()
        // questions may be an array or a JSON string holding an array; when the key is missing or
        // is some other shape, args itself is read as a single question.
        val rows = when (val questionsArg = args["questions"]) {
            is JsonArray -> questionsArg.objects()
            is JsonPrimitive -> questionsArg.asString()?.let {
                runCatching {
                    Http.parse(it).asArray()?.objects()
                }.getOrNull()
            }.orEmpty()
            else -> listOf(args)
        }
        return rows.mapNotNull { raw ->
            val text = (raw.str("question") ?: raw.str("prompt") ?: raw.str("text"))?.trim()
            if (text.isNullOrEmpty()) return@mapNotNull null
            // Object options need a non-blank label, and string options are used as labels;
            // anything else is dropped.
            val optionsArray = raw.arr("options")
            HitlQuestion(
                text = text,
                header = raw.str("header")?.trim()?.ifEmpty { null },
                options = optionsArray?.mapNotNull { option ->
                    when (option) {
                        is JsonObject -> option.str("label")?.takeIf { it.isNotBlank() }?.let {
                            HitlOption(it, option.str("description")?.takeIf { d -> d.isNotBlank() })
                        }
                        else -> option.asString()?.takeIf { it.isNotBlank() }?.let { HitlOption(it, null) }
                    }
                } ?: emptyList(),
                multiSelect = raw.bool("multi_select") == true || raw.bool("multiSelect") == true,
            )
        }
    }

    // The first present key of each group, as a key/value pair.
    private fun keyArgs(args: JsonObject?): List<Pair<String, String>> {
        // For args {cmd:"ls", path:"/tmp"} this gives [("cmd","ls"), ("path","/tmp")], one pair
        // per group at most, in group order.
        if (args == null) return emptyList()
        // Within a group, earlier keys win: command is used over cmd when both are present.
        return listOf(
            listOf("command", "cmd"),
            listOf("url"),
            listOf("path", "file_path"),
            listOf("query"),
        ).mapNotNull { keys ->
            keys.firstNotNullOfOrNull { key ->
                when (val value = args[key]) {
                    is JsonPrimitive -> value.content.takeIf { it.isNotBlank() && value !is JsonNull }?.let { key to it }
                    is JsonArray -> value.mapNotNull { it.asString() }.joinToString(" ").takeIf { it.isNotBlank() }?.let { key to it }
                    else -> null
                }
            }
        }
    }

    /** `hitl_decision` payload — decisions ordered to match `action_requests`. */
    fun hitlResume(
        threadId: String,
        pendingId: String?,
        decisions: List<HitlDecision>,
    ): JsonObject = buildJsonObject {
        // pending_id is left out when null.
        put("thread_id", threadId)
        if (pendingId != null) put("pending_id", pendingId)
        // Decisions are written in list order, so the caller must order them to match the
        // request's actions; approve carries no message.
        putJsonArray("decisions") {
            for (decision in decisions) addJsonObject {
                when (decision) {
                    is HitlDecision.Approve -> put("type", "approve")
                    is HitlDecision.Reject -> {
                        put("type", "reject")
                        put("message", decision.message)
                    }
                    is HitlDecision.Respond -> {
                        put("type", "respond")
                        put("message", decision.message)
                    }
                }
            }
        }
    }

    // MARK: - Stream frames

    /**
     * Stateful folder from stream frames to transcript events. `turn.ended`
     * (and `done` when [endsOnDone]) reports [Outcome.Finished].
     */
    class FrameMapper(
        private val toolLabels: Map<String, String> = emptyMap(),
        private val endsOnDone: Boolean = false,
    ) {
        /**
         * Either a batch of transcript events, possibly empty, or a signal that the turn has
         * finished.
         */
        sealed interface Outcome {
            data class Events(val events: List<StreamEvent>) : Outcome
            data object Finished : Outcome
        }

        // callId → label, so a later result resolves to the same tool name.
        private val toolNames = mutableMapOf<String, String>()

        /**
         * Throws for error frames and failed turn.ended frames; all other unknown frame types give
         * no events.
         */
        @Throws(ApiException::class)
        fun map(frame: JsonObject, threadId: String): Outcome {
            // Drop frames for another thread.
            val frameThread = frame.str("thread_id")
            // Frames without thread_id are accepted as belonging to this thread.
            if (frameThread != null && frameThread != threadId)
                return Outcome.Events(emptyList())
            return when (frame.str("type")) {
                "token" -> text(frame) { StreamEvent.Text(it) }
                "reasoning" -> text(frame) { StreamEvent.Thinking(it) }

                "tool_call_chunk" -> {
                    // Only the first chunk of a call that has both an id and a non-empty name
                    // emits a running tool event; later chunks for the same id are ignored.
                    val callId = frame.str("")?.takeIf { it.isNotEmpty() }
                    // display_name is preferred; otherwise the raw name is mapped through the
                    // labels, falling back to the raw name itself.
                    val name = (frame.str("display_name") ?: frame.str("name")?.let { toolLabels[it] ?: it })
                        ?.takeIf { it.isNotEmpty() }
                    if (callId != null && name != null && callId !in toolNames) {
                        toolNames[callId] = name
                        Outcome.Events(listOf(StreamEvent.Tool(callId, name, false)))
                    } else Outcome.Events(emptyList())
                }

                "tool_result" ->
                    // The completion card carries the finished state.
                    Outcome.Events(
                        frame.arr("messages")?.objects().orEmpty().mapNotNull { message ->
                            val callId = message.str("tool_call_id") ?: message.str("")
                                ?: return@mapNotNull null
                            // Results for calls this mapper never saw announced are dropped,
                            // because no name is known for them.
                            val name = toolNames[callId] ?: return@mapNotNull null
                            StreamEvent.Tool(callId, name, true)
                        },
                    )

                "turn.ended" -> if (frame.bool("failed") == true) {
                    // A failed turn is thrown with no message, so only the error code can classify
                    // it.
                    throw streamError(frame, message = null)
                } else {
                    Outcome.Finished
                }

                "done" -> if (endsOnDone) {
                    // Without endsOnDone, done is ignored and only turn.ended ends the turn.
                    Outcome.Finished
                } else {
                    Outcome.Events(emptyList())
                }

                "error" -> throw streamError(frame, message = frame.str("message"))

                "attachment" -> {
                    // Frames without a server-relative /api/ URL or a usable name emit nothing.
                    val attachment = attachmentFrame(frame)
                    Outcome.Events(listOfNotNull(attachment?.let { StreamEvent.Attachment(it) }))
                }

                "hitl_required" -> {
                    // A request without usable actions emits nothing.
                    val request = hitlRequest(frame["request"], toolLabels)
                    Outcome.Events(listOfNotNull(request?.let { StreamEvent.Hitl(it) }))
                }

                else -> Outcome.Events(emptyList())
            }
        }

        /**
         * Absent or empty content emits no event.
         */
        private fun text(frame: JsonObject, event: (String) -> StreamEvent): Outcome =
            Outcome.Events(listOfNotNull(frame.str("content")?.takeIf { it.isNotEmpty() }?.let(event)))
    }

    // MARK: - Errors

    /** A stream `error` frame (or a failed `turn.ended`) classified into an [ApiException]. */
    fun streamError(frame: JsonObject, message: String?): ApiException {
        // The checks run in order: daily limit, then credits, then provider balance, then a
        // generic server error.
        val code = frame.str("error_code")
        // The daily limit is reported as 429 and keeps the frame's message.
        if (code == ApiException.DAILY_LIMIT) return ApiException(
            ApiException.Kind.DailyLimit,
            status = 429,
            message = message,
            code = code,
        )
        // Credit details are read from error_details, or from details when that is missing.
        if (ApiException.isCreditsRequired(code)) return ApiException(
            ApiException.Kind.Credits,
            status = 402,
            message = message,
            code = code,
            details = creditDetails(frame.obj("error_details") ?: frame.obj("details")),
        )
        // Provider balance/quota exhaustion, recognised by code or by message.
        val insufficientDetail = "The model provider rejected this request due to insufficient " +
            "balance or quota. Top up or upgrade the plan for this API key, then try again."
        // Second fixed message text matched exactly alongside the first one.
        val insufficientDetailZh = "\u6a21\u578b\u670d\u52a1\u8fd4\u56de\u4f59\u989d\u6216\u989d\u5ea6\u4e0d\u8db3" +
            "\u3002\u8bf7\u4e3a\u8be5 API Key \u5bf9\u5e94\u7684\u8d26\u6237\u5145\u503c\u6216\u5347\u7ea7\u5957" +
            "\u9910\u540e\u518d\u8bd5\u3002"
        // A balance failure is recognised by its code, by a message key, or by either fixed
        // message text; the message is then dropped and the code is set to insufficient_balance.
        if (
            code == "insufficient_balance" ||
            message == "octop:stream_errors.insufficient_balance" ||
            message == insufficientDetail ||
            message == insufficientDetailZh
        ) {
            return ApiException(
                ApiException.Kind.Server,
                status = 500,
                message = null,
                code = "insufficient_balance",
            )
        }
        // Any other failure becomes a 500 server error that keeps the frame's code and message.
        return ApiException(ApiException.Kind.Server, status = 500, message = message, code = code)
    }

    /**
     * Status 401 means unauthorized and 402 means credits; any other status, including null, is
     * reported as a network error.
     */
    fun handshakeError(status: Int?): ApiException = when (status) {
        401 -> ApiException(ApiException.Kind.Unauthorized, status = 401)
        402 -> ApiException(
            ApiException.Kind.Credits,
            status = 402,
            code = ApiException.CREDITS_REQUIRED,
        )
        else -> ApiException.network()
    }

    /** A usage report, with empty buckets hidden and the rest largest first. */
    fun usage(body: JsonElement): UsageSummary? {
        // A non-object report gives null; missing totals default to 0.
        val report = body.asObject() ?: return null
        val buckets = report.arr("buckets")?.objects().orEmpty()
            .mapNotNull { row ->
                val key = row.idString("key")?.ifBlank { null } ?: return@mapNotNull null
                UsageBucket(key, row.str("label")?.ifBlank { null } ?: key, row.long("total_tokens") ?: 0L)
            }
            .filter { it.totalTokens > 0 }
            .sortedByDescending { it.totalTokens }

        return UsageSummary(
            totalTokens = report.long("total_tokens") ?: 0L,
            modelCalls = report.long("model_calls") ?: 0L,
            buckets = buckets,
        )
    }

    /**
     * The checkout URL, only when it has the exact expected shape (https host,
     * `/recharge`, a `token` query optionally followed by `tab=boost`, no
     * userinfo or fragment) and expires within the next 16 minutes.
     */
    fun cloudCheckoutUrl(data: JsonElement, now: Instant = Instant.now()): String? {
        // Any failed check along the way ends at the final return null.
        val envelope = data.asObject() ?: return null
        val raw = envelope.str("url") ?: return null
        val url = raw.toHttpUrlOrNull() ?: return null
        // port 443 covers both an explicit :443 and the https default.
        if (url.scheme == "https" && url.host == "admin.cloud.example" && url.port == 443) {
            // '@' and '#' are rejected anywhere in the raw text, including inside the query.
            if (
                "@" !in raw &&
                "#" !in raw &&
                url.username.isEmpty() &&
                url.password.isEmpty() &&
                url.fragment == null &&
                url.encodedPath == "/recharge" &&
                url.querySize != 0 &&
                url.queryParameterName(0) == "token"
            ) {
                // A single token parameter passes, and a second parameter passes only when it is
                // exactly tab=boost; "?token=X&tab=other" and any third parameter are rejected.
                if (url.querySize != 1 && (url.querySize != 2 ||
                        url.queryParameterName(1) != "tab" ||
                        url.queryParameterValue(1) != "boost")
                ) return null
                val token = url.queryParameterValue(0) ?: return null
                if (!CLOUD_TICKET.matches(token)) return null
                // Because raw is returned unchanged, this prefix check also rules out forms such
                // as an uppercase scheme or an explicit :443 that HttpUrl would have accepted.
                if (!raw.startsWith("https://admin.cloud.example/recharge?token=")) return null
                // A missing or unparsable expires_at returns null, so a URL is never returned
                // without a known expiry.
                val expiresAt = envelope.str("expires_at")
                if (expiresAt != null) {
                    val expiry = runCatching { OffsetDateTime.parse(expiresAt).toInstant() }.getOrNull()
                    if (expiry != null) {
                        val remaining = Duration.between(now, expiry)
                        // The expiry must be strictly after now and no more than 16 minutes ahead:
                        // 10 minutes away passes, while 20 minutes away or already past gives
                        // null.
                        if (!remaining.isNegative && !remaining.isZero && remaining <= Duration.ofMinutes(16)) {
                            return raw
                        }
                    }
                }
            }
        }
        return null
    }

    /** A WebSocket close the server used to explain itself. */
    fun closeError(code: Int, reason: String?): ApiException = when (code) {
        // 4001 means unauthorized; 4003 and 4404 are rejections that keep a non-blank reason;
        // every other close code is a network error.
        4001 -> ApiException(ApiException.Kind.Unauthorized, status = 401)
        4003 -> ApiException(ApiException.Kind.Rejected, status = 403, message = reason?.ifBlank { null })
        4404 -> ApiException(ApiException.Kind.Rejected, status = 404, message = reason?.ifBlank { null })
        else -> ApiException.network()
    }

    // MARK: - Groups

    fun groupMessages(body: JsonElement): List<GroupMessage> {
        // Rows without message_id are skipped.
        val rows = body.asArray()?.objects().orEmpty()
        return rows.mapNotNull { row ->
            val id = row.idString("message_id") ?: return@mapNotNull null
            // created_at is read as epoch seconds, then as ISO text, and falls back to 0 when
            // neither works.
            val createdAt = row.double("created_at")?.let { Times.epochMillis(it) }
                ?: Times.parseIso(row.str("created_at"))
                ?: 0L
            GroupMessage(
                id,
                row.str("role") ?: "assistant",
                row.str("agent_id"),
                row.str("text") ?: "",
                createdAt,
                row.str("request_id")?.ifBlank { null },
            )
        }
    }

    fun groupDrafts(body: JsonElement): List<GroupDraft> {
        val rows = body.asArray()?.objects().orEmpty()
        return rows.mapNotNull { row ->
            val agentId = row.str("agent_id") ?: return@mapNotNull null
            GroupDraft(agentId, row.str("text") ?: "")
        }
    }

    fun groupGoal(body: JsonElement): GroupGoal? {
        val o = body.asObject() ?: return null
        // A missing or blank title means there is no goal; the status defaults to draft.
        val title = o.str("title")?.ifBlank { null } ?: return null
        return GroupGoal(title, o.str("status") ?: "draft")
    }

    /** A new group with the chief (or else the first member) as admin. */
    fun groupCreate(name: String, members: List<BotProfile>): JsonObject {
        // members must not be empty, since first() throws NoSuchElementException on an empty list.
        val admin = members.firstOrNull { it.isChief } ?: members.first()
        return buildJsonObject {
            put("name", name.trim())
            put("admin_id", admin.id)
            // Members are sent in the given order; the admin is always one of them because it is
            // picked from the same list.
            putJsonArray("member_ids") { for (member in members) add(JsonPrimitive(member.id)) }
            put("reply_mode", "admin_first")
        }
    }

    fun groupPost(requestId: String, text: String, mentionIds: List<String>): JsonObject = buildJsonObject {
        put("request_id", requestId)
        put("text", text)
        // mention_ids is always present, even as an empty array.
        putJsonArray("mention_ids") { for (id in mentionIds) add(JsonPrimitive(id)) }
    }

    // MARK: - Voice

    fun voiceSupport(body: JsonElement): VoiceSupport {
        // A non-object body reports both voice features as unavailable.
        val o = body.asObject() ?: return VoiceSupport(false, false)

        // A key counts as set unless it is absent, null, or a blank/non-string primitive.
        fun set(key: String): Boolean {
            val value = o[key]
            if (value == null || value == JsonNull) return false
            // Numbers and booleans count as unset, as do blank strings; objects and arrays count
            // as set.
            if (value is JsonPrimitive) return value.isString && value.content.isNotBlank()
            return true
        }

        return VoiceSupport(set(""), set(""))
    }

    // MARK: - Usage

    data class UsageBucket(
        val key: String,
        val label: String,
        val totalTokens: Long,
    )

    data class UsageSummary(
        val totalTokens: Long,
        val modelCalls: Long,
        val buckets: List<UsageBucket>,
    )

    /**
     * A plain class, not a data class, so it gets no generated equals, hashCode or copy.
     */
    class Glance(val window: String?, val thumbnail: ByteArray?)

    /** Remote computer state: running/paused/none, with optional takeover, busy and activity. */
    data class ComputerStatus(
        val state: State,
        val runningSinceMillis: Long?,
        val takeover: Boolean = false,
        val busy: Boolean = false,
        val activity: String? = null,
    ) {
        /**
         * Mirrors the three accepted state strings; computerStatus returns null for any other
         * string.
         */
        enum class State { None, Running, Paused }
    }
}
