package com.calrivio.androidxr.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Thrown when the service refuses the bearer token (HTTP 401). */
class UnauthorizedException : IOException("The service refused the sign-in token.")

/** GET (no [body]) or POST of JSON; answers the status code and the JSON body ({} when there is none). */
internal suspend fun requestJson(url: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> =
    withContext(Dispatchers.IO) {
      val connection = URL(url).openConnection() as HttpURLConnection
      try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
          connection.requestMethod = "POST"
          connection.doOutput = true
          connection.setRequestProperty("Content-Type", "application/json")
          connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = connection.responseCode
        val text = (if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }
        code to (runCatching { JSONObject(text.orEmpty()) }.getOrNull() ?: JSONObject())
      } finally {
        connection.disconnect()
      }
    }

/** The body's first error message, else the status code. */
internal fun errorMessage(code: Int, json: JSONObject): String =
    json.optJSONArray("errors")?.optJSONObject(0)?.optString("message")?.ifBlank { null } ?: "The service answered HTTP $code."
