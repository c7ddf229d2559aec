package com.calrivio.androidxr

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calrivio.androidxr.core.ResolvedTheme

/**
 * The active resolved theme, held in snapshot state so that
 * composables reading it recompose when it changes. Starts empty.
 */
object CurrentTheme {
    /**
     * The default equality policy means assigning an equal theme triggers no recomposition.
     */
    var value by mutableStateOf(ResolvedTheme.empty)
}
