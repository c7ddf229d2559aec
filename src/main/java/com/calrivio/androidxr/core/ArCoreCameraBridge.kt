/*
 * Creates a Jetpack XR Session and configures spatial device tracking. It returns null if creation
 * or configuration throws or reports anything but success.
 */
package com.calrivio.androidxr.core

import android.content.Context
import androidx.xr.runtime.Config
import androidx.xr.runtime.DeviceTrackingMode
import androidx.xr.runtime.Session
import androidx.xr.runtime.SessionConfigureSuccess
import androidx.xr.runtime.SessionCreateSuccess

suspend fun createXrSession(context: Context): Session? {
  val createResult =
      try {
        Session.create(context)
      } catch (_: Exception) {
        return null
      }

  if (createResult !is SessionCreateSuccess) return null
  val session = createResult.session

  val configResult =
      try {
        session.configure(
            Config(
                deviceTracking = DeviceTrackingMode.SPATIAL,
            )
        )
      } catch (_: Exception) {
        return null
      }

  if (configResult !is SessionConfigureSuccess) return null
  return session
}
