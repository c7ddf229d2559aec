/*
 * Brings the floating window forward whenever a new gesture starts on it. Listening on the Initial
 * pass lets it see the down before child content does. Each gesture then makes one call to raise,
 * which receives the panel's shared position, size, collapsed and z state.
 */
package com.calrivio.androidxr

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.calrivio.androidxr.core.PanelStore

/** Raises the floating window when touched anywhere (Initial pass, before children). */
internal class FloatingWindowTapInput(
    private val store: PanelStore,
    private val panelId: String,
    private val z: MutableState<Float>,
    private val xPx: MutableState<Float>,
    private val yPx: MutableState<Float>,
    private val widthPx: MutableState<Float>,
    private val heightPx: MutableState<Float>,
    private val collapsed: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The down is neither consumed nor followed to release, so children and the drag
            // handler still receive the same gesture.
            awaitFirstDown(pass = PointerEventPass.Initial)
            raise(
                store = store,
                panelId = panelId,
                z = z,
                xPx = xPx,
                yPx = yPx,
                widthPx = widthPx,
                heightPx = heightPx,
                collapsed = collapsed,
            )
        }
    }
}
