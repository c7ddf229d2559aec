/*
 * Pulls an image resource and a short text preview out of a world object's JSON body. Both public
 * functions pass a node test to one shared search, so each gets the first match in document order.
 * Matches inside nested section, group and list content are found before later siblings.
 */
package com.calrivio.androidxr.core

import org.json.JSONArray
import org.json.JSONObject

fun firstImageMediaResource(obj: WorldObject, state: RuntimeState): WorldResource? {
  val media = firstImageMediaNode(obj.content.optJSONArray("body")) ?: return null
  val resourceId = media.optString("resource_or_object_ref")
  // Media without a resource reference gives null instead of a map lookup.
  if (resourceId.isBlank()) return null
  return state.resourcesById[resourceId]
}

private fun firstImageMediaNode(nodes: JSONArray?): JSONObject? {
  return firstMatchingBodyNode(nodes) { node ->
    node.optString("node") == "media" && node.optString("kind") == "image"
  }
}

fun compactBodyText(obj: WorldObject): String {
  // A non-blank summary wins, and the body is searched only when it is blank.
  if (obj.summary.isNotBlank()) return obj.summary
  val text = firstMatchingBodyNode(obj.content.optJSONArray("body")) { node ->
    (node.optString("node") == "paragraph" || node.optString("node") == "heading") && node.optString("text").isNotBlank()
  }
  return text?.optString("text").orEmpty()
}

// Depth-first search that also descends into section/group content and list item content.
private fun firstMatchingBodyNode(nodes: JSONArray?, predicate: (JSONObject) -> Boolean): JSONObject? {
  if (nodes == null) return null
  for (index in 0 until nodes.length()) {
    val node = nodes.optJSONObject(index) ?: continue
    // A node is tested before its children, so a matching container is returned rather than its
    // contents.
    if (predicate(node)) return node
    when (node.optString("node")) {
      "section", "group" -> {
        val nested = firstMatchingBodyNode(node.optJSONArray("content"), predicate)
        if (nested != null) return nested
      }

      "list" -> {
        // A list without an items array is skipped, and the scan moves on to the next sibling.
        val items = node.optJSONArray("items") ?: continue
        for (itemIndex in 0 until items.length()) {
          val item = items.optJSONObject(itemIndex) ?: continue
          val nested = firstMatchingBodyNode(item.optJSONArray("content"), predicate)
          if (nested != null) return nested
        }
      }
    }
  }
  return null
}
