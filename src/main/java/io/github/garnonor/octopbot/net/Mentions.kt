package io.github.garnonor.octopbot.net

/**
 * `@name` mentions of group members in a message: a member can be mentioned by its agent_id
 * or by its name, and mentions resolve to agent_ids.
 */
object Mentions {

    /** One group member as mention resolution needs it. */
    data class Member(val agentId: String, val name: String)

    /**
     * agent_ids mentioned in [text], in order of appearance, deduplicated. Matching is
     * case-sensitive and boundary-aware (`@inky` does not hit inside `@inky2`).
     *
     * When two members cover the same token the token names no one: it serves no mention
     * rather than every possible target at once.
     */
    fun resolve(text: String, members: List<Member>): List<String> {
        /**
         * Each token maps to every member it could name, so a later step can tell ambiguous tokens
         * apart.
         */
        val handles = buildMap<String, MutableList<String>> {
            for (m in members) for (token in setOf(m.agentId, m.name)) {
                // setOf keeps a member whose name equals its agent_id from counting twice and
                // looking ambiguous; empty names are skipped.
                if (token.isNotEmpty()) getOrPut(token) { mutableListOf() } += m.agentId
            }
        }
        /**
         * With no tokens the alternation would be empty, and `@()` would match every bare `@`.
         */
        if (handles.isEmpty()) return emptyList()
        // Longest names first: the alternation is matched left to right at each position, and
        // must not cut a long name short at a shorter prefix.
        val alternation = handles.keys
            .sortedByDescending { it.length }
            .joinToString("|") { Regex.escape(it) }
        val mentions = Regex("""(?<![a-zA-Z0-9_@])@($alternation)(?![a-zA-Z0-9_-])""")
        val out = mutableListOf<String>()
        for (hit in mentions.findAll(text)) {
            val serving = handles.getValue(hit.groupValues[1])
            // First appearance fixes the order; ambiguous tokens add nothing.
            if (serving.size == 1 && serving[0] !in out) out += serving[0]
        }
        return out
    }

    /**
     * The name prefix of an `@` being written at the end of [text], or `null`. Not after
     * another word character (emails stay prose), and at most 32 characters on a single line.
     */
    fun activeQuery(text: String): String? {
        val at = text.lastIndexOf('@')
        if (at < 0) return null
        // `me@host` yields null.
        if (at > 0 && text[at - 1].let { it.isLetterOrDigit() || it == '_' }) return null
        val query = text.substring(at + 1)
        return if ('\n' in query || query.length > 32) null else query
    }
}
