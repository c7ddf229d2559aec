package com.calrivio.androidxr.core

/**
 * Where one panel sits and how large it is. [x],[y],[z] are the position; [width],[height] the
 * panel size.
 */
data class PanelGeometry(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val collapsed: Boolean,
    val z: Float = 1f,
)
