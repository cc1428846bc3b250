package io.github.garnonor.octopbot.jobs

import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** Job 12: the bot's questions and approvals on the own server stand-in. */
class HitlTest : AppTest() {
    private fun chief() {
        runBlocking { ServerBackend.signInWithLynxce(StandIns.ownOrigin, "hitl@example.com", "secret", app.store) }
        launch("")
        see("Chief")
        tap("Chief")
    }



    /** Waits for the reply to end (the stop button gives way). */
    private fun settle() = until("the reply to end") { !shows(string(R.string.chat_stop)) }

    private fun say(text: String) {
        type(text)
        tap(string(R.string.chat_send))
    }

    @Test
    fun answersLeavesToTheBotAndClosesQuestions() {
        chief()
        say("question red green")
        see(string(R.string.hitl_question_title, "Chief"))
        settle()
        tap("green")
        tap(string(R.string.chat_send))
        see("You answered: Choice: green")
        settle()

        say("question blue")
        see("question blue")
        see(string(R.string.hitl_question_title, "Chief"))
        settle()
        tap(string(R.string.hitl_you_decide))
        see(string(R.string.hitl_reply_you_decide))
        settle()

        say("question black")
        see("question black")
        see(string(R.string.hitl_question_title, "Chief"))
        settle()
        tap(string(R.string.common_close))
        see(string(R.string.hitl_reply_closed))
    }

    @Test
    fun approvesAndDeniesAnAction() {
        chief()
        say("approve this")
        see(string(R.string.hitl_approval_title))
        settle()
        tap(string(R.string.hitl_approve))
        see("Ran run_command: echo approve this")
        settle()

        say("approval again")
        see("Echo: approval again")
        see(string(R.string.hitl_approval_title))
        settle()
        tap(string(R.string.hitl_reject))
        see("Declined run_command")
        gone("Ran run_command: echo approval again")
    }
}
