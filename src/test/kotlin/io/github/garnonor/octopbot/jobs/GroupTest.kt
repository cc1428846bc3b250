package io.github.garnonor.octopbot.jobs

import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.ComposeProbe.text
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.model.Look
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** Groups on the own server (create, open, post with a mention, retry a post, goal and memory). */
class GroupTest : AppTest() {

    /** Signs in to the own server stand-in as the connect screen does, with a second bot "Scout" there. */
    private fun signIn() = runBlocking {
        ServerBackend.signInWithLynxce(StandIns.ownOrigin, "ada@example.com", "secret", app.store)
            .createBot("Scout", "Looks around.", Look("star", "violet"))
    }

    /** Creates the group "Crew" of Chief and Scout through the new-group sheet and opens its room. */
    private fun openCrew() {
        signIn()
        launch("")
        see(string(R.string.groups_empty))
        tap(string(R.string.bot_new))
        tapLast(string(R.string.groups_new), 1)
        type("Crew")
        tapLast("Chief", 1)
        tapLast("Scout", 1)
        tap(string(R.string.create))
        until("the group on home") { !shows(string(R.string.groups_empty)) && !shows(string(R.string.create)) }
        tap("Crew", false)
        see(string(R.string.groups_placeholder))
    }

    @Test
    fun mentionedMemberAnswersAndInfoShowsGoalAndMemory() {
        openCrew()
        type("@Scout map the caves")
        tap(string(R.string.chat_send))
        see("Echo: @Scout map the caves")
        // Only the mentioned member answered (the admin, Chief, would answer an unmentioned post).
        until("Scout's answer in ${activity.texts}") { activity.texts.any { it.startsWith("Scout") } }
        check(activity.texts.none { it.startsWith("Chief") }) { "Chief answered: ${activity.texts}" }
        tap(string(R.string.groups_info))
        see("@Scout map the caves · active")
        see("Members: Chief, Scout. Posts: 1.")
    }

    @Test
    fun failedPostIsRetried() {
        openCrew()
        StandIns.own.failNext("/messages", 500)
        type("hello crew")
        tap(string(R.string.chat_send))
        see(string(R.string.groups_not_sent))
        tap(string(R.string.groups_not_sent))
        see("Echo: hello crew")
        check(!shows(string(R.string.groups_not_sent)))
    }
}
