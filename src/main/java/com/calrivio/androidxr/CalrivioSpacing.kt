package com.calrivio.androidxr

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing tokens — the padding/gap constants, named so the values
 * live in one place.
 */
object CalrivioSpacing {
    /**
     * `spacing.xs` — composed: [withToken] overlays it when a theme
     * carries `spacing.xs`; otherwise the default.
     */
    val xs: Dp
        /**
         * Computed on every read rather than stored, so only composable code can read it; without
         * a `spacing.xs` token it stays 4.dp.
         */
        @Composable get() = withToken(4.dp, "spacing.xs")

    /** `spacing.sm` — composed ([withToken]) so theme tokens reach it. */
    val sm: Dp
        @Composable get() = withToken(8.dp, "spacing.sm")

    /** `spacing.md` — composed ([withToken]). */
    val md: Dp
        @Composable get() = withToken(12.dp, "spacing.md")

    /** `spacing.lg` — composed ([withToken]). */
    val lg: Dp
        @Composable get() = withToken(20.dp, "spacing.lg")
}
