/*
 * Tests ServerBackend against StandIns.own. It covers turns that fail or drop, the error envelope
 * on HTTP calls, taking up renewed tokens, stale tokens over HTTP and the chat socket, sign-out,
 * address normalization, probing, and refused checkout. signedIn probes the origin for its base
 * and signs in through Lynxce, storing the session in AppStore. say sends text with no
 * attachments, and failure collects a flow and returns what it threw as an ApiException.
 */
package io.github.garnonor.octopbot.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.StreamEvent
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.stubs.KeyStoreStandIn
import io.github.garnonor.octopbot.stubs.StandIns
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** An own bot server's rules: failed and dropped turns, the error envelope, tokens, addresses, checkout. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ServerBackendTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val own get() = StandIns.own
    private lateinit var store: AppStore

    @Before
    fun setUp() {
        KeyStoreStandIn.install()
        StandIns.start().reset()
        store = AppStore(context)
    }

    private fun run(block: suspend () -> Unit) = runBlocking { withTimeout(60_000) { block() } }

    private suspend fun signedIn(): ServerBackend =
        ServerBackend.signInWithLynxce(ServerBackend.probe(StandIns.ownOrigin).base, "ann@example.com", "secret", store)

    private fun ServerBackend.say(text: String, bot: BotProfile, conversation: String? = null) =
        send(text, emptyList(), bot, conversation, emptyList(), null)

    /**
     * A flow that completes without error leaves null here, and the cast then fails the test.
     */
    private suspend fun failure(flow: Flow<StreamEvent>) = runCatching { flow.toList() }.exceptionOrNull() as ApiException

    @Test
    fun failedAndDroppedTurnsEndInErrors() = run {
        val backend = signedIn()
        val bot = backend.bots().first()
        // The next turn ends with credits required, which must map to Kind.Credits.
        own.failNextTurn(ApiException.CREDITS_REQUIRED)
        assertEquals(ApiException.Kind.Credits, failure(backend.say("hello", bot)).kind)
        // A turn cut off mid-stream must be reported as Kind.Network.
        own.dropNextTurn()
        assertEquals(ApiException.Kind.Network, failure(backend.say("hello again", bot)).kind)
    }

    @Test
    fun errorEnvelopeAndExpiredToken() = run {
        val backend = signedIn()
        // The next workspace request answers 402 with the credits code; bots() must map it to
        // Credits and carry the envelope's message.
        own.failNext("workspace", 402, ApiException.CREDITS_REQUIRED)
        val credits = runCatching { backend.bots() }.exceptionOrNull() as ApiException
        assertEquals(ApiException.Kind.Credits, credits.kind)
        assertEquals("Failed on request.", credits.message)
        // A renewed token is taken up and kept.
        val first = store.serverSession()!!.token
        // The renewed token may be stored after bots() returns, so the test polls every 20 ms
        // until the session token changes.
        own.renewTokens()
        val bot = backend.bots().first()
        while (store.serverSession()!!.token == first) delay(20)
        // A stale token: 401 with the envelope, over HTTP and on the chat socket.
        own.expireTokens()
        val expired = runCatching { backend.bots() }.exceptionOrNull() as ApiException
        assertEquals(ApiException.Kind.Unauthorized, expired.kind)
        assertEquals("Sign in again.", expired.message)
        // Passing a conversation id sends over the chat socket, where a stale token must also give
        // Unauthorized.
        assertEquals(ApiException.Kind.Unauthorized, failure(backend.say("hi", bot, "t-1")).kind)
        backend.signOut()
        // signOut must remove the stored session.
        assertNull(store.serverSession())
    }

    @Test
    fun addressesAreNormalized() = run {
        // A missing scheme gets https, and surrounding spaces and a trailing slash are removed. An
        // explicit http scheme, port and path are kept, and a blank address gives null.
        assertEquals("https://bots.example", ServerProtocol.normalizeUrl("  bots.example/ "))
        assertEquals("http://10.0.0.2:8080/octop", ServerProtocol.normalizeUrl("http://10.0.0.2:8080/octop/"))
        assertNull(ServerProtocol.normalizeUrl("   "))
        // probe drops the trailing slash to give the bare origin and reports Lynxce sign-in that
        // is not yet claimed.
        val probe = ServerBackend.probe(StandIns.ownOrigin + "/")
        assertEquals(StandIns.ownOrigin, probe.base)
        assertEquals(ServerBackend.Companion.SignInMode.Lynxce(claimed = false), probe.mode)
    }

    @Test
    fun ownServerRefusesCheckout() = run {
        // checkoutUrl on an own server must throw CheckoutRefused.
        assertTrue(runCatching { signedIn().checkoutUrl(null) }.exceptionOrNull() is CheckoutRefused)
    }
}
