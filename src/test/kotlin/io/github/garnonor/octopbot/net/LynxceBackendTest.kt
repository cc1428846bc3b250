/*
 * Tests LynxceBackend against StandIns.lynxce. It covers sign-in by password and by a code sent to
 * an email address, the refusals each raises, and an expired access token that is refreshed once
 * before calls fail as Unauthorized. Each test installs KeyStoreStandIn and resets StandIns, then
 * builds a fresh AppStore, LocalBots and PhoneModels that the sign-in calls take.
 */
package io.github.garnonor.octopbot.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.store.LocalBots
import io.github.garnonor.octopbot.stubs.KeyStoreStandIn
import io.github.garnonor.octopbot.stubs.StandIns
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The Lynxce account API: its response envelope, sign-in refusals and token refresh. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class LynxceBackendTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var store: AppStore
    private lateinit var localBots: LocalBots
    private lateinit var phoneModels: PhoneModels

    @Before
    fun setUp() {
        KeyStoreStandIn.install()
        StandIns.start().reset()
        store = AppStore(context)
        localBots = LocalBots(context, store)
        phoneModels = PhoneModels(context)
    }

    /**
     * Each test body runs under a 60-second timeout, so a hung call fails the test instead of
     * stalling the run.
     */
    private fun run(block: suspend () -> Unit) = runBlocking { withTimeout(60_000) { block() } }

    private suspend fun signIn(password: String = "secret") =
        LynxceBackend.signIn("ann@example.com", password, store, localBots, phoneModels)

    /**
     * Returns the thrown exception, or null on success; callers cast it to a non-null type, so an
     * unexpected success fails the cast.
     */
    private suspend fun refusal(block: suspend () -> Any) = runCatching { block() }.exceptionOrNull()

    @Test
    fun envelopeAndSignInRefusals() = run {
        // The envelope's `data` is what the calls read.
        assertEquals(0.0, signIn().balance(), 0.0)
        // The grant stored by sign-in carries the display name.
        assertEquals("ann", store.lynxceGrant()?.displayName)
        // A wrong password becomes an ApiException of kind Rejected with the server's message.
        val wrong = refusal { signIn("wrong") } as ApiException
        assertEquals(ApiException.Kind.Rejected, wrong.kind)
        assertEquals("Wrong account or password.", wrong.message)

        val target = LynxceProtocol.Target.Email("bo@example.com")
        LynxceBackend.requestCode(target)
        // codeFor reads the code the server issued for this address.
        val code = StandIns.lynxce.codeFor(target.value)!!
        // Picks a six-digit code that is sure to differ from the real one.
        val badCode = if (code == "111111") "222222" else "111111"
        val refused = refusal { LynxceBackend.signIn(target, badCode, store, localBots, phoneModels) } as ApiException
        assertEquals("The code is wrong or has expired.", refused.message)
        // A two-digit code is refused as IllegalArgumentException, not ApiException.
        assertTrue(refusal { LynxceBackend.signIn(target, "12", store, localBots, phoneModels) } is IllegalArgumentException)
        assertEquals("bo", LynxceBackend.signIn(target, code, store, localBots, phoneModels).accountName)
    }

    @Test
    fun expiredTokenRefreshesOnceThenFails() = run {
        val backend = signIn()
        val first = store.lynxceGrant()!!.accessToken
        StandIns.lynxce.expireAccessTokens()
        // With access tokens expired, models() still succeeds, and the stored access token has
        // changed, so a refresh took place.
        assertEquals(2, backend.models().size)
        assertNotEquals(first, store.lynxceGrant()!!.accessToken)
        StandIns.lynxce.expireAllTokens()
        // Once the refresh token has expired too, the same call fails as Unauthorized.
        assertEquals(ApiException.Kind.Unauthorized, (refusal { backend.models() } as ApiException).kind)
    }
}
