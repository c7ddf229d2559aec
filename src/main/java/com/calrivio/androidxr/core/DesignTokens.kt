/*
 * Turns an optional theme JSON object into a ResolvedTheme by copying each token object's value
 * and type, and returns ResolvedTheme.empty when no theme is given.
 */
package com.calrivio.androidxr.core

import org.json.JSONObject

/** Read the `theme` object into a resolved theme. Empty when missing. */
fun readTheme(theme: JSONObject?): ResolvedTheme {
  if (theme == null) return ResolvedTheme.empty
  val tokensJson = theme.optJSONObject("tokens")
  val tokens = mutableMapOf<String, ThemeToken>()
  if (tokensJson != null) {
    val keys = tokensJson.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      // Token entries that are not JSON objects are skipped.
      val tokenJson = tokensJson.optJSONObject(key) ?: continue
      tokens[key] =
          ThemeToken(
              value = tokenJson.opt("value"),
              type = tokenJson.optString("type"),
          )
    }
  }
  // A missing version reads as 0, and a blank or missing scale becomes "md".
  return ResolvedTheme(
      theme = theme.optString("theme"),
      version = theme.optInt("version"),
      scale = theme.optString("scale").ifBlank { "md" },
      tokens = tokens,
  )
}
