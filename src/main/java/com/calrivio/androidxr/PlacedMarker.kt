/*
 * Points a panel that belongs to an AR anchor toward a given device position, and tears that
 * pairing down when it is no longer needed.
 */
package com.calrivio.androidxr

import androidx.xr.arcore.Anchor
import androidx.xr.runtime.math.Pose
import androidx.xr.runtime.math.Quaternion
import androidx.xr.runtime.math.Vector3
import androidx.xr.scenecore.PanelEntity
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Keeps an anchored panel facing the device around the anchor's own position.
 */
internal class PlacedMarker(
    private val anchor: Anchor,
    private val panel: PanelEntity,
    private val anchorPosition: Vector3,
) {
    fun faceToward(devicePosition: Vector3) {
        val dx = devicePosition.x - anchorPosition.x
        val dy = devicePosition.y - anchorPosition.y
        val dz = devicePosition.z - anchorPosition.z
        // Yaw comes from atan2(dx, dz): a device straight along +z gives 0 degrees and one along
        // +x gives 90 degrees.
        val yaw = Math.toDegrees(atan2(dx.toDouble(), dz.toDouble())).toFloat()
        // Pitch is the negated elevation angle; a device 1 unit above and 1 unit away horizontally
        // gives -45 degrees.
        val pitch = Math.toDegrees(-atan2(dy.toDouble(), sqrt((dx * dx + dz * dz).toDouble()))).toFloat()
        // Only the rotation is set, and the translation stays at Vector3.Zero.
        panel.setPose(
            Pose(Vector3.Zero, Quaternion.fromEulerAngles(pitch, yaw, 0f)),
        )
    }

    fun dispose() {
        // The panel is unparented before the anchor is detached.
        panel.parent = null
        anchor.detach()
    }
}
