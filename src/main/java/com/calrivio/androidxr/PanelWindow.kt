/*
 * Renders two kinds of floating panel chrome: a positioned, draggable, resizable and z-ordered
 * window, and a spatial variant that only collapses. Each window keeps its geometry in Compose
 * `MutableState` values remembered per `panelId`, seeded once from `PanelStore.load`. After a
 * change the state is written back as one `PanelGeometry` snapshot through `persist` or
 * `persistSpatial`. Three pointer handlers run on the positioned window. A press anywhere raises
 * it, a header gesture either moves it or toggles collapse, and `detectResizeDrag` on the corner
 * handle changes its size, saving once when the pointer is released.
 */
package com.calrivio.androidxr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.calrivio.androidxr.core.ObjectContent
import com.calrivio.androidxr.core.PanelGeometry
import com.calrivio.androidxr.core.PanelStore
import kotlin.math.abs
import kotlin.math.roundToInt

/** Distance a pointer can travel and still count as a tap (toggle collapse) rather than a drag. */
private val TapDragThresholdDp = 14.dp

/**
 * Lower bound for width while resizing; it also floors the largest width allowed when the window
 * sits near the right edge.
 */
private val MinPanelWidth = 200.dp

/**
 * Lower bound for height while resizing; it also floors the largest `y` a header drag allows, so a
 * very tall window can still be moved down this far.
 */
private val MinPanelHeight = 64.dp

/**
 * A draggable, tap-to-collapse, resizable floating window.
 *
 * Position, size, collapsed state and z-order are persisted in [store] under [panelId]. Dragging
 * the header moves the window; tapping it toggles collapse.
 */
