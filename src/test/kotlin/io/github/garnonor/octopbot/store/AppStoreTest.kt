/*
 * Tests what AppStore keeps across instances: the model, conversation-to-bot ids, previews and bot
 * looks written by one instance are read back by a new one. The server session is stored sealed
 * rather than as plain text, and SecretBox opens unsealed input as null. Reply previews are unread
 * only when the bot was off screen, and a saved built-in bot keeps its new look but not its new
 * name. Each test installs KeyStoreStandIn first.
 */
package io.github.garnonor.octopbot.store

import android.app.Application
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.garnonor.octopbot.model.Look
import io.github.garnonor.octopbot.stubs.KeyStoreStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** What the app keeps on the phone: the model, conversations' bots, sealed sign-ins, previews and built-in bots' looks. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class AppStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun keystore() = KeyStoreStandIn.install()

    @Test
    fun modelAndConversationBotsComeBack() = runBlocking {
        AppStore(context).apply {
            setModel("m1")
            // The lambda edits a map from conversation id to bot id.
            updateSessionBots { it["s1"] = "bot1" }
        }
        // A second AppStore on the same context shows the values reached storage.
        val again = AppStore(context)
        assertEquals("m1", again.settings.first().model)
        assertEquals(mapOf("s1" to "bot1"), again.sessionBots())
        // Setting null clears the model.
        again.setModel(null)
        assertNull(again.settings.first().model)
    }

    @Test
    fun sealedSessionAndGrantComeBack() = runBlocking {
        val session = ServerSession("https://bots.example", "tok-123", "Ann", cloud = false)
        val grant = LynxceGrant("acc", "Ann", "access-1", "refresh-1")
        AppStore(context).apply { setServerSession(session); setLynxceGrant(grant) }
        // The raw server.session preference must be non-empty yet not contain the token, so it is
        // not stored in plain text.
        val raw = context.dataStore.data.first()[stringPreferencesKey("server.session")].orEmpty()
        assertFalse(raw.isEmpty() || "tok-123" in raw)
        // A new SecretBox still opens the values, so reading does not depend on the instance that
        // sealed them.
        val again = AppStore(context, SecretBox())
        assertEquals(session, again.serverSession())
        assertEquals(grant, again.lynxceGrant())
        // Text that was never sealed opens to null.
        assertNull(SecretBox().open("not sealed"))
    }

    @Test
    fun finishedReplyIsUnreadUnlessOnScreen() = runBlocking {
        val store = AppStore(context)
        // replyFinished marks a preview unread only when onScreen is false.
        store.updatePreviews { Previews.replyFinished(it, "away", "hello", 1L, onScreen = false) }
        store.updatePreviews { Previews.replyFinished(it, "open", "hi", 2L, onScreen = true) }
        val previews = AppStore(context).previews.first()
        assertEquals(BotPreview("hello", 1L, unread = true), previews["away"])
        assertEquals(BotPreview("hi", 2L, unread = false), previews["open"])
    }

    @Test
    fun builtInBotKeepsOnlyItsLook() = runBlocking {
        val bots = LocalBots(context, AppStore(context))
        // builtIns()[1] is the researcher; saving it with a new name and look must keep only the
        // look.
        bots.save(bots.builtIns()[1].copy(name = "Renamed", look = Look("star", "rose")))
        val researcher = bots.all().single { it.id == "researcher" }
        assertEquals(Look("star", "rose"), researcher.look)
        assertFalse(researcher.name == "Renamed")
    }
}
