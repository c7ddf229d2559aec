/*
 * Keeps the access token in app-private shared preferences under one key, so read answers null
 * before store and again after clear.
 */
package com.calrivio.androidxr.core

import android.content.Context

/** The signed-in user's access token, kept across restarts. */
class TokenStore(context: Context) {
  private val prefs = context.getSharedPreferences("calrivio_auth", Context.MODE_PRIVATE)

  fun read(): String? = prefs.getString(KEY_TOKEN, null)

  fun store(token: String) {
    // apply writes to disk in the background, but a read straight after it already sees the new
    // token.
    prefs.edit().putString(KEY_TOKEN, token).apply()
  }

  fun clear() {
    prefs.edit().remove(KEY_TOKEN).apply()
  }

  private companion object {
    const val KEY_TOKEN = "access_token"
  }
}