@Suppress("LongParameterList")
@Composable
fun FloatingWindow(
    panelId: String,
    store: PanelStore,
    boundsPx: IntSize,
    defaultX: Dp,
    defaultY: Dp,
    defaultWidth: Dp,
    defaultHeight: Dp,
    closable: Boolean,
    onClosed: (() -> Unit)? = null,
    canGoBack: Boolean = false,
    onBack: (() -> Unit)? = null,
    objectContent: ObjectContent = ObjectContent.Default,
    expandOnChangeOf: Any? = null,
    header: @Composable RowScope.(collapsed: Boolean, onToggle: () -> Unit) -> Unit,
    body: @Composable ColumnScope.() -> Unit,
) {
    // Used to turn the dp defaults and limits into pixels, because all stored geometry is in
    // pixels.
    val density = LocalDensity.current
    // Loaded once per `panelId`; a new id reloads every state below, and a null result makes each
    // field fall back to its default.
    val saved = remember(panelId) { store.load(panelId) }
    // A saved `x` of 0 is kept as is; only a missing entry uses `defaultX`.
    val xPx = remember(panelId) { mutableStateOf(saved?.x ?: with(density) { defaultX.toPx() }) }
    val yPx = remember(panelId) { mutableStateOf(saved?.y ?: with(density) { defaultY.toPx() }) }
    val widthPx =
        remember(panelId) {
            // A stored width of zero or less is rejected and the default used instead, e.g. the 0f
            // widths that `persistSpatial` writes for the same id give `defaultWidth.toPx()`.
            mutableStateOf(saved?.width?.takeIf { it > 0f } ?: with(density) { defaultWidth.toPx() })
        }
    val heightPx =
        remember(panelId) {
            mutableStateOf(
                saved?.height?.takeIf { it > 0f } ?: with(density) { defaultHeight.toPx() },
            )
        }
    // A panel with no saved entry starts expanded.
    val collapsed = remember(panelId) { mutableStateOf(saved?.collapsed ?: false) }
    // Z-order rank: restored from the saved geometry, otherwise a new panel is raised to the top.
    val z = remember(panelId) { mutableStateOf(saved?.z ?: store.raise(panelId)) }

    // Whenever expandOnChangeOf changes, force-expand the panel if it's currently collapsed and
    // persist that alongside the rest of the geometry.
    LaunchedEffect(expandOnChangeOf) {
        // The effect also runs on first composition, so a non-null initial key expands a panel
        // restored as collapsed; a null key never expands.
        if (expandOnChangeOf != null && collapsed.value) {
            collapsed.value = false
            persist(store, panelId, xPx, yPx, widthPx, heightPx, collapsed, z)
        }
    }

    // Recomputed on each composition so the limits follow the current density.
    val minWidthPx = with(density) { MinPanelWidth.toPx() }
    val minHeightPx = with(density) { MinPanelHeight.toPx() }
    val tapDragThresholdPx = with(density) { TapDragThresholdDp.toPx() }

    // Modifier order matters: the offset and z-index place the whole window, the width applies to
    // header and body alike, and the raise handler wraps every child.
    Column(
        modifier =
            Modifier.offset { IntOffset(xPx.value.roundToInt(), yPx.value.roundToInt()) }
                // Draw order follows z, so the most recently raised window is on top.
                .zIndex(z.value)
                .width(with(density) { widthPx.value.toDp() })
                .pointerInput(panelId) {
                    // Raise this window on any press so it draws above the others.
                    awaitEachGesture {
                        // `requireUnconsumed = false` lets the raise see presses that the header,
                        // buttons or resize handle consume; it consumes nothing itself, so those
                        // handlers still receive the press.
                        awaitFirstDown(requireUnconsumed = false)
                        // `store.raise` runs on every press, but state and storage change only
                        // when the returned rank is above the current one.
                        val next = store.raise(panelId)
                        if (next > z.value) {
                            z.value = next
                            persist(store, panelId, xPx, yPx, widthPx, heightPx, collapsed, z)
                        }
                    }
                }
                .background(
                    MaterialTheme.colorScheme.secondaryContainer,
                    RoundedCornerShape(CalrivioRadius.panel),
                )
                .border(
                    CalrivioBorderWidth,
                    MaterialTheme.colorScheme.outline,
                    RoundedCornerShape(CalrivioRadius.panel),
                ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: tap toggles collapse; a drag starts a move instead of a collapse.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .pointerInput(panelId, boundsPx) {
                        // Each header gesture follows the first pointer until it lifts, then
                        // decides between a move and a collapse toggle.
                        awaitEachGesture {
                            // A press already consumed by a child, such as a header button, does
                            // not start a header gesture.
                            val down = awaitFirstDown(requireUnconsumed = true)
                            // `totalDrag` adds `|dx| + |dy|` of every move, so it measures path
                            // length rather than net distance. At density 2 the threshold is 28px,
                            // and moves of (10,5) then (8,6) reach 29px and count as a drag.
                            var totalDrag = 0f
                            var moved = false
                            while (true) {
                                val event = awaitPointerEvent()
                                val change = event.changes.firstOrNull { it.id == down.id }
                                // The gesture ends when the tracked pointer is released or no
                                // longer appears in the event.
                                if (change == null || !change.pressed) break
                                val delta = change.positionChange()
                                totalDrag += abs(delta.y) + abs(delta.x)
                                if (totalDrag > tapDragThresholdPx) {
                                    // Once set, `moved` stays true for the rest of the gesture;
                                    // deltas before the threshold was crossed are not applied to
                                    // the position.
                                    moved = true
                                }
                                if (moved && delta != Offset.Zero) {
                                    change.consume()
                                    // `x` is clamped to [0, bounds width − window width], with the
                                    // upper bound floored at 0. With bounds 1000 and width 300,
                                    // `x` stays in [0, 700], and a window wider than the bounds is
                                    // pinned at 0.
                                    xPx.value = (xPx.value + delta.x)
                                        .coerceAtLeast(0f)
                                        .coerceAtMost((boundsPx.width - widthPx.value).coerceAtLeast(0f))
                                    // The `y` limit uses the body height even while collapsed and
                                    // is floored at the minimum height. With bounds 800 and height
                                    // 300, `y` ≤ 500; with height 900 it becomes max(−100, 64) =
                                    // 64.
                                    yPx.value = (yPx.value + delta.y)
                                        .coerceAtLeast(0f)
                                        .coerceAtMost((boundsPx.height - heightPx.value).coerceAtLeast(minHeightPx))
                                }
                            }
                            // A gesture that never crossed the threshold is a tap and flips
                            // collapse; in both branches storage is written once at the end, not
                            // on each move.
                            if (!moved) {
                                collapsed.value = !collapsed.value
                                persist(store, panelId, xPx, yPx, widthPx, heightPx, collapsed, z)
                            } else {
                                persist(store, panelId, xPx, yPx, widthPx, heightPx, collapsed, z)
                            }
                        }
                    }
                    .padding(horizontal = CalrivioSpacing.sm, vertical = CalrivioSpacing.xs),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Optional back affordance for in-window navigation.
            if (closable && canGoBack && onBack != null) {
                // The back button appears only when the window is closable, `canGoBack` is true
                // and `onBack` is given.
                TextButton(onClick = onBack) { Text(objectContent.backLabel) }
            }
            // Custom header content gets the current collapsed flag and a toggle that flips and
            // saves, the same as a header tap.
            header(collapsed.value) { collapsed.value = !collapsed.value; persist(store, panelId, xPx, yPx, widthPx, heightPx, collapsed, z) }
            if (closable) {
                // The label shows the action a press performs, so the expand label is shown while
                // collapsed.
                TextButton(onClick = { collapsed.value = !collapsed.value; persist(store, panelId, xPx, yPx, widthPx, heightPx, collapsed, z) }) {
                    Text(if (collapsed.value) objectContent.expandLabel else objectContent.collapseLabel)
                }
                // Drops this panel's stored entry before calling `onClosed`, if given.
                TextButton(onClick = { store.forget(panelId); onClosed?.invoke() }) {
                    Text(objectContent.closeLabel)
                }
            }
        }

        // Body: hidden when collapsed.
        if (!collapsed.value) {
            // The body takes its width and height from state, while the header row's width comes
            // from the outer column.
            Column(
                modifier =
                    Modifier
                        .width(with(density) { widthPx.value.toDp() })
                        .height(with(density) { heightPx.value.toDp() })
                        .padding(
                            horizontal = CalrivioSpacing.sm,
                            vertical = CalrivioSpacing.xs,
                        ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // While collapsed the body leaves composition, so state remembered inside it does
                // not survive a collapse.
                body()
            }

            // Resize handle at the bottom-right corner.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.End)
                        .size(28.dp)
                        .padding(CalrivioSpacing.xs)
                        .background(
                            MaterialTheme.colorScheme.outline,
                            RoundedCornerShape(CalrivioRadius.handle),
                        )
                        .border(
                            CalrivioBorderWidth,
                            MaterialTheme.colorScheme.onSurfaceVariant,
                            RoundedCornerShape(CalrivioRadius.handle),
                        )
                        .pointerInput(panelId, boundsPx) {
                            // Width is clamped to [minimum, bounds width − `x`], with the upper
                            // bound floored at the minimum. At density 1, `x` = 700 in bounds 1000
                            // allows up to 300px; `x` = 900 still allows 200px, past the edge.
                            // Height follows the same rule, and storage is written only when the
                            // pointer is released.
                            detectResizeDrag(
                                onDragEnd = {
                                    persist(store, panelId, xPx, yPx, widthPx, heightPx, collapsed, z)
                                },
                                onDrag = { dragAmount ->
                                    widthPx.value =
                                        (widthPx.value + dragAmount.x)
                                            .coerceAtLeast(minWidthPx)
                                            .coerceAtMost((boundsPx.width - xPx.value).coerceAtLeast(minWidthPx))
                                    heightPx.value =
                                        (heightPx.value + dragAmount.y)
                                            .coerceAtLeast(minHeightPx)
                                            .coerceAtMost((boundsPx.height - yPx.value).coerceAtLeast(minHeightPx))
                                },
                            )
                        },
            )
        }
    }
}

