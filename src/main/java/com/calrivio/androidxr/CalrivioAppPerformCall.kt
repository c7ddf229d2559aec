/*
 * Runs one verb against the service while holding the busy flag, sending the token, the dataset
 * and thread, and the latest location, and showing the answer as the new space. A refused token
 * clears both the stored token and the in-memory token and falls back to the login form. Any other
 * failure keeps the current space and adds an error status to it.
 */
package com.calrivio.androidxr

import android.location.Location
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calrivio.androidxr.core.AuthClient
import com.calrivio.androidxr.core.DatasetStatus
import com.calrivio.androidxr.core.TokenStore
import com.calrivio.androidxr.core.UnauthorizedException
import com.calrivio.androidxr.core.WorldCallRequest
import com.calrivio.androidxr.core.WorldClient

/** Sends one verb to the service; its answer becomes the space shown. */
suspend fun calrivioAppPerformCall(world: WorldClient, tokenStore: TokenStore, isBusy: MutableState<Boolean>, currentLocation: State<Location?>, screen: MutableState<Screen>, token: MutableState<String?>, auth: AuthClient, currentToken: String, datasetId: String, threadId: String, request: WorldCallRequest) {
  // Set before the request, so every carry button built with enabled = !isBusy greys out.
  isBusy.value = true
  try {
    setScreen(screen = screen, next = Screen.Space(world.call(currentToken, datasetId, threadId, request, currentLocation.value)))
  } catch (_: UnauthorizedException) {
    tokenStore.clear()
    setToken(token = token, next = null)
    calrivioAppLoadLoginForm(auth = auth, screen = screen)
  } catch (error: Exception) {
    // The space stays as it was, with the failure among its statuses.
    val space = screen.value as? Screen.Space ?: return
    // A failure with no message is recorded as The call failed.
    val status = DatasetStatus(severity = "error", message = error.message ?: "The call failed.")
    setScreen(screen = screen, next = Screen.Space(space.state.copy(statuses = space.state.statuses + status)))
  } finally {
    isBusy.value = false
  }
}
