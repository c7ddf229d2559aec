package com.calrivio.androidxr.core

/**
 * Renaming this file or key orphans values already stored under it.
 */
private const val PREFS_FILE = "calrivio_panels"

private const val KEY_NEXT_Z = "next_z"
