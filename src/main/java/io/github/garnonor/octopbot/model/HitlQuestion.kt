package io.github.garnonor.octopbot.model

/**
 * One question within a [HitlAction]. Answers are labelled with [header], or
 * with the question's [text] when the header is absent or blank.
 */
data class HitlQuestion(
    val text: String,
    val header: String?,
    val options: List<HitlOption>,
    val multiSelect: Boolean,
)
