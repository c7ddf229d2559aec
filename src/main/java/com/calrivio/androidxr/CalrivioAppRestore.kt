/*
 * Chooses the startup screen: with a token in state the saved space is restored, and without one
 * the login form is loaded.
 */
package com.calrivio.androidxr

import android.location.Location
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calrivio.androidxr.core.AuthClient
import com.calrivio.androidxr.core.TokenStore
import com.calrivio.androidxr.core.WorldClient

suspend fun calrivioAppRestore(world: WorldClient, tokenStore: TokenStore, isBusy: MutableState<Boolean>, currentLocation: State<Location?>, screen: MutableState<Screen>, token: MutableState<String?>, auth: AuthClient) {
  // A null result from readToken selects the login form. Any non-null string, even a blank one, is
  // passed on as the current token.
  val currentToken = readToken(token)
  if (currentToken != null) calrivioAppRestoreSpace(
      world = world,
      tokenStore = tokenStore,
      isBusy = isBusy,
      currentLocation = currentLocation,
      screen = screen,
      token = token,
      auth = auth,
      currentToken = currentToken,
    ) else calrivioAppLoadLoginForm(auth = auth, screen = screen)
}
