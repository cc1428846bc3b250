package io.github.garnonor.octopbot.model

/**
 * The localized texts the HITL UI shows around structured answers, bundled as
 * one value.
 *
 *  - [youDecide] — text shown when the decision is left with the user.
 *  - [closed]    — text shown for HITL records that are no longer actionable.
 *  - [approved]  — text for an approved tool call, built from the tool name.
 *  - [declined]  — text for a declined tool call, built from the tool name.
 */
class HitlTexts(
    val youDecide: String,
    val closed: String,
    val approved: (tool: String) -> String,
    val declined: (tool: String) -> String,
)
