/*
 * Routes every sign-in, code request and phone-only start either to the cloud server or to a
 * direct Lynxce backend, depending on useCloud, and then passes the resulting backend to enter.
 * The properties below all read the current session value and cast it to Ready, so each one
 * returns null until a session is Ready. The own-keys list lives in its own flow, which
 * setServerKeys overwrites and refreshServerKeys refills.
 */
package io.github.garnonor.octopbot.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.net.CreditAccount
import io.github.garnonor.octopbot.net.DeviceBackend
import io.github.garnonor.octopbot.net.LynxceBackend
import io.github.garnonor.octopbot.net.LynxceProtocol
import io.github.garnonor.octopbot.net.ModelKeyStore
import io.github.garnonor.octopbot.net.OwnKeyList
import io.github.garnonor.octopbot.net.PhoneModels
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.net.ServerModelKeys
import io.github.garnonor.octopbot.store.AppStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Base address passed to every cloud-server call below.
 */
private val CLOUD_BASE = "https://bot.lynxce.cn"

class AppViewModel(application: Application) : AndroidViewModel(application), ChatHost {
    /**
     * The cast throws ClassCastException if the running Application is not an OctopApplication.
     */
    internal val app: OctopApplication = application as OctopApplication
    internal val store: AppStore = app.store

    /**
     * Starts as Resuming, and every getter below treats any state other than Ready as signed out.
     */
    private val session: StateFlow<SessionState> = MutableStateFlow<SessionState>(SessionState.Resuming)

    /** The signed-in user's own-keys list. */
    private val _serverKeys = MutableStateFlow(OwnKeyList())
    val serverKeys: StateFlow<OwnKeyList> = _serverKeys.asStateFlow()

    /** Sign in to Lynxce, through the cloud server or directly, and enter the session. */
    suspend fun signInLynxce(account: String, password: String) {
        // Both branches end in enter, so enter is never reached if a sign-in call throws.
        if (useCloud()) {
            val backend = ServerBackend.signInWithLynxce(CLOUD_BASE, account, password, store)
            enter(backend)
        } else {
            enter(LynxceBackend.signIn(account, password, store, app.localBots, app.phoneModels))
        }
    }

    /** Request a sign-in code for [target], through the cloud server or directly. */
    suspend fun requestLynxceCode(target: LynxceProtocol.Target) {
        // The cloud call receives only target.value, while the direct call takes the whole target.
        if (useCloud()) ServerBackend.requestLynxceCode(CLOUD_BASE, target.value)
        else LynxceBackend.requestCode(target)
    }

    /** Complete sign-in with the code sent to [target]. */
    suspend fun signInLynxceCode(target: LynxceProtocol.Target, code: String) {
        // The backend is chosen first and then entered once by the shared call below.
        val backend = if (useCloud()) ServerBackend.signInWithLynxceCode(CLOUD_BASE, target.value, code, store)
        else LynxceBackend.signIn(target, code, store, app.localBots, app.phoneModels)
        enter(backend)
    }

    /** The phone's model registry. */
    val phoneModels: PhoneModels get() = app.phoneModels

    /**
     * Builds a new backend on every call, labelled with the account_device string resource.
     */
    private fun deviceBackend() = DeviceBackend(
        app.localBots, app.phoneModels, app.deviceConversations,
        getResources().getString(R.string.account_device)
    )

    /** Start an on-device session: remember the choice and enter with the device backend. */
    fun usePhoneOnly() {
        // The flag is set before the launch, so the phone-only choice is recorded even before
        // enter runs.
        app.phoneModels.phoneOnly = true
        viewModelScope.launch { enter(deviceBackend()) }
    }

    /** The API-key store for the signed-in session — the server's for a server backend, the
     *  phone store otherwise, `null` when signed out. */
    val modelKeys: ModelKeyStore?
        get() = when (val s = (session.value as? SessionState.Ready)?.backend) {
            is ServerBackend -> ServerModelKeys(s, app.phoneModels.bundled)
            // Null comes only from a missing Ready backend, and any backend other than
            // ServerBackend, such as a DeviceBackend, falls through to the phone's own store.
            null -> null
            else -> app.phoneModels
        }

    /** Record the server's keys list. */
    fun setServerKeys(keys: OwnKeyList) {
        // Collectors of serverKeys see the new list unless it equals the current one.
        _serverKeys.value = keys
    }

    /** Re-fetch the signed-in account's server-held keys into [serverKeys], unless the keys
     *  live on the phone. */
    private fun refreshServerKeys() {
        // Returns when signed out (modelKeys is null) or when the keys are on the phone. Otherwise
        // the fetch runs in viewModelScope and is cancelled along with the view model.
        val s = modelKeys?.takeIf { !it.onPhone } ?: return
        viewModelScope.launch { fetchServerKeys(s) }
    }

    /** The signed-in server backend, or `null`. */
    val server: ServerBackend?
        get() = (session.value as? SessionState.Ready)?.backend as? ServerBackend

    /** The signed-in cloud server, or `null`. */
    val cloudServer: ServerBackend?
        get() = (session.value as? SessionState.Ready)?.backend
            ?.let { it as? ServerBackend }?.takeIf { it.isCloud }

    /** The credit account: a Lynxce backend or a cloud server, `null` otherwise. */
    val creditAccount: CreditAccount?
        get() = when (val backend = (session.value as? SessionState.Ready)?.backend) {
            is LynxceBackend -> backend as CreditAccount
            is ServerBackend -> (if (backend.isCloud) backend else null) as CreditAccount?
            else -> null
        }
}
