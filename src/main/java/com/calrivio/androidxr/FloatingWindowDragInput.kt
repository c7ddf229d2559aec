/*
 * Handles one pointer gesture at a time on the floating window. It follows the finger that went
 * down first and adds up its movement. Once the total distance passes tapDragThresholdPx, the
 * gesture counts as a drag: xPx and yPx follow the finger, clamped inside boundsPx, and the
 * changes are consumed. On release, a drag ends with persist and any other gesture ends with
 * toggleCollapsed, and both receive the shared window state.
 */
package com.calrivio.androidxr

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntSize
import com.calrivio.androidxr.core.PanelStore

/** Tap to collapse/expand; drag past the threshold to move the window. */
internal class FloatingWindowDragInput(
    private val tapDragThresholdPx: Float,
    private val boundsPx: IntSize,
    private val minHeightPx: Float,
    private val widthPx: MutableState<Float>,
    private val xPx: MutableState<Float>,
    private val yPx: MutableState<Float>,
    private val store: PanelStore,
    private val panelId: String,
    private val heightPx: MutableState<Float>,
    private val collapsed: MutableState<Boolean>,
    private val z: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Because requireUnconsumed is true, a down that another handler has already consumed
            // does not start a gesture here.
            val down = awaitFirstDown(requireUnconsumed = true)
            var travelled = Offset.Zero
            var dragged = false
            while (true) {
                val event = awaitPointerEvent()
                // Only the pointer that started the gesture is tracked, so any extra fingers are
                // ignored.
                val tracked = event.changes.firstOrNull { it.id == down.id }
                // The gesture ends when the tracked pointer disappears or lifts; after the break,
                // awaitEachGesture waits for the next down.
                if (tracked == null || !tracked.pressed) {
                    if (dragged) {
                        persist(store, panelId, xPx, yPx, widthPx, heightPx, collapsed, z)
                    } else {
                        toggleCollapsed(collapsed, store, panelId, xPx, yPx, widthPx, heightPx, z)
                    }
                    break
                }
                val delta = tracked.positionChange()
                travelled += delta
                // The threshold applies to the summed movement, so steps of (6,0) and then (6,0)
                // against a threshold of 10 reach 12 and switch to drag on the second event. That
                // event's delta is then applied, and once set, dragged stays true.
                if (!dragged && travelled.getDistance() > tapDragThresholdPx) {
                    dragged = true
                }
                if (dragged) {
                    // coerceAtLeast(0f) keeps the upper limit from going below zero when the
                    // window is wider than the bounds, so the range passed to coerceIn stays
                    // valid.
                    val maxX = (boundsPx.width - widthPx.value).coerceAtLeast(0f)
                    // The vertical limit uses minHeightPx rather than heightPx. For example, a
                    // bounds height of 1000 and a minimum of 100 give a maxY of 900.
                    val maxY = (boundsPx.height - minHeightPx).coerceAtLeast(0f)
                    xPx.value = (xPx.value + delta.x).coerceIn(0f, maxX)
                    yPx.value = (yPx.value + delta.y).coerceIn(0f, maxY)
                    // Changes are consumed only while dragging, so a tap's movement stays
                    // unconsumed.
                    tracked.consume()
                }
            }
        }
    }
}
