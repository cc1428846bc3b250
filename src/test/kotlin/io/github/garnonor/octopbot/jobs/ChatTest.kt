/*
 * Drives MainActivity through AppTest's helpers against the StandIns servers: sign in to the own
 * server with openChief, then chat with Chief. Each test tunes StandIns.own to make replies slow
 * (delayMs, the pause per streamed frame) or failing (failNextTurn), then checks what the chat
 * shows. The helpers send and answered, defined at the end as AppTest extensions, are also used by
 * the other chat tests of the package. swipeLeft and runFor send raw touch events and wait in real
 * time, where tapping and waiting for text are not enough.
 */
package io.github.garnonor.octopbot.jobs

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.ViewModelProvider
import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.ComposeProbe
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.stubs.StandIns
import io.github.garnonor.octopbot.stubs.png
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Chatting with a bot of the own server: replies, photos, the queue, stop, retry, history and the reply notification. */
class ChatTest : AppTest() {
    @Test
    fun sendStreamsThinkingToolStepsAndAFile() {
        openChief()
        send("hello file")
        answered("Echo: hello file")
        see("echo-")
        tap(string(R.string.chat_thought))
        see("The user wrote 2 words.")
    }

    @Test
    fun sendsAPhoto() {
        openChief()
        // A small PNG in the cache dir, handed back below as the picker's result.
        val photo = File(context.cacheDir, "pick.png").apply { writeBytes(png(0x3366cc, 64)) }
        tap(string(R.string.chat_attach))
        tap(string(R.string.chat_photo_library))
        // The attach menu starts the picker for a result, and the test answers it with the file's
        // Uri, as a picker would.
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        see(string(R.string.chat_remove_photo))
        send("look")
        see("Echo: look (1 photos received)")
    }

    @Test
    fun queuesWhileBusyAndCancelsAQueuedMessage() {
        openChief()
        // 150 ms per frame keeps the first reply running while the next messages are sent.
        StandIns.own.delayMs = 150
        send("first")
        see(string(R.string.chat_replying))
        send("second")
        // A message sent while a turn runs waits in the queue instead of starting its own turn.
        see(string(R.string.chat_queued))
        tap(string(R.string.chat_queued_cancel))
        gone("second")
        send("third")
        see("Echo: first")
        see("Echo: third")
        // The cancelled message never reached the server, so only first and third get echoes.
        assertFalse(shows("Echo: second"))
    }

    @Test
    fun stopsAReply() {
        openChief()
        StandIns.own.delayMs = 300
        send("stop at once please")
        see(string(R.string.chat_replying))
        tap(string(R.string.chat_stop))
        gone(string(R.string.chat_stop))
        // The whole reply would have come by now.
        runFor(4000)
        assertFalse(shows("Echo: stop at once please"))
    }

    @Test
    fun retriesAFailedTurnAndCopiesTheAnswer() {
        openChief()
        // Only the next turn fails, so the retry below gets the normal echo.
        StandIns.own.failNextTurn(message = "The bot could not answer.")
        send("hello")
        see("The bot could not answer.")
        tap(string(R.string.chat_retry))
        answered("Echo: hello")
        tap(string(R.string.common_copy))
        see(string(R.string.common_copied))
        // The copy button puts the answer's text on the system clipboard, which is read back here.
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Echo: hello", clip.getItemAt(0).text.toString())
    }

    @Test
    fun messageSentWhileTheLastConversationLoadsStays() {
        openChief()
        send("first question here")
        answered("Echo: first question here")
        // The stand-in answers the history after the same pause as each streamed frame.
        StandIns.own.delayMs = 300
        relaunch("Chief")
        tap("Chief", exact = false)
        // The chat's state is read from the activity's AppViewModel so the message can be sent as
        // soon as the last conversation's id is known, while its history may still be on its way.
        val model = ViewModelProvider(activity)[AppViewModel::class.java]
        val chat = model.chat(model.bots.value.first { it.name == "Chief" }.id)
        until("the last conversation loading") { chat.state.value.conversationId != null }
        send("typed right away")
        see("Echo: first question here")
        answered("Echo: typed right away")
        // The typed message must show exactly once: the arriving history must neither drop it nor
        // add it a second time.
        assertEquals(1, activity.texts.count { it == "typed right away" })
    }

    @Test
    fun historyOpensStartsAndDeletesConversations() {
        openChief()
        send("alpha")
        answered("Echo: alpha")
        // A new conversation shows the greeting again, and alpha stays in the history.
        tap(string(R.string.chat_new))
        see(string(R.string.chat_greeting, "Chief"))
        send("beta")
        answered("Echo: beta")
        tap(string(R.string.chat_history))
        see("alpha")
        tap("alpha", exact = false)
        see("Echo: alpha")
        assertFalse(shows("Echo: beta"))
        tap(string(R.string.chat_history))
        see("beta")
        // ComposeProbe only has click, long-click and set-text actions, so deleting a row needs
        // the raw swipe below.
        swipeLeft("beta")
        gone("beta")
        // The list comes back from the server when the chat opens again.
        tap(string(R.string.common_back))
        see("Chief")
        tap("Chief", exact = false)
        tap(string(R.string.chat_history))
        see("alpha")
        // beta must be gone on the server too, not only from the list on screen.
        assertFalse(shows("beta"))
    }

