/*
 * Wraps the dialog's use-model step as a no-argument callback that forwards the scope, the
 * holders, the key store and the callbacks to addModelKeyDialogUseModel.
 */
package io.github.garnonor.octopbot.ui.settings

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import io.github.garnonor.octopbot.net.ModelKeyStore
import io.github.garnonor.octopbot.net.OwnKey
import io.github.garnonor.octopbot.net.OwnKeyList
import kotlinx.coroutines.CoroutineScope

/**
 * added and modelId are the same kinds of holders AddModelKeySaveAction receives, and they are
 * read only when the call runs, not when this object is built.
 */
internal class AddModelKeyUseAction(
    private val scope: CoroutineScope,
    private val added: MutableState<OwnKey?>,
    private val modelId: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val store: ModelKeyStore,
    private val onChanged: (OwnKeyList) -> Unit,
    private val onDismiss: () -> Unit,
    private val onUsed: () -> Unit,
    private val resources: Resources
) : () -> Unit {
    /**
     * onDismiss and onUsed are passed through unchanged, and addModelKeyDialogUseModel decides
     * whether and when each one runs.
     */
    override fun invoke() = addModelKeyDialogUseModel(
        scope, added, modelId, busy, error, store, onChanged, onDismiss, onUsed, resources
    )
}
