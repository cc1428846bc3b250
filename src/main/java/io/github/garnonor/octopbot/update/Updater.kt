package io.github.garnonor.octopbot.update

import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import io.github.garnonor.octopbot.BuildConfig
import io.github.garnonor.octopbot.net.Http
import io.github.garnonor.octopbot.store.AppStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-app update coordinator: checks the signed manifest, downloads the offered APK and emits
 * finished APK files on [installs]. Two triggers share one [check]: the foreground hook set up by
 * [watchForeground] and a manual "check now".
 */
class Updater(
    context: Context,
    private val store: AppStore,
    private val scope: CoroutineScope,
) {
    /**
     * The application context keeps the Updater from holding on to a shorter-lived context.
     */
    private val app = context.applicationContext
    private val client by lazy {
        UpdateClient(
            Http.client,
            BuildConfig.UPDATE_MANIFEST_URL,
            // A run against a stand-in update host names the key it trusts in the octopbot.local setting,
            // read at the first check rather than when the application is made.
            Http.local["updateKey"] ?: BuildConfig.UPDATE_PUBLIC_KEY,
            true,
        )
    }

    /** Serializes full-check outcome transitions: the launch hook and a manual/settings check can overlap. */
    private val checks = Mutex()
    private val _state = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = _state

    /** Pending APKs to hand to the installer; conflated, so only the latest one is kept. */
    private val _installs = Channel<File>(Channel.CONFLATED)
    val installs: Flow<File> = _installs.receiveAsFlow()

    /** Whether the first ON_START of this process has already scheduled its delayed check. */
    private var launched = false

    /**
     * Observes the process lifecycle: the first ON_START starts a check after [LAUNCH_DELAY_MS];
     * every later ON_START checks only when a check is due.
     */
    fun watchForeground() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_START) return@LifecycleEventObserver
            // Only the first ON_START waits LAUNCH_DELAY_MS (10 s); later returns to the
            // foreground check only when checkDue allows.
            if (!launched) {
                launched = true
                scope.launch { delay(LAUNCH_DELAY_MS); check(manual = false) }
            } else {
                scope.launch {
                    if (UpdateSelection.checkDue(store.lastUpdateCheck(), System.currentTimeMillis())) {
                        check(manual = false)
                    }
                }
            }
        })
    }

    /** Returns false when the check failed; true otherwise, also while a download is running. */
    suspend fun check(manual: Boolean): Boolean = checks.withLock {
        // While a download runs the check is skipped and reported as success, so the offer being
        // downloaded is never replaced underneath it.
        if (downloadJob?.isActive == true) return@withLock true
        val before = _state.value
        // Show Checking for manual checks, or when there is no pending offer to keep visible.
        val showChecking = manual || before.offer == null
        if (showChecking) _state.update { it.copy(phase = UpdatePhase.Checking) }
        val offer = runCatching {
            UpdateSelection.offer(
                client.fetchManifest(),
                store.settings.first().receiveBeta,
                store.installId(),
                BuildConfig.VERSION_CODE,
                BuildConfig.UPDATE_DEBUG_ORIGIN,
            )
        }.getOrElse { t ->
            // A cancellation is not a network failure: rethrow so the coroutine actually cancels.
            if (t is CancellationException) throw t
            Log.w(TAG, "update check failed", t)
            // A passive check with a pending offer keeps the previous phase; otherwise show the failure.
            _state.update {
                it.copy(
                    phase =
                        if (it.offer != null && !manual) {
                            // The phase it holds now: a download begun during the check goes on.
                            it.phase
                        } else {
                            UpdatePhase.CheckFailed
                        },
                )
            }
            return@withLock false
        }
        // Only a successful check is recorded as the last check time.
        store.setLastUpdateCheck(System.currentTimeMillis())
        // A download begun while the manifest was fetched keeps its offer and phase.
        if (downloadJob?.isActive == true) return@withLock true
        // A repeat of the same versionCode keeps its Ready or DownloadFailed phase, so an APK
        // already on disk or a recorded failure is not reset to Idle.
        val sameReady = offer != null &&
            offer.versionCode == before.offer?.versionCode &&
            (before.phase is UpdatePhase.Ready || before.phase is UpdatePhase.DownloadFailed)
        // The state is built fresh, so a previous offer is dropped when the manifest offers none.
        _state.value = UpdateState(
            offer = offer,
            phase = when {
                // Same version as before: keep its finished or failed download phase.
                sameReady -> before.phase
                offer == null -> UpdatePhase.UpToDate
                else -> UpdatePhase.Idle
            },
        )
        true
    }

    /**
     * Start downloading the staged offer — or, if it is already on disk, hand the file out again.
     * Only [cancelDownload] stops a running download.
     */
    fun update() {
        val value = _state.value
        val offer = value.offer ?: return
        val phase = value.phase
        // The cached file can vanish, for example when the cache is cleared; then this falls
        // through and downloads again.
        if (phase is UpdatePhase.Ready && phase.apk.isFile) {
            _installs.trySend(phase.apk)
            return
        }
        if (downloadJob?.isActive == true) return   // already running
        downloadJob = scope.launch {
            _state.update { it.copy(phase = UpdatePhase.Downloading(0)) }
            try {
                val dir = File(app.cacheDir, "updates")
                val target = File(dir, "octop-bot-${offer.versionCode}.apk")
                // Remove leftover files other than the one being downloaded.
                withContext(Dispatchers.IO) {
                    // This also removes APKs of older versions. listFiles() returns null when the
                    // directory does not exist yet, and then nothing is deleted.
                    dir.listFiles()?.filter { it.name != target.name }?.forEach { it.delete() }
                }
                // Progress only overwrites a Downloading phase, so a late callback cannot replace
                // Ready, Idle or a failure.
                val apk = client.download(offer, target) { p ->
                    _state.update { s ->
                        if (s.phase is UpdatePhase.Downloading) s.copy(phase = UpdatePhase.Downloading(p)) else s
                    }
                }
                // Reject an APK signed with a different certificate than the installed app.
                val sameCert = withContext(Dispatchers.IO) {
                    ApkInstaller.matchesInstalled(app, apk)
                }
                if (!sameCert) {
                    // Deleting it keeps the rejected file out of the cache, since Ready is never
                    // set for it.
                    apk.delete()
                    throw UpdateException(integrity = true, "signing certificate differs")
                }
                _state.update { it.copy(phase = UpdatePhase.Ready(apk)) }
                // On a conflated channel trySend does not suspend; an APK not yet collected is
                // replaced by this one.
                _installs.trySend(apk)
            } catch (e: CancellationException) {
                // Cancelled: reset quietly and propagate.
                _state.update { it.copy(phase = UpdatePhase.Idle) }
                throw e
            } catch (t: Exception) {
                // Only an UpdateException can mark an integrity failure; any other exception is
                // recorded as a plain download failure.
                val integrity = (t as? UpdateException)?.integrity ?: false
                // The offer stays; only the phase records the failure.
                _state.update { it.copy(phase = UpdatePhase.DownloadFailed(integrity)) }
            }
        }
    }

    /** Cancels a running download. */
    fun cancelDownload() {
        downloadJob?.cancel()
        // Phase reset happens in the job's CancellationException handler.
    }

    private var downloadJob: Job? = null

    private companion object {
        const val TAG = "OctopUpdate"
        const val LAUNCH_DELAY_MS = 10_000L
    }
}
