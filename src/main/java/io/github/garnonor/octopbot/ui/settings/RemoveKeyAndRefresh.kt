package io.github.garnonor.octopbot.ui.settings

import androidx.compose.runtime.MutableState
import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.net.ModelKeyStore
import io.github.garnonor.octopbot.net.OwnKey
import io.github.garnonor.octopbot.net.OwnKeyList

/**
 * Removes a key from the store. Unless the keys live on the phone, the key list is then
 * reloaded into the screen state and the view model.
 */
internal suspend fun removeKeyAndRefresh(
    store: ModelKeyStore?,
    key: OwnKey,
    onPhone: Boolean,
    model: AppViewModel,
    serverList: MutableState<OwnKeyList?>,
) {
    // A null store throws here, before any key is removed, so callers must pass one.
    store!!.remove(key.id)
    // Phone-held keys skip the reload, leaving screen state and view model unchanged.
    if (onPhone) return
    val list = store.list()
    serverList.value = list
    model.setServerKeys(list)
}
