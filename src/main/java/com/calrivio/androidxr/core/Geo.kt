package com.calrivio.androidxr.core

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle bearing and distance between two latitude/longitude points in degrees. */
object Geo {
  private const val EARTH_RADIUS_METERS = 6_371_000.0

  /** Initial bearing from the first point to the second, clockwise from north, in 0 until 360. */
  fun bearingDegrees(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Double {
    val phi1 = Math.toRadians(fromLat)
    val phi2 = Math.toRadians(toLat)
    val dLambda = Math.toRadians(toLng - fromLng)
    val y = sin(dLambda) * cos(phi2)
    val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLambda)
    return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
  }

  /** Haversine distance in meters. */
  fun distanceMeters(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Double {
    val dPhi = Math.toRadians(toLat - fromLat)
    val dLambda = Math.toRadians(toLng - fromLng)
    val a = sin(dPhi / 2) * sin(dPhi / 2) +
        cos(Math.toRadians(fromLat)) * cos(Math.toRadians(toLat)) * sin(dLambda / 2) * sin(dLambda / 2)
    return 2 * EARTH_RADIUS_METERS * asin(sqrt(a))
  }
}
