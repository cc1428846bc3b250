/*
 * Turns the local-model dialog's connect step into a no-argument callback. Calling it passes the
 * scope, the address and the PhoneModels instance to localModelDialogConnect. It also passes the
 * holders for the busy flag, the error, the server it finds and the model id.
 */
package io.github.garnonor.octopbot.ui.settings

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import io.github.garnonor.octopbot.net.LocalServer
import io.github.garnonor.octopbot.net.PhoneModels
import kotlinx.coroutines.CoroutineScope

/**
 * All five MutableState holders are passed as references, so the dialog sees any value the connect
 * function writes into them.
 */
internal class LocalModelConnectAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val address: MutableState<String>,
    private val error: MutableState<String?>,
    private val phone: PhoneModels,
    private val found: MutableState<LocalServer?>,
    private val modelId: MutableState<String?>,
    private val resources: Resources
) : () -> Unit {
    override fun invoke() = localModelDialogConnect(
        scope, busy, address, error, phone, found, modelId, resources
    )
}
