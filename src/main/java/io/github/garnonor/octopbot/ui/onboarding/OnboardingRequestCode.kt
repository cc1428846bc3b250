package io.github.garnonor.octopbot.ui.onboarding

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import io.github.garnonor.octopbot.net.LynxceProtocol
import kotlinx.coroutines.CoroutineScope

/**
 * [requestCode] as a function object, bound to the sign-in form and what it needs.
 */
private class OnboardingRequestCode(
    private val form: LynxceSignInState,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val onRequestCode: suspend (LynxceProtocol.Target) -> Unit,
    private val resources: Resources,
    private val secondFocus: FocusRequester,
) : () -> Unit {

    /**
     * Forwards the values bound at construction on every call. busy and error are shared
     * MutableStates, so writes made by requestCode are seen by the holder.
     */
    override fun invoke() = requestCode(
        form, scope, busy, error, onRequestCode, resources, secondFocus
    )
}
