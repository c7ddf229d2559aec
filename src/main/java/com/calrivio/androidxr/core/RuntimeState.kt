/*
 * Turns the service's JSON answer into immutable Kotlin values collected in a RuntimeState.
 * readRuntimeState reads every part with the lenient opt accessors, so a missing key or an element
 * of the wrong type yields an empty string, false, zero, an empty list or map, or a skipped
 * element rather than an exception. Three private helpers convert JSON arrays and objects into
 * lists and maps and are shared by the sections.
 */
package com.calrivio.androidxr.core

import org.json.JSONArray
import org.json.JSONObject

/** One world object; [location] is a (lat, lng) pair, null when the object has none. */
data class WorldObject(
    val id: String,
    val title: String,
    val summary: String,
    val content: JSONObject,
    val location: Pair<Double, Double>?,
)

/**
 * kind, uri and title read as empty strings when absent, and ResourceImage opens uri as a URL.
 */
data class WorldResource(val id: String, val kind: String, val uri: String, val title: String)

/** The service's answer: the whole state of the user's space. */
data class RuntimeState(
    val datasetId: String,
    val threadId: String,
    val theme: JSONObject?,
    val content: JSONObject,
    val objects: List<WorldObject>,
    val resourcesById: Map<String, WorldResource>,
    val actions: List<RuntimeAction>,
    val navigation: Map<String, NavigationEntry>,
    val zones: Map<String, ZoneState>,
    val findings: List<FindingEntry>,
    val statuses: List<DatasetStatus>,
)

/**
 * A null array reads as empty, and elements that are not JSON objects are dropped.
 */
private fun <T> JSONArray?.mapObjects(transform: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it)?.let(transform) }

/**
 * Entries whose value is not a JSON object are dropped. The map keeps the order in which keys()
 * yields the keys, and that order sets the cascade order of the tool windows.
 */
private fun <T> JSONObject?.mapEntries(transform: (JSONObject) -> T): Map<String, T> =
    if (this == null) emptyMap() else keys().asSequence().mapNotNull { key -> optJSONObject(key)?.let { key to transform(it) } }.toMap()

/**
 * Missing elements read as empty strings, and numbers become their text.
 */
private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }

/** Read the state JSON; missing parts read as empty. */
fun readRuntimeState(json: JSONObject): RuntimeState = RuntimeState(
    datasetId = json.optString("dataset_id"),
    threadId = json.optString("thread_id"),
    theme = json.optJSONObject("theme"),
    content = json.optJSONObject("content") ?: JSONObject(),
    objects = json.optJSONArray("objects").mapObjects {
      val location = it.optJSONObject("location")
      // A missing location object gives null, but a location object missing lat or lng reads that
      // coordinate as NaN, since optDouble returns NaN.
      WorldObject(
          id = it.optString("id"),
          title = it.optString("title"),
          summary = it.optString("summary"),
          content = it.optJSONObject("content") ?: JSONObject(),
          location = location?.let { l -> l.optDouble("lat") to l.optDouble("lng") },
      )
    },
    resourcesById = json.optJSONArray("resources").mapObjects {
      // Resources are indexed by id, and a later resource with the same id replaces an earlier
      // one.
      WorldResource(it.optString("id"), it.optString("kind"), it.optString("uri"), it.optString("title"))
    }.associateBy { it.id },
    actions = json.optJSONArray("actions").mapObjects {
      // enabled defaults to true. Every other missing string is empty, and a missing invocation is
      // null, which ActionControl renders as nothing.
      RuntimeAction(
          id = it.optString("id"),
          type = it.optString("type"),
          targetId = it.optString("target_id"),
          label = it.optString("label"),
          submitLabel = it.optString("submit_label"),
          operationInvocation = it.optJSONObject("operation_invocation"),
          enabled = it.optBoolean("enabled", true),
          reason = it.optString("reason"),
      )
    },
    navigation = json.optJSONObject("navigation").mapEntries {
      // depth defaults to 0 and hasHistory to false. subject and region are empty strings, not
      // null, when absent.
      NavigationEntry(
          title = it.optString("title"),
          depth = it.optInt("depth"),
          hasHistory = it.optBoolean("has_history"),
          subject = it.optString("subject"),
          region = it.optString("region"),
          members = it.optJSONArray("members").strings(),
      )
    },
    zones = json.optJSONObject("zones").mapEntries { zone ->
      val positions = zone.optJSONObject("positions")
      ZoneState(
          objectIds = zone.optJSONArray("object_ids").strings(),
          positions = positions?.keys()?.asSequence()?.associate { id ->
            val xy = positions.optJSONArray(id)
            // A missing coordinate array gives (0.0, 0.0), but an array shorter than two gives NaN
            // for the missing index, because JSONArray.optDouble returns NaN there.
            id to ((xy?.optDouble(0) ?: 0.0) to (xy?.optDouble(1) ?: 0.0))
          }.orEmpty(),
      )
    },
    findings = json.optJSONArray("findings").mapObjects { FindingEntry(it.optString("kind"), it.optString("id")) },
    statuses = json.optJSONArray("statuses").mapObjects { DatasetStatus(it.optString("severity"), it.optString("message")) },
)
