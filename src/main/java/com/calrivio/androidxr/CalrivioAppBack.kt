/*
 * Asks the service to step one tool window back by building a world.back request aimed at that
 * window's app id and handing it to calrivioAppPerformCall with the shown space's dataset and
 * thread, so the answer replaces the space.
 */
package com.calrivio.androidxr

import android.location.Location
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calrivio.androidxr.core.AuthClient
import com.calrivio.androidxr.core.TokenStore
import com.calrivio.androidxr.core.WorldCallRequest
import com.calrivio.androidxr.core.WorldClient

suspend fun calrivioAppBack(currentToken: String, current: Screen, toolId: String, world: WorldClient, tokenStore: TokenStore, isBusy: MutableState<Boolean>, currentLocation: State<Location?>, screen: MutableState<Screen>, token: MutableState<String?>, auth: AuthClient) {
  // current must be a Screen.Space; any other screen throws ClassCastException here before
  // anything is sent.
  val state = (current as Screen.Space).state
  // The tool id serves as targetAppId and is the key under which the window sits in
  // state.navigation.
  val request = WorldCallRequest(operation = "world.back", inputKey = "world.back", targetAppId = toolId)
  calrivioAppPerformCall(
    world = world,
    tokenStore = tokenStore,
    isBusy = isBusy,
    currentLocation = currentLocation,
    screen = screen,
    token = token,
    auth = auth,
    currentToken = currentToken,
    datasetId = state.datasetId,
    threadId = state.threadId,
    request = request,
  )
}