    @Test
    fun replyInTheBackgroundIsNotifiedAndOpensTheChat() {
        openChief()
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        send("on screen")
        answered("Echo: on screen")
        tap(string(R.string.common_back))
        see("Echo: on screen")
        ComposeProbe.idle()
        // No notification for a reply that came while the app was in the foreground.
        assertEquals(0, manager.allNotifications.size)
        see("Chief")
        tap("Chief", exact = false)
        StandIns.own.delayMs = 150
        send("ping me later")
        see(string(R.string.chat_replying))
        // AppTest keeps its ActivityController in a private field named controller. Reflection
        // reaches it so the activity can be paused and stopped, as when the app goes to the
        // background.
        @Suppress("UNCHECKED_CAST")
        val first = AppTest::class.java.getDeclaredField("controller").apply { isAccessible = true }
            .get(this) as ActivityController<*>
        first.pause().stop()
        ComposeProbe.idle(50) // the process counts as in the background 700 ms after its last activity stops
        // Idling inside the check keeps frames and coroutines running between until's own steps.
        until("a reply notification") { ComposeProbe.idle(); manager.allNotifications.isNotEmpty() }
        // Exactly one notification, titled with the bot's name and carrying the reply text.
        val notification = manager.allNotifications.single()
        assertEquals("Chief", notification.extras.getString("android.title"))
        assertEquals("Echo: ping me later", notification.extras.getCharSequence("android.text").toString())
        first.destroy()
        // Robolectric keeps the intent wrapped in the PendingIntent as savedIntent. Launching
        // MainActivity with it must open the chat that holds the reply.
        launch(string(R.string.chat_history), shadowOf(notification.contentIntent).savedIntent)
        see("Echo: ping me later")
    }

    /** Drags the row showing [text] from its right edge to the left, as a finger would. */
    private fun swipeLeft(text: String) {
        // The trailing space requires more text after [text], so a node whose text is exactly
        // [text] does not match. The last match in tree order is taken.
        val node = ComposeProbe.nodes(activity).last { with(ComposeProbe) { it.text() }.startsWith("$text ") }
        val bounds = node.boundsInRoot
        // Events go to the Compose root view that holds the node, since boundsInRoot is in that
        // root's coordinates.
        val view = (node.root as androidx.compose.ui.platform.ViewRootForTest).view
        val y = bounds.center.y
        val start = android.os.SystemClock.uptimeMillis()
        // Every event shares start as its down time and has start + t as its event time. Each is
        // dispatched at once and then recycled.
        fun event(action: Int, x: Float, t: Long) =
            android.view.MotionEvent.obtain(start, start + t, action, x, y, 0).also { view.dispatchTouchEvent(it); it.recycle() }
        // Two pixels inside the right edge, so the press lands on the row.
        val right = bounds.right - 2f
        event(android.view.MotionEvent.ACTION_DOWN, right, 0)
        for (i in 1..20) {
            // Twenty moves, 16 ms apart, each right/20 further left, ending at x = 0 when i = 20.
            // For example, with right = 400 the first move is at 380. One frame runs after each
            // move.
            event(android.view.MotionEvent.ACTION_MOVE, right - i * right / 20f, i * 16L)
            ComposeProbe.idle(1)
        }
        // Released near the left edge. The 60 frames after it let whatever the swipe started
        // settle before the test checks the list.
        event(android.view.MotionEvent.ACTION_UP, 1f, 21 * 16L)
        ComposeProbe.idle(60)
    }

    /** Lets the app and the stand-ins run for [ms] milliseconds. */
    private fun runFor(ms: Long) {
        // Wall-clock time, because the servers run on their own threads. The looper runs two
        // frames at a time in the meantime.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { ComposeProbe.idle(2); Thread.sleep(15) }
    }
}

/** Signs in to the own server stand-in as its connect screen would, and opens the chief's chat from home. */
internal fun AppTest.openChief() {
    // Signs in through ServerBackend directly with the own server's origin, skipping the connect
    // screen.
    runBlocking { ServerBackend.signInWithLynxce(StandIns.ownOrigin, "ann@example.com", "secret", app.store) }
    launch(string(R.string.bot_new))
    see("Chief")
    tap("Chief")
    see(string(R.string.chat_greeting, "Chief"))
}

/**
 * Fills the text field and taps send, without waiting for a reply.
 */
internal fun AppTest.send(text: String) {
    type(text)
    tap(string(R.string.chat_send))
}

/** Waits for the reply [text] and for the end of its turn. */
internal fun AppTest.answered(text: String) {
    see(text)
    // The stop button shows while a turn runs, so its disappearance marks the end of the turn.
    // Seeing the text alone could catch a reply still streaming.
    gone(string(R.string.chat_stop))
}
