/*
 * Loads the user's saved space with a stored token: the screen shows Loading and then either the
 * restored space or a login form.
 */
package com.calrivio.androidxr

import android.location.Location
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calrivio.androidxr.core.AuthClient
import com.calrivio.androidxr.core.TokenStore
import com.calrivio.androidxr.core.UnauthorizedException
import com.calrivio.androidxr.core.WorldClient

suspend fun calrivioAppRestoreSpace(world: WorldClient, tokenStore: TokenStore, isBusy: MutableState<Boolean>, currentLocation: State<Location?>, screen: MutableState<Screen>, token: MutableState<String?>, auth: AuthClient, currentToken: String) {
  setScreen(screen = screen, next = Screen.Loading)
  try {
    // currentLocation.value is read once, at the call, and may be null.
    setScreen(screen = screen, next = Screen.Space(world.restore(currentToken, currentLocation.value)))
  } catch (_: UnauthorizedException) {
    // A refused token is forgotten; the user signs in again.
    tokenStore.clear()
    // Both the store and the in-memory token are cleared, so a restart and the call helper both
    // see no token.
    setToken(token = token, next = null)
    calrivioAppLoadLoginForm(auth = auth, screen = screen)
  } catch (error: Exception) {
    // Other failures keep the token and show the reason above the login form, unless loading the
    // form also fails, in which case that message replaces it.
    calrivioAppLoadLoginForm(auth = auth, screen = screen, errorMessage = "Could not restore the space: ${error.message}")
  }
}
