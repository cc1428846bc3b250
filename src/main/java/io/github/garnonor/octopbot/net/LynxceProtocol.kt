package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.device.DeviceCatalog
import io.github.garnonor.octopbot.device.DeviceTool
import io.github.garnonor.octopbot.device.ToolCallAccumulator
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.ChatMessage
import io.github.garnonor.octopbot.model.ConversationSummary
import io.github.garnonor.octopbot.model.HitlAction
import io.github.garnonor.octopbot.model.HitlDecision
import io.github.garnonor.octopbot.model.HitlRequest
import io.github.garnonor.octopbot.model.MessageRole
import io.github.garnonor.octopbot.model.MessageStatus
import io.github.garnonor.octopbot.model.ModelOption
import io.github.garnonor.octopbot.model.StreamEvent
import io.github.garnonor.octopbot.model.Times
import io.github.garnonor.octopbot.store.LynxceGrant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import java.util.UUID

/**
 * Lynxce protocol: request shaping and response parsing, no I/O.
 */
object LynxceProtocol {
    const val ORIGIN = "https://api.lynxce.cn"
    const val ACCOUNT_CENTRE = "https://admin.lynxce.cn"

    /** Recharge portal link; the checkout ticket follows it. */
    const val CHECKOUT_PORTAL = "https://admin.lynxce.cn/recharge?token="

    /**
     * Removed from the end of a checkout link before its ticket is validated.
     */
    private const val CHECKOUT_EFFECTIVE_QUERY = "&tab=boost"

    /** Recharge page without a ticket. */
    const val RECHARGE_SITE = "https://admin.lynxce.cn/recharge"

    /**
     * A checkout ticket: two base64url parts joined by a dot, the second exactly 43 characters.
     * Tickets starting with `mcrt1.` are refused.
     */
    private val CHECKOUT_TICKET = Regex("""(?!mcrt1\.)[A-Za-z0-9_-]{1,4096}\.[A-Za-z0-9_-]{43}""")

    /** Length of a login code. */
    const val CODE_LENGTH = 6

    /** Balance below which credits count as low. */
    const val LOW_BALANCE = 1_000.0

    const val MODEL_PREFIX = "tencent/"

    /** Prefix of this app's session ids; [conversations] lists only these. */
    const val SESSION_PREFIX = "octop-bot-v1-"

    fun headers(bearer: String?): Map<String, String> = buildMap {
        put("X-Lynxce-Client", "web")
        put("X-Lynxce-App", "octopbot")
        put("X-Lynxce-Signup-Site", "octop-bot")
        // Authorization is added only when a bearer is given. The three client headers are always
        // sent.
        if (bearer != null) put("Authorization", "Bearer $bearer")
    }

    /** Fresh conversation id under [SESSION_PREFIX]. */
    fun newSessionId(): String = SESSION_PREFIX + UUID.randomUUID().toString().lowercase()

    // --- envelope -------------------------------------------------------------------------

    /**
     * Every API response is `{code, message, data}`. code 0 is success; everything else is a
     * failure we classify.
     */
    fun unwrap(status: Int, body: String): JsonElement {
        if (status !in 200..299) throw ApiException.fromBody(status, body)
        val root = Http.parse(body) as? JsonObject ?: throw ApiException.badResponse()
        // A body without a numeric `code` still counts as the daily limit when its text says so.
        // Otherwise it is a malformed response.
        val code = root.long("code") ?: throw if (ApiException.isDailyLimit(body)) {
            ApiException.fromBody(429, body)
        } else {
            ApiException.badResponse()
        }
        if (code != 0L) {
            // The daily-limit check runs before the code mapping, so it wins whatever `code`
            // holds.
            if (ApiException.isDailyLimit(body)) throw ApiException.fromBody(429, body)
            // Only 401 and 402 keep their meaning. Every other non-zero code is reported as 400
            // with the server's message.
            val mapped = when (code) {
                401L -> 401
                402L -> 402
                else -> 400
            }
            throw ApiException.from(mapped, root.str("message"))
        }
        // A success with no `data` yields JsonNull rather than null, so callers always get an
        // element.
        return root["data"] ?: JsonNull
    }

    // --- chat stream ----------------------------------------------------------------------

