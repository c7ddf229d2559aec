/*
 * Lays out the space's floating windows within the available bounds: a fixed find window, a fixed
 * results window and one closable tool window per navigation entry, all sharing one PanelStore.
 * Every window reads the same RuntimeState and reports taps through the CarryInputs callbacks,
 * which the app turns into service calls; no window changes the state itself. Action controls
 * choose between a plain button, an expandable form and a disabled label. The form edits string
 * and array arguments and then dispatches a filled copy of the invocation. Markers and tool
 * windows share the image loader, which fetches a resource's URI on the IO dispatcher.
 */
package com.calrivio.androidxr

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.calrivio.androidxr.core.FormContent
import com.calrivio.androidxr.core.PanelStore
import com.calrivio.androidxr.core.RuntimeAction
import com.calrivio.androidxr.core.RuntimeState
import com.calrivio.androidxr.core.WorldObject
import com.calrivio.androidxr.core.WorldResource
import com.calrivio.androidxr.core.compactBodyText
import com.calrivio.androidxr.core.firstImageMediaResource
import com.calrivio.androidxr.core.readFindContent
import com.calrivio.androidxr.core.readFormContent
import com.calrivio.androidxr.core.readObjectContent
import java.net.URL
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The carry windows: the find window, the results pane and one tool window per open app. */
@Composable
internal fun CarryContent(carry: CarryInputs) {
  val context = LocalContext.current
  // Remembered for this composition, so every window gets the same store instance.
  val store = remember { PanelStore(context) }
  val state = carry.state
  val find = readFindContent(state.content.optJSONObject("find"))
  val form = readFormContent(state.content.optJSONObject("form"))
  val objectContent = readObjectContent(state.content.optJSONObject("object"))
  // Maps each id to its title for labels. With duplicate ids, the later object's title wins, and
  // unknown ids fall back to the raw id below.
  val titles = state.objects.associate { it.id to it.title }
  BoxWithConstraints(Modifier.fillMaxSize()) {
    // Bounds in pixels from the incoming constraints, handed to every window.
    val bounds = IntSize(constraints.maxWidth, constraints.maxHeight)
    // The find window starts at 16 by 16 dp with a size of 300 by 220 dp and cannot be closed.
    FloatingWindow("find", store, bounds, 16.dp, 16.dp, 300.dp, 220.dp, closable = false, header = { _, _ -> Text(find.title) }) {
      // The caption lives only in this composition and survives new answers, since nothing resets
      // it after a search.
      var caption by remember { mutableStateOf("") }
      OutlinedTextField(caption, { caption = it }, placeholder = { Text(find.placeholder) }, singleLine = true)
      Row {
        Button(onClick = { carry.onSubmitFind(caption) }, enabled = !carry.isBusy) { Text(find.searchLabel) }
        // Both buttons grey out while a call runs.
        TextButton(onClick = carry.onClearResults, enabled = !carry.isBusy) { Text(find.clearLabel) }
      }
      // Statuses are listed here as severity: message, including the error statuses added after a
      // failed call.
      for (status in state.statuses) Text("${status.severity}: ${status.message}", style = MaterialTheme.typography.bodySmall)
    }
    // expandOnChangeOf gets the app's counter, which moves whenever the findings list changes.
    FloatingWindow(
        "results", store, bounds, 16.dp, 280.dp, 300.dp, 240.dp, closable = false,
        expandOnChangeOf = carry.resultsPaneChangedCount, header = { _, _ -> Text("Results") },
    ) {
      Column(Modifier.verticalScroll(rememberScrollState())) {
        for (finding in state.findings) {
          // A finding whose id matches no object shows the raw id, and a tap opens it through the
          // shared select handler.
          TextButton(onClick = { carry.onSelect(finding.id) }, enabled = !carry.isBusy) { Text(titles[finding.id] ?: finding.id) }
        }
      }
    }
    // Windows cascade by index: entry 0 starts at (340, 16) dp and entry 2 at (404, 80) dp. Each
    // key contains the tool id, so the index sets only the start position. Back is offered only
    // when the entry reports history.
    state.navigation.entries.forEachIndexed { index, (toolId, entry) ->
      FloatingWindow(
          "tool-$toolId", store, bounds, (340 + 32 * index).dp, (16 + 32 * index).dp, 340.dp, 460.dp,
          closable = true,
          onClosed = { carry.onClose(toolId) },
          canGoBack = entry.hasHistory,
          onBack = { carry.onBack(toolId) },
          objectContent = objectContent,
          header = { _, _ -> Text(entry.title, Modifier.weight(1f), maxLines = 1) },
      ) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
          // The subject is found by id. If no object has that id, neither image nor text shows,
          // but actions, zones and members still do.
          state.objects.firstOrNull { it.id == entry.subject }?.let { subject ->
            firstImageMediaResource(subject, state)?.let { ResourceImage(it, Modifier.height(96.dp)) }
            Text(compactBodyText(subject))
          }
          // Only actions aimed at this window's subject show, each rendered by ActionControl.
          for (action in state.actions.filter { it.targetId == entry.subject }) ActionControl(action, form, carry)
          // Every zone id becomes a button in every tool window, and the app focuses it on the
          // window's subject object.
          for (regionId in state.zones.keys) {
            TextButton(onClick = { carry.onFocusRegion(toolId, regionId) }, enabled = !carry.isBusy) { Text(regionId) }
          }
          // Members are object ids, opened with the same select handler as the results list.
          for (member in entry.members) {
            TextButton(onClick = { carry.onSelect(member) }, enabled = !carry.isBusy) { Text(titles[member] ?: member) }
          }
        }
      }
    }
  }
}

