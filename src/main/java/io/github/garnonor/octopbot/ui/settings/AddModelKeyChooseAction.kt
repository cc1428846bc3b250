/*
 * Bundles the add-key dialog's state holders into a (VendorCompany) -> Unit function object that
 * passes each picked vendor, with those holders, on to addModelKeyDialogChoose.
 */
package io.github.garnonor.octopbot.ui.settings

import androidx.compose.runtime.MutableState
import io.github.garnonor.octopbot.net.VendorCompany

internal class AddModelKeyChooseAction(
    private val chosen: MutableState<VendorCompany?>,
    private val planId: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val label: MutableState<String>,
    private val error: MutableState<String?>,
    private val step: MutableState<AddStep>
) : (VendorCompany) -> Unit {
    /**
     * The holders are handed over as references, so whatever addModelKeyDialogChoose writes into
     * them is what the dialog reads next.
     */
    override fun invoke(p1: VendorCompany) =
        addModelKeyDialogChoose(chosen, planId, apiKey, baseUrl, label, error, step, p1)
}
