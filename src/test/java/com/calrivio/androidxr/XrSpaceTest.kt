/*
 * Checks the XR space on XrDevice. After sign-in, a heading and a GPS fix, four located objects
 * get marker panels anchored 3 units from the device in their compass direction and turned toward
 * it. A tapped marker opens its object, a closed marker stays gone across a new fix, and a refused
 * token detaches every marker. Further tests pin Geo bearing and distance on known points, and
 * check that ClassicArCoreBridge.create answers null when the ARCore package is too old or absent.
 */
package com.calrivio.androidxr

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.ViewGroup
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.xr.runtime.math.Pose
import androidx.xr.runtime.math.Quaternion
import androidx.xr.runtime.math.Vector3
import com.calrivio.androidxr.core.ClassicArCoreBridge
import com.calrivio.androidxr.core.Geo
import com.calrivio.androidxr.stubs.StandInAnchorEntity
import com.calrivio.androidxr.stubs.StandInPanel
import com.calrivio.androidxr.stubs.XrDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 11 on the XR device stand-in, the geometry it rests on, and job 12. */
@RunWith(RobolectricTestRunner::class)
class XrSpaceTest {
  @get:Rule val rule = createEmptyComposeRule()

  /**
   * The panel's anchor entity parent holds the world position; the cast fails if the panel is not
   * under a StandInAnchorEntity.
   */
  private fun anchorPosition(panel: StandInPanel): Vector3 = (panel.parent as StandInAnchorEntity).anchor!!.state.value.pose.translation

  /**
   * Allows 0.05 on each axis, room for frame-to-frame marker motion.
   */
  private fun assertNear(expected: Vector3, actual: Vector3) {
    assertEquals(expected.x, actual.x, 0.05f)
    assertEquals(expected.y, actual.y, 0.05f)
    assertEquals(expected.z, actual.z, 0.05f)
  }

  @Test
  fun locatedObjectsGetMarkersAroundTheDeviceThatFaceItAndStayDismissed() {
    // XrDevice.panels is shared between tests, so it is emptied first. The device sits at (1, 0,
    // 2) with no rotation, and every marker offset is measured from there.
    XrDevice.panels.clear()
    val device = Vector3(1f, 0f, 2f)
    XrDevice.pose = Pose(device, Quaternion.Identity)
    val harness = AppHarness(rule)
    val scenario = harness.launch()
    harness.signIn()
    harness.waitFor("Waiting for a GPS fix...")
    // 90 degrees clockwise from north means the device faces east.
    harness.feedHeading(90.0)
    harness.feedLocation(52.52, 13.405)
    harness.waitUntil { XrDevice.panels.size == 4 }

    // Stripping the name prefix leaves each object's id.
    val panels = XrDevice.panels.associateBy { it.name.removePrefix("space-marker-") }
    assertEquals(setOf("museum", "cafe", "park", "market"), panels.keys)
    // Facing east: north lies to the left (-X), east ahead (-Z), south to the right, west behind.
    assertNear(device + Vector3(-3f, 0f, 0f), anchorPosition(panels.getValue("museum")))
    assertNear(device + Vector3(0f, 0f, -3f), anchorPosition(panels.getValue("cafe")))
    assertNear(device + Vector3(3f, 0f, 0f), anchorPosition(panels.getValue("park")))
    assertNear(device + Vector3(0f, 0f, 3f), anchorPosition(panels.getValue("market")))
    harness.waitUntil { true }
    for (panel in panels.values) {
      // The panel's local +Z, rotated by its pose, must point from the anchor back to the device.
      val facing = panel.getPose(0).rotation * Vector3(0f, 0f, 1f)
      assertNear((device - anchorPosition(panel)).toNormalized(), facing)
    }

    // The marker's body composes once its view is attached; a tap opens the object.
    scenario.onActivity { activity ->
      for (panel in panels.values) activity.addContentView(panel.view, ViewGroup.LayoutParams(600, 300))
    }
    harness.waitFor("Art and history under one roof")
    rule.onNode(hasText("500 m") and hasAnyAncestor(hasAnyDescendant(hasText("City Museum")))).assertExists()
    rule.onNodeWithText("Art and history under one roof").performClick()
    harness.waitFor("Book a tour: Tours are fully booked today.")

    rule.onNode(hasText("Close") and hasAnyAncestor(hasAnyDescendant(hasText("Corner Cafe")))).performClick()
    // Closing detaches the cafe panel. A fix 0.0001° further north, about 11 m, must neither
    // reattach it nor add a panel, so the count stays 4.
    harness.waitUntil { panels.getValue("cafe").parent == null }
    harness.feedLocation(52.5201, 13.405)
    // Ten rounds of stepped frames give the app time to react to the new fix.
    repeat(10) { harness.waitUntil { true } }
    assertEquals(4, XrDevice.panels.size)

    // A refused token leads back to sign-in, and the scene's markers leave with the scene.
    harness.service.forgetSignIns()
    // Any world call now meets a refused token, which leads back to sign-in.
    rule.onNodeWithText("Go").performClick()
    harness.waitFor("Sign in to Calrivio")
    assertTrue(XrDevice.panels.all { it.parent == null })
  }

  @Test
  fun bearingAndDistanceOnKnownPoints() {
    // Bearings run clockwise from north: due east is 90, due west 270 and due south 180.
    assertEquals(90.0, Geo.bearingDegrees(0.0, 0.0, 0.0, 1.0), 1e-9)
    assertEquals(270.0, Geo.bearingDegrees(0.0, 1.0, 0.0, 0.0), 1e-9)
    assertEquals(180.0, Geo.bearingDegrees(52.52, 13.405, 52.5155, 13.405), 1e-9)
    // One degree of longitude on the equator is about 111195 m, which fits a sphere of radius
    // about 6371 km.
    assertEquals(111_195.0, Geo.distanceMeters(0.0, 0.0, 0.0, 1.0), 1.0)
    assertEquals(0.0, Geo.distanceMeters(52.52, 13.405, 52.52, 13.405), 1e-9)
  }

  @Test
  fun classicArCoreGivesNullWhereItIsTooOldOrMissing() {
    val app: Application = ApplicationProvider.getApplicationContext()
    // An ARCore package with version code 1 counts as too old, so no bridge is made.
    val tooOld = PackageInfo().apply { packageName = "com.google.ar.core"; longVersionCode = 1; applicationInfo = ApplicationInfo().apply { packageName = "com.google.ar.core" } }
    shadowOf(app.packageManager).installPackage(tooOld)
    assertNull(ClassicArCoreBridge.create(app))
    // Once the package is removed, the missing case also gives null.
    shadowOf(app.packageManager).removePackage("com.google.ar.core")
    assertNull(ClassicArCoreBridge.create(app))
  }
}
