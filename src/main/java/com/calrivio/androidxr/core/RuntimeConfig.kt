/*
 * Holds the runtime's identifier, its version and the base URLs of the API and world services as
 * compile-time constants.
 */
package com.calrivio.androidxr.core

/** Runtime identifiers and service endpoints. */
public object RuntimeConfig {
    public const val RUNTIME_ID: String = "androidxr"
    public const val VERSION: String = "0.1.0"
    public const val API_BASE_URL: String = "https://api.runtime.example"
    public const val WORLD_BASE_URL: String = "https://world.runtime.example"
}
