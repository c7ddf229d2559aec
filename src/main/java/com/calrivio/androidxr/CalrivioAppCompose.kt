/*
 * Builds a world.compose call for the active space and hands it to calrivioAppPerformCall,
 * together with that space's dataset and thread ids and the shared busy, location, screen and
 * token state.
 */
package com.calrivio.androidxr

import android.location.Location
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calrivio.androidxr.core.AuthClient
import com.calrivio.androidxr.core.TokenStore
import com.calrivio.androidxr.core.WorldCallRequest
import com.calrivio.androidxr.core.WorldClient
import org.json.JSONObject

suspend fun calrivioAppCompose(currentToken: String, current: Screen, label: String, operationInvocation: JSONObject, world: WorldClient, tokenStore: TokenStore, isBusy: MutableState<Boolean>, currentLocation: State<Location?>, screen: MutableState<Screen>, token: MutableState<String?>, auth: AuthClient) {
    // The caller must pass a Screen.Space, or this cast throws ClassCastException. The smart cast
    // also lets the next line read current.state without casting again.
    val datasetId = (current as Screen.Space).state.datasetId
    val threadId = current.state.threadId
        val request = WorldCallRequest(
      operation = "world.compose",
      inputKey = label,
      operationInvocation = operationInvocation,
    )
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