/**
 * Floating-window chrome for the spatial UI path.
 *
 * It has no drag, no resize and no persisted position: the only state is the collapsed flag, kept
 * in [store] ([PanelGeometry.collapsed]; the position fields are saved as zero). Tapping the header
 * toggles collapse, and [expandOnChangeOf] force-expands the panel (via a [LaunchedEffect]) whenever
 * it changes while collapsed.
 */
@Suppress("LongParameterList")
@Composable
fun SpatialFloatingWindow(
    panelId: String,
    store: PanelStore,
    closable: Boolean,
    onClosed: (() -> Unit)? = null,
    canGoBack: Boolean = false,
    onBack: (() -> Unit)? = null,
    objectContent: ObjectContent = ObjectContent.Default,
    expandOnChangeOf: Any? = null,
    header: @Composable RowScope.(collapsed: Boolean, onToggle: () -> Unit) -> Unit,
    body: @Composable ColumnScope.() -> Unit,
) {
    // Only the collapsed flag is restored; every other stored field is ignored here.
    val collapsed = remember(panelId) { mutableStateOf(store.load(panelId)?.collapsed ?: false) }

    // Force-expand when expandOnChangeOf changes while collapsed.
    LaunchedEffect(expandOnChangeOf) {
        // Same rule as the positioned window: a null key never expands, and an expand is saved at
        // once.
        if (expandOnChangeOf != null && collapsed.value) {
            collapsed.value = false
            persistSpatial(store, panelId, collapsed)
        }
    }

    // No offset, z-index or size state: the panel fills the width its parent gives it.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.secondaryContainer,
                    RoundedCornerShape(CalrivioRadius.panel),
                )
                .border(
                    CalrivioBorderWidth,
                    MaterialTheme.colorScheme.outline,
                    RoundedCornerShape(CalrivioRadius.panel),
                ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A tap anywhere on the header row toggles collapse through the same helper as the header
        // lambda and the button.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable { toggleSpatialCollapsed(collapsed, store, panelId) }
                    .padding(horizontal = CalrivioSpacing.sm, vertical = CalrivioSpacing.xs),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button has the same three conditions as in `FloatingWindow`.
            if (closable && canGoBack && onBack != null) {
                TextButton(onClick = onBack) { Text(objectContent.backLabel) }
            }
            header(collapsed.value) { toggleSpatialCollapsed(collapsed, store, panelId) }
            if (closable) {
                TextButton(onClick = { toggleSpatialCollapsed(collapsed, store, panelId) }) {
                    Text(if (collapsed.value) objectContent.expandLabel else objectContent.collapseLabel)
                }
                // Close forgets the stored entry, then calls `onClosed` if given.
                TextButton(onClick = { store.forget(panelId); onClosed?.invoke() }) {
                    Text(objectContent.closeLabel)
                }
            }
        }
        // As in the positioned window, collapsing removes the body from composition.
        if (!collapsed.value) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = CalrivioSpacing.sm, vertical = CalrivioSpacing.xs),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                body()
            }
        }
    }
}

