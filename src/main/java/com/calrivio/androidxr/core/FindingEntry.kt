package com.calrivio.androidxr.core

/** One found item, identified by its kind and id. */
data class FindingEntry(val kind: String, val id: String)
