/*
 * Sends the world API's two POST calls, restore and call, and turns each answer into a
 * RuntimeState. Both share one body carrying the runtime id, the version and an optional location.
 * post maps HTTP 401 to UnauthorizedException, so callers can tell a refused token from other
 * failures. Any other status of 400 or more becomes an IOException with the service's first error
 * message.
 */
package com.calrivio.androidxr.core

import android.location.Location
import java.io.IOException
import org.json.JSONObject

/** The service's world API at [baseUrl]: every answer is the new state. */
class WorldClient(private val baseUrl: String = RuntimeConfig.WORLD_BASE_URL) {
  suspend fun restore(token: String, location: Location?): RuntimeState = post("/world/restore", token, body(location))

  /**
   * putOpt leaves a key out when its value is null, so unset targets and invocations are absent
   * rather than sent as null.
   */
  suspend fun call(token: String, datasetId: String, threadId: String, request: WorldCallRequest, location: Location?): RuntimeState =
      post(
          "/world/call",
          token,
          body(location)
              .put("dataset_id", datasetId)
              .put("thread_id", threadId)
              .put("operation", request.operation)
              .put("input_key", request.inputKey)
              .putOpt("operation_invocation", request.operationInvocation)
              .putOpt("target_app_id", request.targetAppId)
              .putOpt("target_object_id", request.targetObjectId)
              .putOpt("target_region_id", request.targetRegionId),
      )

  /**
   * The location goes as {"lat", "lng"}; without a fix the key is left out entirely.
   */
  private fun body(location: Location?): JSONObject =
      JSONObject()
          .put("runtime_id", RuntimeConfig.RUNTIME_ID)
          .put("version", RuntimeConfig.VERSION)
          .putOpt("location", location?.let { JSONObject().put("lat", it.latitude).put("lng", it.longitude) })

  private suspend fun post(path: String, token: String, body: JSONObject): RuntimeState {
    val (code, json) = requestJson("$baseUrl$path", body, token)
    if (code == 401) throw UnauthorizedException()
    if (code >= 400) throw IOException(errorMessage(code, json))
    return readRuntimeState(json)
  }
}