    /**
     * Parse one `data:` line of the chat stream into ordered events. A frame may carry
     * `reasoning_content`, `content`, and `tool_calls`; tool-call fragments are folded into the
     * caller's accumulator and surface as nothing here. An `error` payload throws.
     */
    fun parseChunk(data: String, toolCalls: ToolCallAccumulator? = null): List<StreamEvent> {
        val root = Http.parse(data) as? JsonObject ?: return emptyList()

        root["error"]?.takeIf { it !is JsonNull }?.let { err ->
            val obj = err as? JsonObject
            // A non-object error, such as a bare string, becomes the message itself.
            val message = obj?.str("message") ?: err.asString()
            if (ApiException.isDailyLimit(err.toString())) {
                throw ApiException(ApiException.Kind.DailyLimit, 429, message, ApiException.DAILY_LIMIT)
            }
            // Any error that is not about credits is raised as a server failure (500), and the
            // credit checks below never run for it.
            if (!outOfCredits(obj, message)) throw ApiException(ApiException.Kind.Server, 500, message)
            // Prefers a literal `insufficient_balance` from `code` or `type`. Otherwise it falls
            // back to the raw `code`, which may be null.
            val wireCode = listOf(obj?.str("code"), obj?.str("type")).firstOrNull {
                it == "insufficient_balance"
            } ?: obj?.str("code")
            throw ApiException(ApiException.Kind.Credits, 402, message, wireCode)
        }

        // Frames with no choices or no delta produce no events. The usage-only frame asked for by
        // `include_usage` is one such frame.
        val choice = root.arr("choices")?.firstOrNull().asObject() ?: return emptyList()
        val delta = choice.obj("delta") ?: return emptyList()
        // Tool-call fragments are dropped when no accumulator is passed.
        delta.arr("tool_calls")?.let { toolCalls?.add(it) }
        val out = mutableListOf<StreamEvent>()
        // `reasoning_content` wins over `reasoning` when both are present.
        val thinking = delta.str("reasoning_content") ?: delta.str("reasoning")
        if (!thinking.isNullOrEmpty()) out.add(StreamEvent.Thinking(thinking))
        val text = delta.str("content")
        if (!text.isNullOrEmpty()) out.add(StreamEvent.Text(text))
        return out
    }

    /** Whether a stream error means the account has run out of credits. */
    private fun outOfCredits(error: JsonObject?, message: String?): Boolean {
        // Read with idString, so a numeric code 402 compares equal to "402".
        val code = error?.idString("code")?.lowercase().orEmpty()
        val type = error?.str("type")?.lowercase().orEmpty()
        val text = message?.lowercase().orEmpty()
        return code == "402" ||
            error?.long("status") == 402L ||
            listOf(code, type).any { it.startsWith("insufficient_") } ||
            listOf("insufficient credit", "insufficient balance", "insufficient_quota")
                .any { it in text }
    }

    // --- chat request ---------------------------------------------------------------------

    /**
     * Streaming chat request: an optional system message, the last 20 finished turns, then the
     * user's text with any [images].
     */
    fun chatBody(
        text: String,
        images: List<ByteArray>,
        bot: BotProfile,
        history: List<ChatMessage>,
        sessionId: String,
        model: String?,
        turnId: String = UUID.randomUUID().toString().lowercase(),
        tools: List<DeviceTool> = emptyList(),
        now: ZonedDateTime = ZonedDateTime.now(),
    ) = buildJsonObject {
        putJsonArray("messages") {
            // The prompt and the time line are joined by a blank line. The time line appears only
            // when tools are offered. With neither, no system message is sent.
            val rule = listOfNotNull(
                bot.systemPrompt?.takeIf { it.isNotBlank() },
                if (tools.isNotEmpty()) nowLine(now) else null,
            ).joinToString("\n\n")
            if (rule.isNotEmpty()) addJsonObject {
                put("role", "system")
                put("content", rule)
            }
            // The filter runs before takeLast, so the 20 counts only kept turns. Any role other
            // than User is sent as assistant.
            history.filter { it.status == MessageStatus.Done && it.text.isNotEmpty() && it.role != MessageRole.Note }
                .takeLast(20)
                .forEach { turn ->
                    addJsonObject {
                        put("role", if (turn.role == MessageRole.User) "user" else "assistant")
                        put("content", turn.text)
                    }
                }
            addJsonObject {
                put("role", "user")
                // Plain-string content when there are no images. Otherwise an array with the text
                // part first.
                if (images.isEmpty()) put("content", text)
                else putJsonArray("content") {
                    addJsonObject {
                        put("type", "text")
                        put("text", text)
                    }
                    images.forEach { data ->
                        addJsonObject {
                            put("type", "image_url")
                            putJsonObject("image_url") {
                                // Every image is labelled JPEG, whatever its bytes hold.
                                put("url", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(data))
                            }
                        }
                    }
                }
            }
        }
        put("stream", true)
        putJsonObject("stream_options") { put("include_usage", true) }
        put("sessionId", sessionId)
        // Only ids under MODEL_PREFIX are sent. Null or any other id leaves `model` out.
        if (model?.startsWith(MODEL_PREFIX) == true) put("model", model)
        putJsonObject("metadata") {
            put("client", "octop-bot-android")
            put("turnId", turnId)
        }
        if (tools.isNotEmpty()) {
            put("tools", DeviceCatalog.openAiTools(tools))
            put("tool_choice", "auto")
        }
    }

