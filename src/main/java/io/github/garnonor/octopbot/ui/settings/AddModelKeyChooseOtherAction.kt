package io.github.garnonor.octopbot.ui.settings

import androidx.compose.runtime.MutableState
import io.github.garnonor.octopbot.net.VendorCompany

/**
 * Same as AddModelKeyChooseAction. Only the picked vendor varies between calls; the state holders
 * are bound once.
 */
internal class AddModelKeyChooseOtherAction(
    private val chosen: MutableState<VendorCompany?>,
    private val planId: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val label: MutableState<String>,
    private val error: MutableState<String?>,
    private val step: MutableState<AddStep>
) : (VendorCompany) -> Unit {
    /**
     * p1 is passed last, after step.
     */
    override fun invoke(p1: VendorCompany) =
        addModelKeyDialogChoose(chosen, planId, apiKey, baseUrl, label, error, step, p1)
}
