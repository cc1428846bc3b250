/*
 * Drives the bot's questions and approvals through the chat with Chief. Each round sends a trigger
 * text, waits for the prompt's title, taps one choice and checks what follows: an answer sent
 * back, the choice left to the bot, a closed question, an approved run or a declined one.
 */
package io.github.garnonor.octopbot.jobs

import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.R
import org.junit.Test

/** The bot's questions and approvals on the own server stand-in. */
class HitlTest : AppTest() {
    @Test
    fun answersLeavesToTheBotAndClosesQuestions() {
        openChief()
        // The three question rounds end a question three ways: an option picked and sent, the
        // decision left to the bot, and the question closed with no answer.
        send("question red green")
        answered(string(R.string.hitl_question_title, "Chief"))
        tap("green")
        tap(string(R.string.chat_send))
        answered("You answered: Choice: green")

        send("question blue")
        // Seeing the newly sent text first ties the following title wait to this round's prompt
        // and not the one just answered.
        see("question blue")
        answered(string(R.string.hitl_question_title, "Chief"))
        tap(string(R.string.hitl_you_decide))
        answered(string(R.string.hitl_reply_you_decide))

        send("question black")
        see("question black")
        answered(string(R.string.hitl_question_title, "Chief"))
        tap(string(R.string.common_close))
        see(string(R.string.hitl_reply_closed))
    }

    @Test
    fun approvesAndDeniesAnAction() {
        openChief()
        send("approve this")
        answered(string(R.string.hitl_approval_title))
        tap(string(R.string.hitl_approve))
        answered("Ran run_command: echo approve this")

        send("approval again")
        // The echo is awaited before the approval title, so the wait is for the second prompt.
        see("Echo: approval again")
        answered(string(R.string.hitl_approval_title))
        tap(string(R.string.hitl_reject))
        // Rejecting must take the approval prompt away and show a declined notice in place of a
        // command run.
        gone(string(R.string.hitl_approval_title))
        see("Declined run_command")
    }
}
