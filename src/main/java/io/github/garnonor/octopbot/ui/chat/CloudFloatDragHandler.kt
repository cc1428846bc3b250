package io.github.garnonor.octopbot.ui.chat

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Docks the collapsed control to the nearest corner once a drag ends.
 *
 * @param width  The screen's width in pixels.
 * @param top    Whether the control is docked at the top of the screen.
 * @param height The screen's height in pixels.
 * @param dragDelegate The translation of the running drag, reset whenever a drag ends or is
 *   cancelled.
 */
internal class CloudFloatDragHandler(
    private val state: CloudFloatState,
    private val width: Float,
    private val top: Boolean,
    private val height: Float,
    private val dragDelegate: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragEnd = { endDrag(state, width, top, height, dragDelegate) },
            onDragCancel = { cancelDrag(dragDelegate) },
            onDrag = { change, offset -> dragBy(dragDelegate, change, offset) },
        )
    }
}

/** Snaps to the corner of the screen quarter the drag ended in. */
private fun endDrag(
    state: CloudFloatState,
    width: Float,
    top: Boolean,
    height: Float,
    dragDelegate: MutableState<Offset>,
) {
    // The drag starts from the docked corner's position.
    val startX =
        if (state.corner != CloudFloatState.Corner.TopStart && state.corner != CloudFloatState.Corner.BottomStart) {
            // End corners start at the right edge, e.g. width 1080 gives startX 1080.
            width
        } else {
            0f
        }
    // The vertical start comes from the top flag, not from state.corner.
    val startY = if (top) 0f else height
    // Ending exactly on a midline counts as the end or bottom side: width 1080, startX 1080 and a
    // drag of -540 give 540, which is not below 540.
    val left = startX + dragDelegate.value.x < width / 2f
    val upper = startY + dragDelegate.value.y < height / 2f
    state.moveTo(
        if (upper &&
            left
        ) {
            CloudFloatState.Corner.TopStart
        } else {
            if (upper) {
                CloudFloatState.Corner.TopEnd
            } else {
                if (left) CloudFloatState.Corner.BottomStart else CloudFloatState.Corner.BottomEnd
            }
        },
    )
    // Cleared after moveTo, so the next drag starts from the new corner with no leftover offset.
    dragDelegate.value = Offset.Zero
}

/** Drops a cancelled drag's translation. */
private fun cancelDrag(dragDelegate: MutableState<Offset>) {
    dragDelegate.value = Offset.Zero
}

/** Follows the finger, consuming the change. */
private fun dragBy(
    dragDelegate: MutableState<Offset>,
    change: PointerInputChange,
    offset: Offset,
) {
    // Consuming the change keeps other handlers from acting on the same movement.
    change.consume()
    // Offsets add up over the whole drag; endDrag reads the total.
    dragDelegate.value = dragDelegate.value + offset
}
