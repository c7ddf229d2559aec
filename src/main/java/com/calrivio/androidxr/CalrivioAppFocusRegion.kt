/*
 * Sends a world.focus_region call that targets one region of one object in the current space. It
 * goes through the shared call path with the space's dataset and thread ids.
 */
package com.calrivio.androidxr

import android.location.Location
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calrivio.androidxr.core.AuthClient
import com.calrivio.androidxr.core.TokenStore
import com.calrivio.androidxr.core.WorldCallRequest
import com.calrivio.androidxr.core.WorldClient

suspend fun calrivioAppFocusRegion(currentToken: String, current: Screen, objectId: String, region: String, world: WorldClient, tokenStore: TokenStore, isBusy: MutableState<Boolean>, currentLocation: State<Location?>, screen: MutableState<Screen>, token: MutableState<String?>, auth: AuthClient) {
  val datasetId = (current as Screen.Space).state.datasetId
  val threadId = current.state.threadId
    // Unlike a compose call, no operation invocation is sent. The input key repeats the operation
    // name, and the region and object ids carry the target.
    val request = WorldCallRequest(operation = "world.focus_region", inputKey = "world.focus_region", targetRegionId = region, targetObjectId = objectId)
    calrivioAppPerformCall(
      world = world,
      tokenStore = tokenStore,
      isBusy = isBusy,
      currentLocation = currentLocation,
      screen = screen,
      token = token,
      auth = auth,
      currentToken = currentToken,
      datasetId = datasetId,
      threadId = threadId,
      request = request,
    )
}
