/*
 * Opens an object in the current space. If the space state offers an open action for the object,
 * its label and invocation drive a world.compose call; otherwise a world.focus call targets the
 * object id as both app and object. Either request then goes through the shared call path.
 */
package com.calrivio.androidxr

import android.location.Location
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calrivio.androidxr.core.AuthClient
import com.calrivio.androidxr.core.TokenStore
import com.calrivio.androidxr.core.WorldCallRequest
import com.calrivio.androidxr.core.WorldClient

suspend fun calrivioAppOpenObject(objectId: String, current: Screen, currentToken: String, world: WorldClient, tokenStore: TokenStore, isBusy: MutableState<Boolean>, currentLocation: State<Location?>, screen: MutableState<Screen>, token: MutableState<String?>, auth: AuthClient) {
    // current must be a Screen.Space, and the smart cast from this line also covers the later
    // state reads.
    val open = openActionForObject(objectId = objectId, state = (current as Screen.Space).state)
  val request = if (open != null) WorldCallRequest(
    operation = "world.compose",
    inputKey = open.label,
    operationInvocation = open.operationInvocation,
  ) else WorldCallRequest(
    operation = "world.focus",
    inputKey = "world.focus",
    targetAppId = objectId,
    targetObjectId = objectId,
  )
  val datasetId = current.state.datasetId
  val threadId = current.state.threadId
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
