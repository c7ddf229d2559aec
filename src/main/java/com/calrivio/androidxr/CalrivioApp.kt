/*
 * Builds the app's root composable, which holds the clients, the token store, the current Screen,
 * a busy flag, the device location and an optional XR session as remembered state. It shows a
 * loading text, the login form or the space, depending on that Screen. Every tap in the space goes
 * through the local call helper, which reads the signed-in token and launches a suspend verb with
 * the current screen. Those verbs write back through screen, token and isBusy, and each write
 * recomposes this tree. The login form builds its fields from the keys of the login action's
 * invocation arguments and hands the filled values back as one JSON object.
 */
package com.calrivio.androidxr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.xr.runtime.Session
import com.calrivio.androidxr.core.AuthClient
import com.calrivio.androidxr.core.TokenStore
import com.calrivio.androidxr.core.WorldClient
import com.calrivio.androidxr.core.createXrSession
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The whole app: restores the space at start, then shows loading, the login form or the space. */
@Composable
fun CalrivioApp(apiBaseUrl: String, worldBaseUrl: String) {
  val context = LocalContext.current
  // The clients and the store are remembered, so recomposition reuses one instance of each for the
  // life of this composition.
  val auth = remember { AuthClient(apiBaseUrl) }
  val world = remember { WorldClient(worldBaseUrl) }
  val tokenStore = remember { TokenStore(context) }
  val screen = remember { mutableStateOf<Screen>(Screen.Loading) }
  // Starts from whatever token the store held. While it is null, call returns without launching
  // anything.
  val token = remember { mutableStateOf(tokenStore.read()) }
  val isBusy = remember { mutableStateOf(false) }
  val currentLocation = rememberDeviceLocation()
  // Null when there is no XR device: the carry windows then show alone.
  val session = produceState<Session?>(null) { value = createXrSession(context) }
  // Raised each time the findings list changes and passed to the results window as
  // expandOnChangeOf. The effect also runs on first composition, so the count is 1 before any
  // search.
  val resultsPaneChangedCount = remember { mutableIntStateOf(0) }
  val scope = rememberCoroutineScope()

  // Its key never changes, so this runs only once, on first composition.
  LaunchedEffect(Unit) { calrivioAppRestore(world, tokenStore, isBusy, currentLocation, screen, token, auth) }
  // Null on the Loading and Login screens. Effect keys compare by equals, so a new answer whose
  // findings equal the old ones leaves the counter unchanged, while leaving the space for null
  // does raise it.
  val findings = (screen.value as? Screen.Space)?.state?.findings
  LaunchedEffect(findings) { resultsPaneChangedCount.intValue++ }

  // Runs a verb against the space shown when it is invoked, with the signed-in token.
  fun call(verb: suspend (currentToken: String, current: Screen) -> Unit) {
    // Without a token the verb is dropped silently: no coroutine starts, the busy flag stays as it
    // is and no message appears.
    val currentToken = readToken(token) ?: return
    // screen.value is read inside the coroutine, when it starts. Each verb casts it to
    // Screen.Space, so it must still be a space at that moment.
    scope.launch { verb(currentToken, screen.value) }
  }

  Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
    when (val current = screen.value) {
      Screen.Loading -> Text("Loading...", Modifier.padding(24.dp))
      is Screen.Login -> LoginForm(current, isBusy.value) { values ->
        scope.launch { calrivioAppLogin(current, auth, values, tokenStore, screen, token, world, isBusy, currentLocation) }
      }
      is Screen.Space -> {
        // One select handler serves the results list, the tool window members and the AR markers,
        // so all of them open an object the same way.
        val onSelect = { objectId: String ->
          call { t, s -> calrivioAppOpenObject(objectId, s, t, world, tokenStore, isBusy, currentLocation, screen, token, auth) }
        }
        // In onFocusRegion, subject reads as an empty string rather than null when the entry lacks
        // one, so toolId is used only when toolId has no navigation entry at all.
        val carry = CarryInputs(
            state = current.state,
            isBusy = isBusy.value,
            resultsPaneChangedCount = resultsPaneChangedCount.intValue,
            onSelect = onSelect,
            onDispatch = { label, invocation ->
              call { t, s -> calrivioAppCompose(t, s, label, invocation, world, tokenStore, isBusy, currentLocation, screen, token, auth) }
            },
            onClose = { toolId -> call { t, s -> calrivioAppClose(t, s, toolId, world, tokenStore, isBusy, currentLocation, screen, token, auth) } },
            onBack = { toolId -> call { t, s -> calrivioAppBack(t, s, toolId, world, tokenStore, isBusy, currentLocation, screen, token, auth) } },
            onSubmitFind = { caption -> call { t, s -> calrivioAppFind(t, s, caption, world, tokenStore, isBusy, currentLocation, screen, token, auth) } },
            onClearResults = { call { t, s -> calrivioAppClearResults(t, s, world, tokenStore, isBusy, currentLocation, screen, token, auth) } },
            onFocusRegion = { toolId, regionId ->
              // The region is focused for the object the window shows.
              val objectId = current.state.navigation[toolId]?.subject ?: toolId
              call { t, s -> calrivioAppFocusRegion(t, s, objectId, regionId, world, tokenStore, isBusy, currentLocation, screen, token, auth) }
            },
        )
        // Until produceState delivers a session, and for good when it delivers null, the windows
        // render flat. Once a session arrives, the same carry inputs move into ArCoreSpace
        // together with markers for the space's objects.
        val xrSession = session.value
        if (xrSession == null) CarryContent(carry)
        else ArCoreSpace(
            session = xrSession,
            spaceObjects = current.state.objects,
            modifier = Modifier.fillMaxSize(),
            markerContent = { obj, distanceMeters, modifier -> MarkerContent(obj, current.state, distanceMeters, modifier, onSelect) },
            carry = carry,
            carryContent = { CarryContent(it) },
        )
      }
    }
  }
}

