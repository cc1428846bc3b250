package io.github.garnonor.octopbot.model

/** The user's answer: the set of selected indices and any free-text input. */
data class HitlAnswer(
    val selected: Set<Int> = emptySet(),
    val other: String = ""
) {
    /**
     * Whitespace-only free text counts as no answer when nothing is selected.
     */
    val isEmpty: Boolean get() = selected.isEmpty() && other.isBlank()
}
