package com.calrivio.androidxr

import com.calrivio.androidxr.core.RuntimeAction
import com.calrivio.androidxr.core.RuntimeState
import org.json.JSONObject

/** The first action of type "login" in an auth answer's `actions`. */
fun findLoginAction(result: JSONObject): JSONObject? {
  val actions = result.optJSONArray("actions") ?: return null
  return (0 until actions.length()).mapNotNull { actions.optJSONObject(it) }.firstOrNull { it.optString("type") == "login" }
}

/** The message of the answer's first error, if any. */
fun firstError(result: JSONObject): String? =
    result.optJSONArray("errors")?.optJSONObject(0)?.optString("message")?.ifBlank { null }

/** The dispatchable "open" action that targets [objectId]. */
fun openActionForObject(objectId: String, state: RuntimeState): RuntimeAction? =
    state.actions.firstOrNull { it.type == "open" && it.targetId == objectId && it.isDispatchable() }
