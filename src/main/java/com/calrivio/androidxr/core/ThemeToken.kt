package com.calrivio.androidxr.core

/** One theme token: its untyped JSON value and its type name ("color", "relative", ...). */
data class ThemeToken(val value: Any?, val type: String)
