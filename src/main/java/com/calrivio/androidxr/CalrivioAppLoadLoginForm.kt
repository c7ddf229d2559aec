/*
 * Fetches the login form and shows it. The screen first goes to Loading, then the first login
 * action of the auth form becomes a Login screen, and every outcome ends on a Login screen
 * carrying either the caller's message or a reason why no form is shown.
 */
package com.calrivio.androidxr

import androidx.compose.runtime.MutableState
import com.calrivio.androidxr.core.AuthClient
import org.json.JSONObject

suspend fun calrivioAppLoadLoginForm(auth: AuthClient, screen: MutableState<Screen>, errorMessage: String? = null) {
  // Loading comes first, so the old space or form is gone while the request runs.
  setScreen(screen = screen, next = Screen.Loading)
  try {
    // form() throws IOException for status 400 or above, and findLoginAction yields null when the
    // answer has no login action.
    val action = findLoginAction(auth.form())
    // An empty action gives the form no fields and no button, leaving only the message.
    setScreen(
      screen = screen,
      next = if (action != null) Screen.Login(action = action, errorMessage = errorMessage)
      else Screen.Login(action = JSONObject(), errorMessage = "The service offers no login form."),
    )
  } catch (error: Exception) {
    // Without a form there is nothing to fill in; the screen says why.
    setScreen(screen = screen, next = Screen.Login(action = JSONObject(), errorMessage = "Could not load the login form: ${error.message}"))
  }
}
