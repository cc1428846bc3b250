package io.github.garnonor.octopbot.model

/**
 * Folds the chosen [HitlAnswer]s into the plain-text replies sent back for a
 * [HitlRequest].
 */
object HitlAnswers {

    /** One "header: option; option" line per answered question, joined by newlines. */
    fun format(questions: List<HitlQuestion>, answers: List<HitlAnswer>): String =
        questions.mapIndexedNotNull { index, question ->
            val answer = answers.getOrNull(index) ?: return@mapIndexedNotNull null
            // Labels follow option order, not selection order, and indices beyond the option list
            // are dropped. For example, selected [1, 0] over options Red and Blue, with other "
            // teal ", gives "Color: Red; Blue; teal".
            val chosen = answer.selected.sorted()
                .mapNotNull { question.options.getOrNull(it)?.label }
            // Whitespace-only free text counts as no answer.
            val typed = answer.other.trim().ifEmpty { null }
            val parts = chosen + listOfNotNull(typed)
            // A question with no valid pick and no typed text is left out of the reply entirely.
            if (parts.isEmpty()) {
                null
            } else {
                "${question.header?.takeIf { it.isNotBlank() } ?: question.text}: ${parts.joinToString("; ")}"
            }
        }.joinToString("\n")

    /**
     * The composer's text for [questions] and the current [answers]: appended
     * to the first unanswered question's free-text (or the last question's when
     * all are answered), or used outright as the reply when there are several
     * questions and none of them is answered.
     */
    fun withComposerText(questions: List<HitlQuestion>, answers: List<HitlAnswer>, text: String): String {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return format(questions, answers)
        // Missing answers are padded with empty ones so every question has a slot to fill.
        val filled = questions.indices.map { answers.getOrNull(it) ?: HitlAnswer() }
        // Several questions with nothing answered: the text is the whole reply.
        // Otherwise it goes into the first empty answer.
        if (questions.size != 1 && filled.all { it.isEmpty }) return trimmed
        // Nothing empty → append into the last question (index is then valid;
        // a negative index means no questions, which can't reach here anyway).
        val target = filled.indexOfFirst { it.isEmpty }.let { if (it < 0) questions.lastIndex else it }
        if (target < 0) return trimmed
        val updated = filled.toMutableList()
        val existing = updated[target]
        // Append, never replace: a partial picker selection in this question
        // survives in the echo too.
        val joined = listOf(existing.other.trim(), trimmed).filter { it.isNotEmpty() }.joinToString("; ")
        // For example, existing other "Red" plus text "also blue" becomes "Red; also blue".
        updated[target] = existing.copy(other = joined)
        return format(questions, updated)
    }

    /** One [HitlDecision.Respond] per action, up to its own questions. */
    fun respond(request: HitlRequest, answers: List<List<HitlAnswer>>): List<HitlDecision> =
        request.actions.mapIndexed { index, action ->
            HitlDecision.Respond(format(action.questions ?: emptyList(), answers.getOrNull(index) ?: emptyList()))
        }

    /** Decisions for text typed into the composer. */
    fun fromComposer(request: HitlRequest, text: String, answers: List<List<HitlAnswer>>): List<HitlDecision> =
        if (!request.isQuestion) {
            // Not every action is a question, so the raw text goes to every action. It is the
            // reply for question actions and the rejection reason for approval actions.
            request.actions.map { action ->
                if (action.questions != null) HitlDecision.Respond(text) else HitlDecision.Reject(text)
            }
        } else {
            // Only the first action's questions take the composer text; the
            // other actions answer with their own selections.
            request.actions.mapIndexed { index, action ->
                val questions = action.questions ?: emptyList()
                // An action with no answer list formats to an empty reply.
                val given = answers.getOrNull(index) ?: emptyList()
                HitlDecision.Respond(
                    if (index == 0) withComposerText(questions, given, text)
                    else format(questions, given),
                )
            }
        }

    /** A fixed reply to every action (skip / defer / continue). */
    fun respondAll(request: HitlRequest, message: String): List<HitlDecision> =
        request.actions.map { HitlDecision.Respond(message) }

    /** Approve/Reject for approval actions; question actions get [questionReply] so the list pairs 1:1. */
    fun review(request: HitlRequest, approve: Boolean, questionReply: String): List<HitlDecision> =
        request.actions.map { action ->
            when {
                // Checked before approve so question actions never receive Approve or Reject.
                action.questions != null -> HitlDecision.Respond(questionReply)
                approve -> HitlDecision.Approve
                else -> HitlDecision.Reject()
            }
        }
}
