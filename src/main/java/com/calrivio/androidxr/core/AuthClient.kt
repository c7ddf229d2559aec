package com.calrivio.androidxr.core

import java.io.IOException
import org.json.JSONObject

/** The service's sign-in API at [baseUrl]. */
class AuthClient(private val baseUrl: String = RuntimeConfig.API_BASE_URL) {
  /** The login form: `{"actions":[...]}`. */
  suspend fun form(): JSONObject {
    val (code, json) = requestJson("$baseUrl/auth/form")
    if (code >= 400) throw IOException(errorMessage(code, json))
    return json
  }

  /** Posts [values] to [path]; the answer carries a token, or errors and a new login action. */
  suspend fun submit(path: String, values: JSONObject): JSONObject = requestJson("$baseUrl$path", values).second
}
