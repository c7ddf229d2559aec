package com.calrivio.androidxr.core

data class ZoneState(
    val objectIds: List<String> = emptyList(),
    val positions: Map<String, Pair<Double, Double>> = emptyMap()
) {
    /**
     * Checks objectIds alone, so entries in positions don't count.
     */
    fun isEmpty() = objectIds.isEmpty()
}
