package com.calrivio.androidxr.core

/** Button labels for adding and removing rows of array fields in a form. */
data class FormContent(
    val arrayAddLabel: String,
    val arrayRemoveLabel: String,
) {
  companion object {
    /**
     * Default English labels for the add and remove buttons.
     */
    val Default = FormContent("Add", "Remove")
  }
}