    /**
     * Formats the offset date-time cut to whole seconds, followed by the zone id in parentheses.
     */
    fun nowLine(now: ZonedDateTime): String =
        "Now: ${now.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)} " +
            "(${now.zone.id})."

    /** Continue a turn whose model asked for device observations, preserving streaming/session. */
    fun roundBody(first: JsonObject, loop: List<JsonObject>, withTools: Boolean): JsonObject {
        // Earlier rounds' messages come first, then this loop's. A copy of `first` is built, so
        // `first` itself is left unchanged.
        val messages = first.arr("messages").orEmpty() + loop
        return JsonObject(first.toMutableMap().apply {
            put("messages", JsonArray(messages))
            // Without tools, both `tools` and `tool_choice` go, so the request offers no tools at
            // all.
            if (!withTools) {
                remove("tools")
                remove("tool_choice")
            }
        })
    }

    fun assistantToolCalls(text: String, calls: List<ToolCallAccumulator.Call>) = buildJsonObject {
        put("role", "assistant")
        // Empty text is sent as JSON null, not "".
        put("content", if (text.isEmpty()) JsonNull else JsonPrimitive(text))
        putJsonArray("tool_calls") {
            calls.forEach { call ->
                addJsonObject {
                    put("id", call.id)
                    put("type", "function")
                    putJsonObject("function") {
                        put("name", call.name)
                        // Blank arguments become "{}" so the field always holds a JSON object.
                        put("arguments", call.arguments.ifBlank { "{}" })
                    }
                }
            }
        }
    }

    /** Tool result for a call the user declined, with the user's own note if there is one. */
    fun declined(message: String?) = buildJsonObject {
        put("error", "The user declined.")
        // The note is dropped when blank or when it only repeats a stock rejection phrase.
        message?.takeIf { it.isNotBlank() && it != "The user declined." && it != HitlDecision.REJECTED }
            ?.let { put("user_message", it) }
    }

    /** Pause the turn so the user can approve or reject each pending device write. */
    fun devicePause(
        pendingId: String,
        writes: List<ToolCallAccumulator.Call>,
        label: (String) -> String,
    ): HitlRequest =
        HitlRequest(pendingId, writes.map { write ->
            HitlAction(
                name = write.name,
                label = label(write.name),
                description = null,
                details = emptyList(),
                questions = null,
                allowedDecisions = setOf("respond", "reject"),
                args = DeviceCatalog.args(write.arguments),
            )
        })

    fun toolResult(callId: String, content: String) = buildJsonObject {
        put("role", "tool")
        put("tool_call_id", callId)
        put("content", content)
    }

    // --- sync -----------------------------------------------------------------------------

    /**
     * Conversation record pushed to the account: a title, the model, the user's row and, when
     * there is an answer, the assistant's row.
     */
    fun syncBody(user: String, startedAt: Long, answer: String, thinking: String, model: String?, now: Long) =
        buildJsonObject {
            val finalAnswer = answer.trim()
            // Title example: a 100-character question keeps its first 40 characters after
            // trimming. A blank question falls back to "Octop Bot".
            put("title", user.trim().take(40).ifEmpty { "Octop Bot" })
            // A null model is recorded as "auto" at the top level, and the assistant row then
            // carries no `model`.
            put("model", model ?: "auto")
            putJsonArray("items") {
                addJsonObject {
                    put("role", "user")
                    // The user text is sent untrimmed, capped at 20,000 characters. The answer is
                    // trimmed and capped at 40,000.
                    put("content", user.take(20_000))
                    put("createdAt", Times.iso(startedAt))
                }
                if (finalAnswer.isNotEmpty()) addJsonObject {
                    put("role", "assistant")
                    put("content", finalAnswer.take(40_000))
                    put("createdAt", Times.iso(now))
                    if (thinking.isNotEmpty()) put("thinking", thinking.take(20_000))
                    model?.let { put("model", it) }
                }
            }
        }

