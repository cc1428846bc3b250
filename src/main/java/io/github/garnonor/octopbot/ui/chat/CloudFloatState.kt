package io.github.garnonor.octopbot.ui.chat

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.net.ApiException
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.net.ServerProtocol.ComputerStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Owns the lifecycle of the floating cloud-computer overlay: when it
 * appears, whether it shows a mini-view card or a small pill, and where it
 * is docked. While the bot is idle for long enough the card collapses to
 * the pill; a new burst of work brings it back unless the user closed it.
 */
class CloudFloatState(
    val server: ServerBackend,
    val botId: String,
    context: Context,
) {
    enum class Mode { Hidden, Pill, Card }
    enum class Corner { TopStart, TopEnd, BottomStart, BottomEnd }

    /**
     * Holds the docked corner for all bots and one closed flag per bot, keyed by botId.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("octop.cloudFloat", Context.MODE_PRIVATE)

    /** False once the server answers 404 for this bot's computer. */
    var available by mutableStateOf(false)
        private set

    var status by mutableStateOf<ComputerStatus?>(null)
        private set

    var window by mutableStateOf<String?>(null)
        private set

    var thumbnail by mutableStateOf<Bitmap?>(null)
        private set

    var mode by mutableStateOf(Mode.Hidden)
        private set

    /** Expanded card is just the mini screen view, now larger. */
    var expanded by mutableStateOf(false)

    // Persisted across sessions; defaults to bottom-end.
    var corner by mutableStateOf(
        runCatching { Corner.valueOf(prefs.getString("corner", null) ?: "") }
            .getOrDefault(Corner.BottomEnd),
    )
        private set

    /** Closed by the user for this bot: stays closed until an explicit
     *  toggle reopens it. */
    private var closed: Boolean
        get() = prefs.getBoolean("closed.$botId", false)
        set(value) = prefs.edit().putBoolean("closed.$botId", value).apply()

    /** The user pressed the anchor to open the console: pinned until they
     *  close it, and while pinned the idle auto-minimise does not
     *  fold it back to a pill. */
    private var pinned = false

    /** Start of the current idle stretch; the idle collapse waits for a
     *  grace period measured from here. */
    private var idleSince: Long? = null

    val running: Boolean get() = status?.state == ComputerStatus.State.Running
    /**
     * Busy implies running; a busy flag from a stopped environment is ignored.
     */
    val busy: Boolean get() = running && status?.busy == true

    /** Poll loop: status every few seconds, thumbnail only while the
     *  overlay shows or is expanded. */
    suspend fun run() {
        while (true) {
            refresh()
            delay(POLL_MILLIS)
        }
    }

    suspend fun refresh() {
        val st = try {
            server.computerStatus(botId)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ApiException) {
            // Only a 404 hides the overlay. Other API errors keep the last status and mode until
            // the next poll.
            if (e.status == 404) { available = false; mode = Mode.Hidden }
            return
        } catch (_: Exception) {
            // Transient failures leave every field untouched; the next poll retries.
            return
        }
        available = true
        status = st

        if (st.state != ComputerStatus.State.Running) {
            // No environment running: clear the preview and hide unless
            // the user pinned the console open.
            thumbnail = null
            window = null
            if (!pinned) mode = Mode.Hidden
            return
        }

        // Minimise once the bot has been idle for the grace period; while
        // busy, reopen unless the user closed it, respecting a minimise.
        val now = System.currentTimeMillis()
        if (st.busy) {
            // Any busy poll restarts the grace period, so a short burst of work postpones the
            // fold.
            idleSince = null
            // Reopens only from Hidden, or from Pill when the user did not minimise; a closed
            // overlay stays hidden and a minimised one stays a pill.
            if (!closed && (mode == Mode.Hidden || (mode == Mode.Pill && !pillOnly))) {
                mode = if (pillOnly) Mode.Pill else Mode.Card
            }
        } else {
            // The first idle poll stamps the start. With 3 s polls and a 30 s grace, the strict
            // comparison folds the card on the poll 33 s after that stamp.
            val since = idleSince ?: now.also { idleSince = it }
            if (mode == Mode.Card && !pinned && now - since > IDLE_TO_PILL_MILLIS) {
                mode = Mode.Pill
            }
            // An idle environment surfaces quietly as a pill.
            if (mode == Mode.Hidden && !closed) mode = Mode.Pill
        }

        // Skips the preview request when nothing is visible, so a hidden overlay costs one status
        // call per poll.
        if (mode == Mode.Hidden && !expanded) return
        // Fetch the preview; any failure, or no preview at all (404), keeps the previous frame.
        val glance = try {
            server.glance(botId)
        } catch (_: Throwable) {
            return
        } ?: return
        window = glance.window
        glance.thumbnail?.let {
            // An undecodable image yields null and keeps the previous frame.
            BitmapFactory.decodeByteArray(it, 0, it.size)?.let { b -> thumbnail = b }
        }
    }

    /** Explicit anchor press: open the console if it is hidden or closed,
     *  fully close it if it is currently showing. Only the user's press
     *  reopens what they closed or pins it. */
    fun toggle() {
        if (mode == Mode.Hidden || closed) {
            closed = false
            pinned = true
            // An explicit reopen clears a prior minimise, so busy polls show the card again.
            pillOnly = false
            mode = Mode.Card
            // Not running yet: show the card already expanded.
            if (available && !running) expanded = true
        } else {
            close()
        }
    }

    /** Set by minimise: while busy, the overlay then resurfaces as the
     *  pill rather than the full card. */
    private var pillOnly = false

    /** Close button: stop auto-opening until the next explicit toggle. */
    fun close() {
        closed = true
        pinned = false
        mode = Mode.Hidden
    }

    /** The minimise button: back to the pill. Not a close. */
    fun minimise() {
        pillOnly = true
        pinned = false
        mode = Mode.Pill
    }

    /** The user tapped the pill: expand into the mini-view. */
    fun open() {
        pillOnly = false
        // The idle grace period starts again from the tap.
        idleSince = null
        mode = Mode.Card
    }

    fun moveTo(next: Corner) {
        corner = next
        prefs.edit().putString("corner", next.name).apply()
    }

    companion object {
        const val POLL_MILLIS = 3_000L
        const val IDLE_TO_PILL_MILLIS = 30_000L
    }

    /** String resource for the current activity. */
    val activityText: Int
        get() = when {
            // Order matters: not running wins, then a takeover, then idle; the per-activity text
            // applies only while busy.
            !running -> R.string.computer_float_off
            status?.takeover == true -> R.string.computer_float_yours
            !busy -> R.string.computer_float_idle
            else -> when (status?.activity) {
                "screenshot" -> R.string.computer_activity_screenshot
                "click" -> R.string.computer_activity_click
                "type" -> R.string.computer_activity_type
                "key" -> R.string.computer_activity_key
                "scroll" -> R.string.computer_activity_scroll
                "file" -> R.string.computer_activity_file
                "command" -> R.string.computer_activity_command
                else -> R.string.computer_float_busy
            }
        }
}