/** The login action's form: one field per key of its invocation's arguments. */
@Composable
private fun LoginForm(login: Screen.Login, isBusy: Boolean, onSubmit: (JSONObject) -> Unit) {
  // The field keys come from content.operation_invocation.arguments. A missing level at any point
  // yields no keys, which also hides the submit button.
  val arguments = login.action.optJSONObject("content")?.optJSONObject("operation_invocation")?.optJSONObject("arguments")
  val keys = arguments?.keys()?.asSequence()?.toList().orEmpty()
  // Keyed on the action, so a Login screen with a different action resets the fields to that
  // action's preset values. The !! cannot fail, because keys is empty whenever arguments is null.
  val values = remember(login.action) { mutableStateMapOf<String, String>().apply { keys.forEach { put(it, arguments!!.optString(it)) } } }
  Column(Modifier.padding(24.dp).width(360.dp), verticalArrangement = Arrangement.spacedBy(CalrivioSpacing.sm)) {
    // A blank or missing label falls back to Sign in.
    Text(login.action.optString("label").ifBlank { "Sign in" }, style = MaterialTheme.typography.titleLarge)
    for (key in keys) {
      // Fields whose key contains the lowercase substring password are masked: new_password is
      // masked, Password is not.
      OutlinedTextField(
          value = values[key].orEmpty(),
          onValueChange = { values[key] = it },
          label = { Text(key) },
          singleLine = true,
          visualTransformation = if ("password" in key) PasswordVisualTransformation() else VisualTransformation.None,
      )
    }
    login.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Screens built with an empty action (no form offered, or the form failed to load) get no
    // fields and therefore no button; only the error text shows.
    if (keys.isNotEmpty()) {
      // values.toMap() takes a snapshot of the fields, so typing after the click does not change
      // what was submitted.
      Button(onClick = { onSubmit(JSONObject(values.toMap())) }, enabled = !isBusy) {
        Text(login.action.optString("submit_label").ifBlank { "Sign in" })
      }
    }
  }
}
