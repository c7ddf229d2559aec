package com.calrivio.androidxr

import androidx.compose.runtime.MutableState
import com.calrivio.androidxr.core.RuntimeState
import com.calrivio.androidxr.core.readTheme
import org.json.JSONObject

/** What the app shows: loading, the login form of [Login.action], or the restored space. */
sealed class Screen {
  object Loading : Screen()

  data class Login(val action: JSONObject, val errorMessage: String?) : Screen()

  data class Space(val state: RuntimeState) : Screen()
}

/** Shows [next]; a space also sets the app's theme from its state. */
fun setScreen(screen: MutableState<Screen>, next: Screen) {
  if (next is Screen.Space) CurrentTheme.value = readTheme(next.state.theme)
  screen.value = next
}

fun setToken(token: MutableState<String?>, next: String?) {
  token.value = next
}

fun readToken(token: MutableState<String?>): String? = token.value
