package com.calrivio.androidxr.core

/** Button labels for the object view: back, collapse, expand and close. */
data class ObjectContent(
    val backLabel: String,
    val collapseLabel: String,
    val expandLabel: String,
    val closeLabel: String,
) {
  companion object {
    /**
     * Default English labels in constructor order: back, collapse, expand, close.
     */
    val Default = ObjectContent("Back", "Collapse", "Expand", "Close")
  }
}
