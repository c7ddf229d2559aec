package com.calrivio.androidxr.core

/** One entry in the navigation history. */
data class NavigationEntry(
    val title: String,
    val depth: Int,
    val hasHistory: Boolean,
    val subject: String,
    val region: String,
    val members: List<String> = emptyList(),
)
