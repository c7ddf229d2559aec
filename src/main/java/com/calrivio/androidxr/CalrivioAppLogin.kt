/*
 * Submits login form values. If the response holds an access token, it is persisted, put in token
 * state and used to restore the space; otherwise the login screen comes back with an error. The
 * screen shows Loading for the whole attempt.
 */
package com.calrivio.androidxr

import android.location.Location
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calrivio.androidxr.core.AuthClient
import com.calrivio.androidxr.core.TokenStore
import com.calrivio.androidxr.core.WorldClient
import org.json.JSONObject

suspend fun calrivioAppLogin(current: Screen, auth: AuthClient, values: JSONObject, tokenStore: TokenStore, screen: MutableState<Screen>, token: MutableState<String?>, world: WorldClient, isBusy: MutableState<Boolean>, currentLocation: State<Location?>) {
  setScreen(screen = screen, next = Screen.Loading)
  try {
      val invocation = (current as Screen.Login).action.getJSONObject("content")
        .getJSONObject("operation_invocation")
    val path = invocation.getJSONObject("submit").getString("path")
        val result = auth.submit(path, values)
      val context = result.optJSONObject("context")
      val accessToken = context?.optString("access_token").orEmpty()
      // A missing context or access_token gives an empty string, which falls through to rebuilding
      // the login screen.
      if (accessToken.isNotBlank()) {
        tokenStore.store(accessToken)
        setToken(token = token, next = accessToken)
        calrivioAppRestoreSpace(
          world = world,
          tokenStore = tokenStore,
          isBusy = isBusy,
          currentLocation = currentLocation,
          screen = screen,
          token = token,
          auth = auth,
          currentToken = accessToken,
        )
        return
      }
      val retryAction = findLoginAction(result)
      setScreen(
        screen = screen,
        next = if (retryAction != null) Screen.Login(
          action = retryAction,
          errorMessage = firstError(result),
        ) else Screen.Login(action = current.action, errorMessage = "Login failed."),
      )
    } catch (error: Exception) {
        // Any thrown error returns to the login screen with the exception message. This includes a
        // JSONException when the action lacks content, operation_invocation, submit or path.
        setScreen(screen = screen, next = Screen.Login(action = (current as Screen.Login).action, errorMessage = error.message ?: "Login failed."))
    }
}
