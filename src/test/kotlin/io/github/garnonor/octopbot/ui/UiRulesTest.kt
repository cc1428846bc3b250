/*
 * Tests HitlCardState paging and answer keeping for a request with two actions, and that
 * CloudFloatState's corner is shared between instances. The card turns questions into (action,
 * question) pages, and toggle chooses per question for single or multiple choice. setOther stores
 * free text, and answerLists groups the answers by action. previous and next stay within the first
 * and last page.
 */
package io.github.garnonor.octopbot.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.garnonor.octopbot.model.HitlAction
import io.github.garnonor.octopbot.model.HitlAnswer
import io.github.garnonor.octopbot.model.HitlOption
import io.github.garnonor.octopbot.model.HitlQuestion
import io.github.garnonor.octopbot.model.HitlRequest
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.store.ServerSession
import io.github.garnonor.octopbot.ui.chat.CloudFloatState
import io.github.garnonor.octopbot.ui.chat.HitlCardState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Rules the chat's parts hold: the HITL card's pages and answers, the cloud float's corner. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // the parts alone, not the app
class UiRulesTest {
    /**
     * Three options a, b and c; multi picks single or multiple choice.
     */
    private fun question(multi: Boolean) =
        HitlQuestion("Which?", null, listOf(HitlOption("a", null), HitlOption("b", null), HitlOption("c", null)), multi)

    private fun action(vararg questions: HitlQuestion) = HitlAction("ask", "Ask", null, emptyList(), questions.toList())

    @Test
    fun hitlCardWalksQuestionsAndKeepsAnswers() {
        val card = HitlCardState(
            HitlRequest("p1", listOf(action(question(false), question(true)), action(question(false)))),
        )
        // Pages are (action index, question index) pairs in order: two from the first action, one
        // from the second.
        assertEquals(listOf(0 to 0, 0 to 1, 1 to 0), card.pages)
        // previous on the first page stays at 0.
        card.previous()
        assertEquals(0, card.page)
        card.toggle(0, 0, 0, multiSelect = false)
        card.toggle(0, 0, 2, multiSelect = false) // single choice: replaces
        card.toggle(0, 1, 0, multiSelect = true)
        card.toggle(0, 1, 1, multiSelect = true) // multi choice: adds
        card.toggle(0, 1, 0, multiSelect = true) // tapping a chosen option clears it
        // Free text for action 1, question 0, which is the last page.
        card.setOther(1, 0, "my own")
        // Page 0 counts as answered, since option 2 is chosen.
        assertTrue(card.pageAnswered)
        // next stops at the last page, index 2, however often it is called.
        repeat(5) { card.next() }
        assertTrue(card.isLastPage)
        assertEquals(2, card.page)
        // Answers come back per action: option 2, then option 1 alone after 0 was cleared, then
        // the other text.
        assertEquals(
            listOf(listOf(HitlAnswer(setOf(2)), HitlAnswer(setOf(1))), listOf(HitlAnswer(other = "my own"))),
            card.answerLists(),
        )
    }

    @Test
    fun cloudFloatCornerIsSharedAndKept() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // CloudFloatState's constructor takes a ServerBackend, built here from a session object.
        val server = ServerBackend(ServerSession("http://127.0.0.1:9", "t", "me", false), AppStore(context))
        val first = CloudFloatState(server, "bot-a", context)
        // A new float starts at BottomEnd.
        assertEquals(CloudFloatState.Corner.BottomEnd, first.corner)
        first.moveTo(CloudFloatState.Corner.TopStart)
        // A state for a different bot sees TopStart, so the corner is not kept per bot.
        assertEquals(CloudFloatState.Corner.TopStart, CloudFloatState(server, "bot-b", context).corner)
    }
}
