package com.calrivio.androidxr.core

import org.json.JSONObject

/** One user verb for `world/call`: the operation and what it targets. */
data class WorldCallRequest(
    val operation: String,
    val inputKey: String,
    val operationInvocation: JSONObject? = null,
    val targetAppId: String? = null,
    val targetObjectId: String? = null,
    val targetRegionId: String? = null,
)
