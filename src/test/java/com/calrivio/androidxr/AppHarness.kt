package com.calrivio.androidxr

import android.Manifest
import android.app.Application
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrivio.androidxr.stubs.WorldService
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Starts MainActivity the way Android does, against the service stand-in, and waits for texts. */
internal class AppHarness(private val rule: ComposeTestRule) {
  val service = WorldService()
  val app: Application = ApplicationProvider.getApplicationContext()

  private var fixes = 0L
  private val sensors = app.getSystemService(SensorManager::class.java)!!

  init {
    // The XR space turns its markers every frame, so Compose is never idle: frames are stepped here.
    rule.mainClock.autoAdvance = false
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
  }

  /** A GPS fix, as the device's location service would give it. */
  fun feedLocation(latitude: Double, longitude: Double) {
    fixes++
    // Two seconds apart, so that the app's one-second update interval lets each through.
    val fix = Location(LocationManager.GPS_PROVIDER).also { it.latitude = latitude; it.longitude = longitude; it.elapsedRealtimeNanos = fixes * 2_000_000_000L }
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
  }

  /** A rotation-vector reading of a device lying flat, turned to [degrees] clockwise from north. */
  fun feedHeading(degrees: Double) {
    val half = Math.toRadians(-degrees) / 2
    shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!)
            .setValues(floatArrayOf(0f, 0f, Math.sin(half).toFloat(), Math.cos(half).toFloat())).build(),
    )
  }

  fun launch(baseUrl: String = service.baseUrl): ActivityScenario<MainActivity> =
      ActivityScenario.launch(
          Intent(app, MainActivity::class.java).putExtra("api_base_url", baseUrl).putExtra("world_base_url", baseUrl),
      )

  fun waitFor(text: String, substring: Boolean = false) = waitUntil { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

  fun waitUntil(condition: () -> Boolean) =
      rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeByFrame(); condition() }

  fun signIn(email: String = "ada@example.com", password: String = "lovelace") {
    waitFor("Sign in to Calrivio")
    if (email.isNotEmpty()) rule.onNodeWithText("email").performTextInput(email)
    if (password.isNotEmpty()) rule.onNodeWithText("password").performTextInput(password)
    rule.onNodeWithText("Sign in").performClick()
  }
}