/**
 * Writes all six states as one `PanelGeometry` in the order x, y, width, height, collapsed, z;
 * callers change state first so the new values are saved.
 */
internal fun persist(
    store: PanelStore,
    panelId: String,
    xPx: MutableState<Float>,
    yPx: MutableState<Float>,
    widthPx: MutableState<Float>,
    heightPx: MutableState<Float>,
    collapsed: MutableState<Boolean>,
    z: MutableState<Float>,
) {
    store.save(
        panelId,
        PanelGeometry(xPx.value, yPx.value, widthPx.value, heightPx.value, collapsed.value, z.value),
    )
}

/**
 * Flips before saving, so the stored flag is the new one.
 */
internal fun toggleCollapsed(
    collapsed: MutableState<Boolean>,
    store: PanelStore,
    panelId: String,
    xPx: MutableState<Float>,
    yPx: MutableState<Float>,
    widthPx: MutableState<Float>,
    heightPx: MutableState<Float>,
    z: MutableState<Float>,
) {
    collapsed.value = !collapsed.value
    persist(store, panelId, xPx, yPx, widthPx, heightPx, collapsed, z)
}

/** Raises the window to the top rank, saving only when its rank goes up. */
internal fun raise(
    store: PanelStore,
    panelId: String,
    z: MutableState<Float>,
    xPx: MutableState<Float>,
    yPx: MutableState<Float>,
    widthPx: MutableState<Float>,
    heightPx: MutableState<Float>,
    collapsed: MutableState<Boolean>,
) {
    // Same rule as the press handler in `FloatingWindow`: the store is asked on every call, and
    // `z` changes only upward.
    val next = store.raise(panelId)
    if (next > z.value) {
        z.value = next
        persist(store, panelId, xPx, yPx, widthPx, heightPx, collapsed, z)
    }
}

private fun persistSpatial(
    store: PanelStore,
    panelId: String,
    collapsed: MutableState<Boolean>,
) {
    // Position, size and z are written as 0f; `FloatingWindow` rejects these zero sizes when
    // loading and uses its defaults.
    store.save(panelId, PanelGeometry(0f, 0f, 0f, 0f, collapsed.value, 0f))
}

/**
 * Flips first, so `persistSpatial` stores the new collapsed value.
 */
private fun toggleSpatialCollapsed(
    collapsed: MutableState<Boolean>,
    store: PanelStore,
    panelId: String,
) {
    collapsed.value = !collapsed.value
    persistSpatial(store, panelId, collapsed)
}

/**
 * Tracks one pointer per gesture, passing each non-zero move to `onDrag` and calling `onDragEnd`
 * once when that pointer is released or lost.
 */
private suspend fun PointerInputScope.detectResizeDrag(
    onDragEnd: () -> Unit,
    onDrag: (Offset) -> Unit,
) {
    awaitEachGesture {
        // A press already consumed elsewhere does not start a resize.
        val down = awaitFirstDown(requireUnconsumed = true)
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            // This also fires for a press without movement, so tapping the handle saves the
            // unchanged geometry.
            if (change == null || !change.pressed) {
                onDragEnd()
                return@awaitEachGesture
            }
            val delta = change.positionChange()
            // Zero deltas are neither consumed nor reported, so `onDrag` runs only for real
            // movement.
            if (delta != Offset.Zero) {
                change.consume()
                onDrag(delta)
            }
        }
    }
}
