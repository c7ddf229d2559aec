/*
 * Builds form, find and object UI text from optional JSON sections, falling back to each type's
 * Default for a missing section or for any field that is absent or blank.
 */
package com.calrivio.androidxr.core

import org.json.JSONObject

/**
 * optString gives an empty string for an absent key, so ifBlank swaps in the default label for
 * missing, empty or whitespace-only values.
 */
fun readFormContent(form: JSONObject?): FormContent {
    if (form == null) return FormContent.Default
    return FormContent(
        arrayAddLabel = form.optString("array_add_label").ifBlank { FormContent.Default.arrayAddLabel },
        arrayRemoveLabel = form.optString("array_remove_label").ifBlank { FormContent.Default.arrayRemoveLabel },
    )
}

/**
 * Each field falls back on its own, so a section that sets only title keeps the default
 * placeholder, search and clear labels.
 */
fun readFindContent(find: JSONObject?): FindContent {
    if (find == null) return FindContent.Default
    return FindContent(
        title = find.optString("title").ifBlank { FindContent.Default.title },
        placeholder = find.optString("placeholder").ifBlank { FindContent.Default.placeholder },
        searchLabel = find.optString("search_label").ifBlank { FindContent.Default.searchLabel },
        clearLabel = find.optString("clear_label").ifBlank { FindContent.Default.clearLabel },
    )
}

/**
 * A null section returns ObjectContent.Default itself; otherwise each of the four labels is filled
 * in separately.
 */
fun readObjectContent(obj: JSONObject?): ObjectContent {
    if (obj == null) return ObjectContent.Default
    return ObjectContent(
        backLabel = obj.optString("back_label").ifBlank { ObjectContent.Default.backLabel },
        collapseLabel = obj.optString("collapse_label").ifBlank { ObjectContent.Default.collapseLabel },
        expandLabel = obj.optString("expand_label").ifBlank { ObjectContent.Default.expandLabel },
        closeLabel = obj.optString("close_label").ifBlank { ObjectContent.Default.closeLabel },
    )
}
