package com.calrivio.androidxr

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Radius tokens, named so the values live in one place.
 */
object CalrivioRadius {
    /**
     * `radius.sm` — composed: [withToken] overlays it when the
     * theme carries `radius.sm`.
     */
    val handle: Dp
        /**
         * No backing field: each read calls withToken again, so only composable code can read it,
         * and without the token it stays 4.dp.
         */
        @Composable get() = withToken(4.dp, "radius.sm")

    /** `radius.md` — composed ([withToken]) like [handle]. */
    val card: Dp
        @Composable get() = withToken(8.dp, "radius.md")

    /** `radius.lg` — composed ([withToken]) like [handle]. */
    val panel: Dp
        @Composable get() = withToken(10.dp, "radius.lg")

    /** Capsule ends; a fixed value that no theme token overrides. */
    val full: Dp = 9999.dp
}
