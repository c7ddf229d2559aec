// Stand-in for the world runtime service (auth + world API), which can't be had here: a small HTTP
// server on 127.0.0.1 doing the protocol's work from the requests, with users and the world read
// from its data file (world.json). One thread per token keeps its open apps, findings and statuses.
package com.calrivio.androidxr.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class WorldService : AutoCloseable {
  private val data = JSONObject(resource("/world.json")!!.decodeToString())
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  private val threads = mutableMapOf<String, WorldThread>()

  /** One open app: a stack of subjects and the focused region. */
  private class App(val stack: MutableList<String>, var region: String = "")

  private class WorldThread(val id: String, val objects: JSONArray) {
    val apps = linkedMapOf<String, App>()
    var findings = JSONArray()
    var statuses = JSONArray()
  }

  val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange -> synchronized(this) { exchange.use(::handle) } }
    server.start()
  }

  override fun close() = server.stop(0)

  /** Forgets every sign-in, as the service does when it restarts. */
  fun forgetSignIns() = synchronized(this) { threads.clear() }

  private fun resource(path: String) = WorldService::class.java.getResourceAsStream(path)?.use { it.readBytes() }

  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.path
    if (path.startsWith("/media/")) {
      val bytes = resource(path) ?: return reply(exchange, 404, error("No such media."))
      exchange.responseHeaders.add("Content-Type", "image/png")
      exchange.sendResponseHeaders(200, bytes.size.toLong())
      exchange.responseBody.write(bytes)
      return
    }
    val body = exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let(::JSONObject)
    when (path) {
      "/auth/form" -> reply(exchange, 200, JSONObject().put("actions", JSONArray().put(data.getJSONObject("login_action"))))
      "/auth/login" -> login(exchange, body)
      "/world/restore", "/world/call" -> {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val thread = threads[token] ?: return reply(exchange, 401, error("Unknown token."))
        if (path == "/world/call") {
          if (body.optString("thread_id") != thread.id || body.optString("dataset_id") != data.getString("dataset_id")) {
            return reply(exchange, 400, error("Unknown dataset or thread."))
          }
          call(thread, body)?.let { return reply(exchange, 400, error(it)) }
        }
        reply(exchange, 200, state(thread))
      }
      else -> reply(exchange, 404, error("No such path."))
    }
  }

  private fun login(exchange: HttpExchange, values: JSONObject) {
    val email = values.optString("email").trim()
    val password = values.optString("password")
    val message = when {
      email.isEmpty() -> "Enter your email."
      password.isEmpty() -> "Enter your password."
      (0 until data.getJSONArray("users").length()).none {
        val user = data.getJSONArray("users").getJSONObject(it)
        user.getString("email") == email && user.getString("password") == password
      } -> "Wrong email or password."
      else -> null
    }
    if (message != null) return reply(exchange, 400, error(message).put("actions", JSONArray().put(data.getJSONObject("login_action"))))
    val token = UUID.randomUUID().toString()
    threads[token] = WorldThread("thread-" + UUID.randomUUID(), JSONArray(data.getJSONArray("objects").toString()))
    reply(exchange, 200, JSONObject().put("context", JSONObject().put("access_token", token)))
  }

  /** Applies one operation to [thread]; answers an error message, or null. */
  private fun call(thread: WorldThread, request: JSONObject): String? {
    val objectId = request.optString("target_object_id")
    val appId = request.optString("target_app_id")
    thread.statuses = JSONArray()
    when (request.optString("operation")) {
      "world.focus" -> return focus(thread, appId.ifEmpty { objectId }, objectId)
      "world.back" -> thread.apps[appId]?.stack?.let { if (it.size > 1) it.removeAt(it.lastIndex) } ?: return "No such app."
      "world.close" -> thread.apps.remove(appId) ?: return "No such app."
      "world.focus_region" -> {
        val region = request.optString("target_region_id")
        if (!data.getJSONObject("zones").has(region)) return "No such region."
        val app = thread.apps.values.firstOrNull { it.stack.last() == objectId } ?: return "The object is not open."
        app.region = region
      }
      "world.find" -> {
        val caption = request.optString("input_key").trim()
        if (caption.isEmpty()) {
          thread.statuses.put(status("warning", "Enter something to find."))
          return null
        }
        thread.findings = JSONArray()
        for (obj in objects(thread)) {
          if (obj.optString("title").contains(caption, true) || obj.optString("summary").contains(caption, true)) {
            thread.findings.put(JSONObject().put("kind", "object").put("id", obj.getString("id")))
          }
        }
        if (thread.findings.length() == 0) thread.statuses.put(status("info", "Nothing found for \"$caption\"."))
      }
      "world.clear_results" -> thread.findings = JSONArray()
      "world.compose" -> {
        val invocation = request.optJSONObject("operation_invocation") ?: return "No invocation."
        val target = invocation.optString("target_object_id")
        if (invocation.optString("operation") == "open") return focus(thread, invocation.optString("target_app_id").ifEmpty { target }, target)
        val obj = objects(thread).firstOrNull { it.getString("id") == target } ?: return "No such object."
        // The argument values are recorded on the object (as its summary) and in a status.
        val arguments = invocation.optJSONObject("arguments") ?: JSONObject()
        val given = arguments.keys().asSequence().joinToString("; ") { key ->
          val value = arguments.get(key)
          "$key: " + if (value is JSONArray) (0 until value.length()).joinToString(", ") { value.optString(it) } else value
        }
        val record = request.optString("input_key") + if (given.isEmpty()) " done" else " - $given"
        obj.put("summary", record)
        thread.statuses.put(status("info", record))
      }
      else -> return "Unknown operation."
    }
    return null
  }

  /** Opens [objectId] as app [appId], or pushes it onto that app's stack. */
  private fun focus(thread: WorldThread, appId: String, objectId: String): String? {
    if (objects(thread).none { it.getString("id") == objectId }) return "No such object."
    val app = thread.apps[appId]
    if (app == null) thread.apps[appId] = App(mutableListOf(objectId)) else if (app.stack.last() != objectId) app.stack.add(objectId)
    return null
  }

  private fun objects(thread: WorldThread) = (0 until thread.objects.length()).map { thread.objects.getJSONObject(it) }

  private fun state(thread: WorldThread): JSONObject {
    val zones = data.getJSONObject("zones")
    val navigation = JSONObject()
    for ((appId, app) in thread.apps) {
      val subject = app.stack.last()
      navigation.put(appId, JSONObject()
          .put("title", objects(thread).first { it.getString("id") == subject }.optString("title"))
          .put("depth", app.stack.size - 1)
          .put("has_history", app.stack.size > 1)
          .put("subject", subject)
          .put("region", app.region)
          .put("members", zones.optJSONObject(app.region)?.optJSONArray("object_ids") ?: JSONArray()))
    }
    val resources = JSONArray(data.getJSONArray("resources").toString())
    for (i in 0 until resources.length()) resources.getJSONObject(i).let { it.put("uri", baseUrl + it.getString("uri")) }
    return JSONObject()
        .put("dataset_id", data.getString("dataset_id"))
        .put("thread_id", thread.id)
        .put("theme", data.getJSONObject("theme"))
        .put("content", data.getJSONObject("content"))
        .put("objects", thread.objects)
        .put("resources", resources)
        .put("actions", data.getJSONArray("actions"))
        .put("navigation", navigation)
        .put("zones", zones)
        .put("findings", thread.findings)
        .put("statuses", thread.statuses)
  }

  private fun status(severity: String, message: String) = JSONObject().put("severity", severity).put("message", message)

  private fun error(message: String) = JSONObject().put("errors", JSONArray().put(JSONObject().put("message", message)))

  private fun reply(exchange: HttpExchange, code: Int, json: JSONObject) {
    val bytes = json.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(code, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }
}
