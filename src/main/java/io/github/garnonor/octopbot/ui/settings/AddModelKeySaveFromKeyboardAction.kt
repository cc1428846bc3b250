package io.github.garnonor.octopbot.ui.settings

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import io.github.garnonor.octopbot.net.ModelKeyStore
import io.github.garnonor.octopbot.net.OwnKey
import io.github.garnonor.octopbot.net.OwnKeyList
import io.github.garnonor.octopbot.net.VendorCompany
import kotlinx.coroutines.CoroutineScope

/**
 * Same shape as AddModelKeySaveAction. The Booleans canSave and custom are captured when built,
 * while every MutableState is passed as the holder, not as its value.
 */
internal class AddModelKeySaveFromKeyboardAction(
    private val canSave: Boolean,
    private val custom: Boolean,
    private val scope: CoroutineScope,
    private val chosen: MutableState<VendorCompany?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val apiKey: MutableState<String>,
    private val label: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val planId: MutableState<String>,
    private val store: ModelKeyStore,
    private val onChanged: (OwnKeyList) -> Unit,
    private val added: MutableState<OwnKey?>,
    private val modelId: MutableState<String>,
    private val step: MutableState<AddStep>,
    private val resources: Resources
) : () -> Unit {
    /**
     * Keep this order in step with addModelKeyDialogSave. The five MutableState<String> arguments
     * can be swapped without a compile error.
     */
    override fun invoke() = addModelKeyDialogSave(
        canSave, custom, scope, chosen, busy, error, apiKey, label, baseUrl, planId,
        store, onChanged, added, modelId, step, resources
    )
}
