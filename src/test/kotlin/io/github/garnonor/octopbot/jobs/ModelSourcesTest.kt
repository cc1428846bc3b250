package io.github.garnonor.octopbot.jobs

import androidx.lifecycle.ViewModelProvider
import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.ComposeProbe
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.net.ServerModelKeys
import io.github.garnonor.octopbot.stubs.StandIns
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Model sources: own keys (add, use, remove), local model servers, the server's default and the model choice. */
class ModelSourcesTest : AppTest() {

    /**
     * Back goes through the dispatcher, then idle waits for the screen to settle.
     */
    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        ComposeProbe.idle()
    }

    /** From home: settings, then its model row. */
    private fun openModelSources() {
        see(string(R.string.settings_title))
        tap(string(R.string.settings_title))
        see(string(R.string.settings_model))
        tap(string(R.string.settings_model), exact = false)
        see(string(R.string.models_keys_add))
    }

    /**
     * The chat is opened by partial match on the bot name, the echo awaited, and home reached
     * again so the next step starts from the list.
     */
    private fun chatWith(bot: String, text: String) {
        see(bot)
        tap(bot, exact = false)
        send(text)
        answered("Echo: $text")
        back()
    }

    @Test
    fun ownKeyIsCheckedByTheVendorAnswersPhoneChatsWithTheChosenModelAndIsRemoved() {
        launch(string(R.string.onboarding_lynxce_account))
        tap(string(R.string.onboarding_own_model), exact = false)
        tap(string(R.string.models_setup_keys), exact = false)
        tap(string(R.string.models_company_openai), exact = false)
        type("sk-invalid-0000")
        tap(string(R.string.models_add_verify))
        // The invalid key is turned down and ownKeys stays empty, so nothing is kept before the
        // check succeeds.
        see(string(R.string.models_error_invalid_key))
        assertTrue(app.phoneModels.ownKeys.value.isEmpty())
        type("sk-test-key-1234")
        tap(string(R.string.models_add_verify))
        see(string(R.string.models_add_done_title))
        tap("stand-in-vision")
        tap(string(R.string.models_add_use_model))
        // The key shows masked to its last four characters: sk-test-key-1234 appears as ****1234.
        see("****1234")
        tap(string(R.string.models_setup_start))
        see("Chief")
        chatWith("Chief", "hello vendor")
        assertEquals("stand-in-vision", StandIns.vendor.lastModel)

        // The other model of the key is chosen on the model page; the next request names it.
        openModelSources()
        tap(string(R.string.models_keys_use), exact = false)
        // Two back presses leave the model page and then settings, returning to home.
        back(); back()
        chatWith("Chief", "hello again")
        assertEquals("stand-in-chat", StandIns.vendor.lastModel)

        openModelSources()
        tap(string(R.string.models_keys_remove))
        // The first remove tap asks for confirmation; tapLast confirms with the dialog's button.
        tapLast(string(R.string.models_keys_remove))
        gone("****1234")
        see(string(R.string.models_keys_empty_title))
        assertTrue(app.phoneModels.ownKeys.value.isEmpty())
        // getString returns the null default only when nothing is stored, so "[]" proves the list
        // was written back empty and not dropped.
        assertEquals("[]", context.getSharedPreferences("model-sources", 0).getString("keys", null))
    }

    @Test
    fun localServerIsAddedByAddressAndAnswersWithItsModel() {
        app.phoneModels.phoneOnly = true
        launch(string(R.string.bot_new))
        openModelSources()
        tap(string(R.string.models_local_add))
        // An address containing a space is rejected with the URL error before the valid origin is
        // typed.
        type("http://not an address")
        tap(string(R.string.models_local_connect))
        see(string(R.string.models_error_url))
        type(StandIns.localModelOrigin)
        tap(string(R.string.models_local_connect))
        see("local-chat")
        tap(string(R.string.models_local_use))
        see(string(R.string.models_in_use))
        see(StandIns.localModelOrigin.removePrefix("http://"))
        back(); back()
        chatWith("Chief", "hello local")
        assertEquals("local-chat", StandIns.local.lastModel)
        assertEquals(0, StandIns.vendor.calls.get())
    }

    @Test
    fun serverDefaultIsChosenAgainOverAKeyInUse() {
        runBlocking { ServerBackend.signInWithLynxce(StandIns.ownOrigin, "ada@example.com", "secret", app.store) }
        launch(string(R.string.bot_new))
        // server!! requires the session written by signInWithLynxce to have been restored at
        // launch.
        val server = ViewModelProvider(activity)[AppViewModel::class.java].server!!
        val keys = ServerModelKeys(server, emptyList())
        // A key of the server is put to use (the screen lists no server key: their ids are read under a hidden name).
        runBlocking {
            // The key is created by a direct POST, and the id field of its response is what use()
            // takes.
            val key = server.call("POST", "/api/octop-bot/model-keys", buildJsonObject {
                put("vendor", "stand-in"); put("api_key", "sk-test-key-1234")
            })
            keys.use(key.jsonObject["id"]!!.jsonPrimitive.content, "stand-in-chat")
        }
        openModelSources()
        see(string(R.string.models_server_use))
        tap(string(R.string.models_server_use))
        see(string(R.string.models_in_use))
        gone(string(R.string.models_server_use))
        // Choosing the server default clears the key in use, so list().inUse reads null from the
        // server.
        assertNull(runBlocking { keys.list().inUse })
    }
}
