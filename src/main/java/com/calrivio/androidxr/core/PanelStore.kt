package com.calrivio.androidxr.core

import android.content.Context

/**
 * Renaming this file or key orphans values already stored under it.
 */
private const val PREFS_FILE = "calrivio_panels"

private const val KEY_NEXT_Z = "next_z"

/** Panel geometry and z-order ranks, kept in SharedPreferences across restarts. */
class PanelStore(context: Context) {
  private val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

  fun load(panelId: String): PanelGeometry? {
    val parts = prefs.getString(panelId, null)?.split(",") ?: return null
    return PanelGeometry(parts[0].toFloat(), parts[1].toFloat(), parts[2].toFloat(), parts[3].toFloat(), parts[4].toBoolean(), parts[5].toFloat())
  }

  fun save(panelId: String, geometry: PanelGeometry) {
    with(geometry) { prefs.edit().putString(panelId, "$x,$y,$width,$height,$collapsed,$z").apply() }
  }

  /** The panel's rank on top of all others: its saved rank when it is already the top one, else a new one. */
  fun raise(panelId: String): Float {
    val next = prefs.getFloat(KEY_NEXT_Z, 1f)
    val current = load(panelId)?.z
    if (current != null && current >= next - 1f) return current
    prefs.edit().putFloat(KEY_NEXT_Z, next + 1f).apply()
    return next
  }

  fun forget(panelId: String) {
    prefs.edit().remove(panelId).apply()
  }
}
