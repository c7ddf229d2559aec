package com.calrivio.androidxr.core

/** Strings for the find panel: the title, the search field placeholder and the button labels. */
data class FindContent(
    val title: String,
    val placeholder: String,
    val searchLabel: String,
    val clearLabel: String,
) {
  companion object {
    /**
     * Default English labels, one non-blank string for each field.
     */
    val Default = FindContent("Find", "Find coffee, food, parks...", "Search", "Clear")
  }
}
