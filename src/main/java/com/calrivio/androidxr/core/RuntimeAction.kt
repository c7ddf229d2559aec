/*
 * Describes an action and works out from its operation invocation JSON whether it can be sent
 * directly or first needs a form to collect arguments. It is dispatchable only when enabled and
 * carrying an invocation, and the argument keys then choose the simple or the form path.
 */
package com.calrivio.androidxr.core

import org.json.JSONObject

/** Action view-model. */
public data class RuntimeAction(
    val id: String,
    val type: String,
    val targetId: String,
    val label: String,
    val submitLabel: String,
    val operationInvocation: JSONObject?,
    val enabled: Boolean,
    val reason: String,
) {
    public val formSubmitLabel: String
        get() = submitLabel.ifBlank { label }

    public val argumentKeys: List<String>
        get() {
            // Without an "arguments" object the list is empty, so a dispatchable action counts as
            // simple.
            val arguments = operationInvocation?.optJSONObject("arguments") ?: return emptyList()
            val keys = mutableListOf<String>()
            val it = arguments.keys()
            while (it.hasNext()) keys.add(it.next())
            return keys
        }

    public fun isDispatchable(): Boolean = enabled && operationInvocation != null

    /**
     * This and needsForm never both hold, and both are false when the action is not dispatchable.
     */
    public fun isSimpleAction(): Boolean = isDispatchable() && argumentKeys.isEmpty()

    public val needsForm: Boolean
        get() = isDispatchable() && argumentKeys.isNotEmpty()
}
