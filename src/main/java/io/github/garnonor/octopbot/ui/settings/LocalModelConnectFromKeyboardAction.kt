package io.github.garnonor.octopbot.ui.settings

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import io.github.garnonor.octopbot.net.LocalServer
import io.github.garnonor.octopbot.net.PhoneModels
import kotlinx.coroutines.CoroutineScope

/**
 * Same fields as LocalModelConnectAction, and it makes the same call with the same argument order.
 */
internal class LocalModelConnectFromKeyboardAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val address: MutableState<String>,
    private val error: MutableState<String?>,
    private val phone: PhoneModels,
    private val found: MutableState<LocalServer?>,
    private val modelId: MutableState<String?>,
    private val resources: Resources
) : () -> Unit {
    /**
     * Keep the argument order in step with localModelDialogConnect.
     */
    override fun invoke() = localModelDialogConnect(
        scope, busy, address, error, phone, found, modelId, resources
    )
}
