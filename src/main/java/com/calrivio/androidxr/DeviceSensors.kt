/*
 * Exposes two device readings to composables as State: the latest GPS fix and the compass heading.
 * Each reading registers a platform listener in a DisposableEffect keyed on the context and
 * removes it on dispose, so a listener lives as long as the calling composable. The location
 * reader starts only if fine location is already granted when the effect runs.
 */
package com.calrivio.androidxr

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** The device's latest GPS fix; stays null without the location permission or before a fix. */
@SuppressLint("MissingPermission")
@Composable
fun rememberDeviceLocation(): State<Location?> {
  val context = LocalContext.current
  val location = remember { mutableStateOf<Location?>(null) }
  DisposableEffect(context) {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val listener = LocationListener { location.value = it }
    // Checked once, when the effect starts. A later grant changes nothing here until the effect
    // runs again, which the activity forces by recreating itself.
    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      // May be null when the GPS provider has no cached fix.
      location.value = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
      // Updates arrive at most every 1000 ms and only after 1 m of movement, delivered on the main
      // thread.
      manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 1f, listener, Looper.getMainLooper())
    }
    // removeUpdates runs even when no updates were requested, which is the case without the
    // permission.
    onDispose { manager.removeUpdates(listener) }
  }
  return location
}

/** The device's heading in degrees clockwise from north, from the rotation-vector sensor; 0 without one. */
@Composable
fun rememberDeviceHeading(): State<Double> {
  val context = LocalContext.current
  val heading = remember { mutableDoubleStateOf(0.0) }
  DisposableEffect(context) {
    val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val listener = object : SensorEventListener {
      override fun onSensorChanged(event: SensorEvent) {
        val rotation = FloatArray(9)
        val orientation = FloatArray(3)
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        SensorManager.getOrientation(rotation, orientation)
        // The azimuth comes in radians from -π to π. Adding 360 and taking the remainder maps it
        // to 0 until 360, so -90° becomes 270°.
        heading.doubleValue = (Math.toDegrees(orientation[0].toDouble()) + 360.0) % 360.0
      }

      override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }
    // Without a rotation-vector sensor nothing is registered and the heading stays 0.
    manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let { manager.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI) }
    onDispose { manager.unregisterListener(listener) }
  }
  return heading
}
