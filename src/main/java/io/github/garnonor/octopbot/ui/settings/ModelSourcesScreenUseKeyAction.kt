/*
 * Records a model choice for a stored key as a suspend callback. The choice is saved through
 * ModelKeyStore.use, and the returned list is shown only when onPhone is false.
 */
package io.github.garnonor.octopbot.ui.settings

import androidx.compose.runtime.MutableState
import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.net.ModelKeyStore
import io.github.garnonor.octopbot.net.OwnKey
import io.github.garnonor.octopbot.net.OwnKeyList

internal class ModelSourcesScreenUseKeyAction(
    private val store: ModelKeyStore?,
    private val key: OwnKey,
    private val choice: String,
    private val onPhone: Boolean,
    private val model: AppViewModel,
    private val serverList: MutableState<OwnKeyList?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // use takes the key's id and the chosen model string and returns the updated key list.
        val updated = store!!.use(key.id, choice)
        // When onPhone is true, the returned list is dropped, so neither serverList nor the view
        // model changes.
        if (!onPhone) {
            serverList.value = updated
            model.setServerKeys(updated)
        }
    }
}