    // --- conversations read back from the server -----------------------------------------

    /** Role marker trailing a message; it is cut off when messages are read back. */
    private const val ROLE_MARKER = "\n\n[Octop Bot role/v1] "

    fun stripRole(text: String): String {
        // Only the last marker is cut. Earlier copies stay in the text.
        val cut = text.lastIndexOf(ROLE_MARKER)
        return if (cut >= 0) text.substring(0, cut) else text
    }

    /** Keeps only this app's sessions that belong to [botId]. */
    fun conversations(
        data: JsonElement,
        owners: Map<String, String>,
        botId: String,
        chiefId: String,
    ) =
        data.asObject()?.arr("items")?.objects().orEmpty().mapNotNull { item ->
            val id = item.str("id")?.takeIf { it.startsWith(SESSION_PREFIX) } ?: return@mapNotNull null
            // Sessions with no recorded owner belong to the chief.
            val bot = owners[id] ?: chiefId
            // Sessions owned by other bots are skipped, as are ids without SESSION_PREFIX.
            if (bot != botId) return@mapNotNull null
            ConversationSummary(
                id = id,
                title = item.str("title").orEmpty().lineSequence().first(),
                updatedAt = Times.parseIso(item.str("updatedAt")),
                botId = bot,
            )
        }

    fun messages(data: JsonElement) = data.asObject()?.arr("items")?.objects().orEmpty().mapNotNull { item ->
        val role = when (item.str("role")) {
            "user" -> MessageRole.User
            "assistant" -> MessageRole.Assistant
            else -> return@mapNotNull null
        }
        ChatMessage(
            role = role,
            text = stripRole(item.str("content").orEmpty()),
            thinking = item.str("thinking").orEmpty(),
            status = if (item.str("status") == "failed") MessageStatus.Failed(null) else MessageStatus.Done,
            createdAt = Times.parseIso(item.str("createdAt")) ?: System.currentTimeMillis(),
        )
    }

    // --- models / credits -----------------------------------------------------------------

    /** Accepts a bare JSON array or an object carrying `items` or `models`. */
    fun models(data: JsonElement): List<ModelOption> =
        (data as? JsonArray ?: data.asObject()?.arr("items") ?: data.asObject()?.arr("models")
            ?: JsonArray(emptyList())).objects().mapNotNull { item ->
            ModelOption(
                id = item.str("modelId") ?: return@mapNotNull null,
                name = item.str("modelName") ?: item.str("modelId")!!,
                supportsImage = item.bool("supportsImage") ?: false,
            )
        }

    fun balance(data: JsonElement): Double? = data.asObject()?.double("creditsRemaining")

    /** Truncates to cents; cents are shown only below 1,000 and when not zero. */
    fun formatCredits(value: Double): String {
        val symbols = DecimalFormatSymbols(Locale.US)
        // BigDecimal.valueOf goes through the shortest decimal form, so 0.1 stays 0.1. Examples:
        // 999.999 → "999.99", 12.00 → "12", 1234.56 → "1,234", -5.5 → "-5.50".
        val exact = BigDecimal.valueOf(value).setScale(2, RoundingMode.DOWN)
        val keepsCents = exact.abs() < BigDecimal(1_000) && exact.remainder(BigDecimal.ONE).signum() != 0
        return DecimalFormat(if (keepsCents) "#,##0.00" else "#,##0", symbols).apply {
            // DOWN here too, so "#,##0" truncates rather than rounding half-even: 1234.99 →
            // "1,234".
            roundingMode = RoundingMode.DOWN
        }.format(exact)
    }

    /**
     * The portal link from a checkout response, or null unless it points at [CHECKOUT_PORTAL],
     * carries a well-formed ticket, and expires within the next 16 minutes.
     */
    fun checkoutUrl(data: JsonElement, now: Instant = Instant.now()): String? {
        val checkout = data.asObject() ?: return null
        val target = checkout.str("url") ?: return null
        if (!target.startsWith(CHECKOUT_PORTAL)) return null
        // The `&tab=boost` suffix is removed before the ticket is checked.
        val ticket = target.removePrefix(CHECKOUT_PORTAL).removeSuffix(CHECKOUT_EFFECTIVE_QUERY)
        // The ticket must have the expected shape and match any `token` sent alongside it.
        if (!CHECKOUT_TICKET.matches(ticket) || (checkout.str("token") ?: ticket) != ticket) {
            return null
        }
        // An unparseable expiry rejects the link.
        val expiresAt = runCatching { Instant.parse(checkout.str("expiresAt") ?: return null) }.getOrNull()
            ?: return null
        val remaining = Duration.between(now, expiresAt)
        // The accepted window is above zero and at most 16 minutes. An expiry exactly at `now` is
        // rejected.
        return target.takeIf { !remaining.isNegative && !remaining.isZero && remaining <= Duration.ofMinutes(16) }
    }

