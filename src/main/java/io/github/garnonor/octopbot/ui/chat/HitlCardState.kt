package io.github.garnonor.octopbot.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import io.github.garnonor.octopbot.model.HitlAnswer
import io.github.garnonor.octopbot.model.HitlRequest

/**
 * The editable answers for one HITL request, walked one question per page.
 */
class HitlCardState(val request: HitlRequest) {
    /**
     * Keyed by (action index, question index); a missing entry reads as an empty answer, so only
     * touched questions are stored.
     */
    private var answers by mutableStateOf<Map<Pair<Int, Int>, HitlAnswer>>(emptyMap())

    /** The questions to answer, in walk order. */
    val pages: List<Pair<Int, Int>> = buildList {
        // Actions with null questions add no pages; with no questions at all, pages is empty and
        // page stays 0.
        request.actions.forEachIndexed { a, action ->
            repeat(action.questions?.size ?: 0) { q -> add(a to q) }
        }
    }

    /** Index into [pages]. */
    var page by mutableIntStateOf(0)
        private set

    var collapsed by mutableStateOf(false)

    fun answer(action: Int, question: Int): HitlAnswer = answers[action to question] ?: HitlAnswer()

    /** Toggle one option; without [multiSelect] it replaces the selection. */
    fun toggle(action: Int, question: Int, option: Int, multiSelect: Boolean) {
        val current = answer(action, question)
        val selected =
            when {
                // Tapping a selected option clears it even in single-select, so a question can
                // return to unanswered.
                option in current.selected -> current.selected - option
                multiSelect -> current.selected + option
                else -> setOf(option)
            }
        // Assigning a new map, rather than mutating it, is what lets Compose see the change and
        // recompose.
        answers = answers + ((action to question) to current.copy(selected = selected))
    }

    /** Set the free-text answer in the user's own words. */
    fun setOther(
        action: Int,
        question: Int,
        text: String,
    ) {
        // The selection is kept; only the text changes.
        answers = answers + ((action to question) to answer(action, question).copy(other = text))
    }

    /** One [HitlAnswer] per question, grouped by action. */
    fun answerLists(): List<List<HitlAnswer>> =
        request.actions.mapIndexed { a, action -> List(action.questions?.size ?: 0) { q -> answer(a, q) } }

    /** True once any question has received an answer. */
    val hasAnswer: Boolean get() = answers.values.any { !it.isEmpty }

    /** True on the last question. */
    val isLastPage: Boolean get() = page >= pages.lastIndex

    /** True once the question on screen has been answered. */
    val pageAnswered: Boolean
        get() = pages.getOrNull(page)?.let { !answer(it.first, it.second).isEmpty } ?: false

    /** Advance to the next question. Clamped at the last question. */
    fun next() {
        if (page < pages.lastIndex) page += 1
    }

    /** Return to the previous question; answers persist. Clamped at the first question. */
    fun previous() {
        if (page > 0) page -= 1
    }
}