/** A simple action is a button, a form action opens its form, a disabled one shows its reason. */
@Composable
private fun ActionControl(action: RuntimeAction, form: FormContent, carry: CarryInputs) {
  val invocation = action.operationInvocation
  when {
    // Checked first, so a disabled action shows its label and reason even when it has no
    // invocation.
    !action.enabled -> Text("${action.label}: ${action.reason}", color = MaterialTheme.colorScheme.outline)
    // An enabled action with no invocation renders nothing.
    invocation == null -> Unit
    action.isSimpleAction() -> Button(onClick = { carry.onDispatch(action.label, invocation) }, enabled = !carry.isBusy) { Text(action.label) }
    else -> {
      // Keyed by action id; once opened, the form stays open, since nothing here sets open back to
      // false. The open button ignores the busy flag.
      var open by remember(action.id) { mutableStateOf(false) }
      if (!open) OutlinedButton(onClick = { open = true }) { Text(action.label) } else ActionForm(action, invocation, form, carry)
    }
  }
}

/** One field per argument key; an argument given as a JSON array is edited as rows. */
@Composable
private fun ActionForm(action: RuntimeAction, invocation: JSONObject, form: FormContent, carry: CarryInputs) {
  // getJSONObject throws JSONException when the invocation has no arguments object, so a form
  // action needs one.
  val arguments = invocation.getJSONObject("arguments")
  // Only string arguments prefill their field; numbers, booleans and arrays start blank.
  val texts = remember(action.id) { action.argumentKeys.associateWith { mutableStateOf(arguments.opt(it) as? String ?: "") } }
  // Keys whose given value is a JSON array get an editable list of rows instead of a single text
  // field.
  val rows = remember(action.id) {
    action.argumentKeys.filter { arguments.opt(it) is JSONArray }.associateWith { key ->
      val given = arguments.getJSONArray(key)
      // optString turns each element into text, so [1, true] becomes the rows 1 and true.
      mutableStateListOf<String>().apply { for (i in 0 until given.length()) add(given.optString(i)) }
    }
  }
  for (key in action.argumentKeys) {
    val keyRows = rows[key]
    if (keyRows == null) {
      val text = texts.getValue(key)
      OutlinedTextField(text.value, { text.value = it }, label = { Text(key) }, singleLine = true)
      continue
    }
    Text(key)
    keyRows.forEachIndexed { index, row ->
      Row {
        OutlinedTextField(row, { keyRows[index] = it }, Modifier.weight(1f), label = { Text("$key ${index + 1}") }, singleLine = true)
        TextButton(onClick = { keyRows.removeAt(index) }) { Text(form.arrayRemoveLabel) }
      }
    }
    // Adds an empty row, and empty rows are still sent.
    TextButton(onClick = { keyRows.add("") }) { Text(form.arrayAddLabel) }
  }
  // The invocation is copied by re-parsing its JSON text, so filling in arguments never changes
  // the action's own invocation. Array keys are sent as arrays of strings and all other keys as
  // the typed text, so a numeric argument goes out as a string.
  Button(
      onClick = {
        val filled = JSONObject(invocation.toString())
        val values = filled.getJSONObject("arguments")
        for (key in action.argumentKeys) values.put(key, rows[key]?.let { JSONArray(it.toList()) } ?: texts.getValue(key).value)
        carry.onDispatch(action.label, filled)
      },
      enabled = !carry.isBusy,
  ) {
    Text(action.formSubmitLabel)
  }
}

/** A marker's body: the object's first image, its compact text and its distance; a tap opens it. */
@Composable
internal fun MarkerContent(obj: WorldObject, state: RuntimeState, distanceMeters: Double, modifier: Modifier, onSelect: (String) -> Unit) {
  // The whole marker is one tap target that opens obj through onSelect.
  Column(modifier.clickable { onSelect(obj.id) }) {
    firstImageMediaResource(obj, state)?.let { ResourceImage(it, Modifier.height(64.dp)) }
    Text(compactBodyText(obj), maxLines = 2)
    // Under 1000 m the distance shows as rounded meters, otherwise as kilometers with one decimal:
    // 999.6 m reads 1000 m and 1530 m reads 1.5 km. The km format uses the default locale's
    // decimal separator.
    Text(if (distanceMeters < 1000) "${distanceMeters.roundToInt()} m" else "%.1f km".format(distanceMeters / 1000))
  }
}

/** An image resource, fetched from its URI; nothing shows until it has loaded. */
@Composable
internal fun ResourceImage(resource: WorldResource, modifier: Modifier = Modifier) {
  // Keyed on the URI, so a changed URI starts a new fetch.
  val bitmap by produceState<ImageBitmap?>(null, resource.uri) {
    value = withContext(Dispatchers.IO) {
      // Any failure, whether network or decoding, yields null and the image stays hidden;
      // decodeStream also returns null for data it cannot read.
      runCatching { URL(resource.uri).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() }.getOrNull()
    }
  }
  bitmap?.let { Image(it, contentDescription = resource.title, modifier = modifier) }
}