    /** Adds `tab=boost` to the portal link unless it is unparseable or already names a tab. */
    fun boostTab(url: String): String {
        val parsed = url.toHttpUrlOrNull()
        // Example: ".../recharge?token=x" becomes ".../recharge?token=x&tab=boost", and
        // ".../recharge" becomes ".../recharge?tab=boost".
        if (parsed == null || "tab" in parsed.queryParameterNames) return url
        return url + if (parsed.querySize > 0) "&tab=boost" else "?tab=boost"
    }

    // --- account: speech ---

    /** Text-to-speech request: the first 600 characters, as mp3. */
    fun speechBody(text: String) = buildJsonObject {
        // take counts UTF-16 units, so a surrogate pair may be split at the 600 boundary.
        put("text", text.take(600))
        put("format", "mp3")
    }

    // --- account: deletion ---

    /** Account deletion request, confirmed with the fixed phrase `注销账号`. */
    fun deletionBody() = buildJsonObject { put("confirm", "\u6ce8\u9500\u8d26\u53f7") }

    // --- login ----------------------------------------------------------------------------

    fun loginBody(account: String, password: String) = buildJsonObject {
        put("account", account)
        put("password", password)
    }

    /** Shape-only check: exactly six ASCII digits. */
    fun isValidCode(code: String): Boolean = code.length == CODE_LENGTH && code.all { it in '0'..'9' }

    enum class CodeFailure { InvalidCode, TooFrequent }

    sealed interface Target {
        val value: String

        data class Phone(override val value: String) : Target
        data class Email(override val value: String) : Target

        companion object {
            fun of(typed: String): Target? = with(typed.trim()) {
                when {
                    isEmpty() -> null
                    // Any "@" makes an email, and nothing else is checked. Blank input gives null.
                    contains("@") -> Email(this)
                    else -> Phone(this)
                }
            }
        }
    }

    fun codeRequestPath(target: Target) = when (target) {
        is Target.Phone -> "/api/auth/phone-code"
        is Target.Email -> "/api/auth/email-code"
    }

    /** Email code requests carry a locale; phone code requests don't. */
    fun codeRequestBody(target: Target, chinese: Boolean) = buildJsonObject {
        when (target) {
            is Target.Phone -> put("phone", target.value)
            is Target.Email -> {
                put("email", target.value)
                put("locale", if (chinese) "zh-CN" else "en")
            }
        }
    }

    fun codeLoginPath(target: Target) = when (target) {
        is Target.Phone -> "/api/auth/phone-login"
        is Target.Email -> "/api/auth/email-login"
    }

    fun codeLoginBody(target: Target, code: String) = buildJsonObject {
        put(if (target is Target.Phone) "phone" else "email", target.value)
        put("code", code)
    }

    /**
     * Only an ApiException with status 401 or 429 maps. Anything else, including other throwables,
     * gives null.
     */
    fun codeFailure(error: Throwable): CodeFailure? = when ((error as? ApiException)?.status) {
        401 -> CodeFailure.InvalidCode
        429 -> CodeFailure.TooFrequent
        else -> null
    }

    fun grant(data: JsonElement): LynxceGrant {
        val root = data.asObject() ?: throw ApiException.badResponse()
        val user = root.obj("user") ?: throw ApiException.badResponse()
        // Each required field throws a bad-response error when missing. A blank display name
        // becomes null.
        return LynxceGrant(
            accountId = user.idString("id") ?: throw ApiException.badResponse(),
            displayName = user.str("displayName")?.takeIf { it.isNotBlank() },
            accessToken = root.str("accessToken") ?: throw ApiException.badResponse(),
            refreshToken = root.str("refreshToken") ?: throw ApiException.badResponse(),
        )
    }

    fun refreshBody(refreshToken: String) = buildJsonObject { put("refreshToken", refreshToken) }
}
