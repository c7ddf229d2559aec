package com.calrivio.androidxr

import com.calrivio.androidxr.core.RuntimeState
import org.json.JSONObject

/**
 * The per-frame inputs a carry subtree needs from host state,
 * grouped into one value instead of being passed positionally.
 */
internal data class CarryInputs(
    val state: RuntimeState,
    val isBusy: Boolean,
    val resultsPaneChangedCount: Int,
    val onSelect: (String) -> Unit,
    val onDispatch: (String, JSONObject) -> Unit,
    val onClose: (toolId: String) -> Unit,
    val onBack: (toolId: String) -> Unit,
    val onSubmitFind: (caption: String) -> Unit,
    val onClearResults: () -> Unit,
    val onFocusRegion: (toolId: String, regionId: String) -> Unit,
)
