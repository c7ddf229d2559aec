package com.calrivio.androidxr

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import androidx.xr.arcore.Anchor
import androidx.xr.arcore.AnchorCreateSuccess
import androidx.xr.arcore.ArDevice
import androidx.xr.compose.platform.LocalSession
import androidx.xr.runtime.Session
import androidx.xr.runtime.math.FloatSize2d
import androidx.xr.runtime.math.Pose
import androidx.xr.runtime.math.Quaternion
import androidx.xr.runtime.math.Vector3
import androidx.xr.scenecore.AnchorSpace
import androidx.xr.scenecore.PanelEntity
import com.calrivio.androidxr.core.Geo
import com.calrivio.androidxr.core.PanelStore
import com.calrivio.androidxr.core.WorldObject
import kotlinx.coroutines.delay
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** How far from the device, along the sight line toward the place, a marker is anchored. */
private const val SpacePresentationRadiusMeters = 3f

/** Marker panel size in meters. */
private val SpaceMarkerSizeMeters = FloatSize2d(width = 0.8f, height = 0.43f)

/**
 * The space scene: floating place markers.
 *
 * One marker panel is anchored for every [spaceObjects] entry that has a location and has not
 * been dismissed, with its body drawn by [markerContent]. [carryContent] is shown for [carry]
 * with [session] provided as the local session.
 *
 * ### Geometry
 *
 * The marker sits on the horizontal sight direction toward the place: device forward is
 * flattened to the horizontal plane, rotated by the relative bearing (bearing minus device
 * heading), and lowered by the elevation angle that Earth's curvature gives at the place's
 * distance. The world's up axis is taken as Y. Each frame every marker is turned to face the
 * device.
 *
 * Entries without a location get no marker.
 */
@Composable
internal fun ArCoreSpace(
    session: Session,
    spaceObjects: List<WorldObject>,
    modifier: Modifier = Modifier,
    markerContent: @Composable (WorldObject, distanceMeters: Double, Modifier) -> Unit,
    carry: CarryInputs,
    carryContent: @Composable (CarryInputs) -> Unit,
) {
    // Marker views need the host Activity as their lifecycle, view-model and saved-state owner.
    val activity = LocalContext.current as ComponentActivity
    val panelStore = remember { PanelStore(activity) }
    val location by rememberDeviceLocation()
    val headingDegrees by rememberDeviceHeading()

    // Placed markers keyed by object id; markers whose ids are no longer wanted are disposed.
    val markers = remember { mutableMapOf<String, PlacedMarker>() }
    // Markers leave the scene with it, or with a session that is replaced.
    DisposableEffect(session) {
        onDispose {
            markers.values.forEach { it.dispose() }
            markers.clear()
        }
    }
    // A user-closed marker must not be recreated by the next location update.
    var dismissedMarkerIds by remember { mutableStateOf(setOf<String>()) }

    // Entries without coordinates get no marker.
    LaunchedEffect(session, spaceObjects, location?.latitude, location?.longitude, dismissedMarkerIds) {
        // Without a fix nothing is added or removed, so existing markers stay as they are.
        val fix = location ?: return@LaunchedEffect
        val cloudPinned = spaceObjects.filter { it.location != null && it.id !in dismissedMarkerIds }
        val cloudIds = cloudPinned.map { it.id }.toSet()
        // The key difference is a new set, so removing from the map inside this loop is allowed.
        for (id in markers.keys - cloudIds) {
            markers.remove(id)?.dispose()
        }
        for (obj in cloudPinned) {
            // A placed marker is never moved by later location updates. Only ids without a marker
            // are placed.
            if (obj.id in markers) continue
            val (lat, lng) = obj.location ?: continue
            val bearingDegrees = Geo.bearingDegrees(fix.latitude, fix.longitude, lat, lng)
            val distanceMeters = Geo.distanceMeters(fix.latitude, fix.longitude, lat, lng)
            // The heading is sampled here at placement. A heading change alone does not rerun this
            // effect.
            markers[obj.id] = placeMarker(
                session, activity, panelStore, obj,
                distanceMeters = distanceMeters,
                bearingDegrees = bearingDegrees,
                headingDegrees = headingDegrees,
                markerContent = markerContent,
                onDismiss = { dismissedMarkerIds = dismissedMarkerIds + obj.id },
            ) ?: continue
        }
    }

    // Each frame, turn every marker so its face points back at the device.
    LaunchedEffect(session) {
        // This runs until the effect is cancelled, that is, when the session changes or the
        // composable leaves composition.
        while (true) {
            withFrameNanos {
                // One device pose is read per frame and shared by all markers.
                val devicePosition = ArDevice.getInstance(session).state.value.devicePose.translation
                for (marker in markers.values) {
                    marker.faceToward(devicePosition)
                }
            }
        }
    }

    CompositionLocalProvider(LocalSession provides session) {
        carryContent(carry)
    }

    Box(modifier, contentAlignment = Alignment.TopStart) {
        // The scene can place nothing until the first fix, so this note is the only visible state
        // until then.
        if (location == null) {
            Text("Waiting for a GPS fix...", modifier = Modifier.padding(16.dp))
        }
    }
}

/**
 * The normalized horizontal `(x, z)` part of [forward]; `(0, -1)` when [forward] is nearly
 * vertical.
 */
private fun horizontalForward(forward: Vector3): Pair<Float, Float> {
    val ground = sqrt(forward.x * forward.x + forward.z * forward.z)
    // The 1e-4 floor avoids dividing by a near-zero length when the device looks straight up or
    // down. The fallback is world -Z.
    return if (ground < 1e-4f) 0f to -1f else forward.x / ground to forward.z / ground
}

/**
 * The elevation angle (radians, at or below zero) at which a point [distanceMeters] away along
 * the Earth's surface lies, seen from the surface.
 */
private fun earthElevationRadians(distanceMeters: Double): Double {
    val earthRadius = 6_371_000.0
    val centralAngle = distanceMeters / earthRadius
    // This reduces exactly to minus half the central angle. For 10 km, the central angle is 10000
    // / 6371000 ≈ 0.00157 rad, so the elevation is ≈ -0.000785 rad (≈ -0.045°). At the 3 m radius
    // that lowers the marker by about 2.4 mm. A distance of zero gives 0.
    return atan2(earthRadius * cos(centralAngle) - earthRadius, earthRadius * sin(centralAngle))
}

/**
 * Place one marker: an anchor on the device's sight line toward the place, and a panel under
 * it carrying a close affordance. Returns the live marker, or null if no anchor could be
 * created within the allowed attempts.
 */
private suspend fun placeMarker(
    session: Session,
    activity: ComponentActivity,
    panelStore: PanelStore,
    obj: WorldObject,
    distanceMeters: Double,
    bearingDegrees: Double,
    headingDegrees: Double,
    markerContent: @Composable (WorldObject, distanceMeters: Double, Modifier) -> Unit,
    onDismiss: () -> Unit,
): PlacedMarker? {
    // At most 20 attempts, 300 ms apart.
    repeat(20) {
        // Catching Exception also catches cancellation. The following delay then throws again in a
        // cancelled coroutine, so cancellation still ends the loop.
        try {
            val pose = ArDevice.getInstance(session).state.value.devicePose
            // Device forward (-Z) in world space: v + 2 * q.xyz x (q.xyz x v + w * v).
            val q = pose.rotation
            val v = Vector3.Forward
            val tx = q.y * v.z - q.z * v.y + q.w * v.x
            val ty = q.z * v.x - q.x * v.z + q.w * v.y
            val tz = q.x * v.y - q.y * v.x + q.w * v.z
            // With an identity rotation this yields (0, 0, -1).
            val ahead = Vector3(
                2f * (q.y * tz - q.z * ty) + v.x,
                2f * (q.z * tx - q.x * tz) + v.y,
                2f * (q.x * ty - q.y * tx) + v.z,
            )
            // Flattened to the horizontal plane (world-up = Y), then turned toward the place.
            val (aheadX, aheadZ) = horizontalForward(ahead)
            // Positive when the place lies clockwise of the current heading.
            val relativeYaw = Math.toRadians(bearingDegrees - headingDegrees)
            val c = cos(relativeYaw).toFloat()
            val s = sin(relativeYaw).toFloat()
            // This rotates the flattened forward vector by relativeYaw. For forward (0, -1) and a
            // relative yaw of 90°, (dx, dz) = (1, 0), which is +X, to the device's right.
            val dx = aheadX * c - aheadZ * s
            val dz = aheadX * s + aheadZ * c

            // On the sight line toward the place, lowered by the Earth's curvature.
            val elevation = earthElevationRadians(distanceMeters)
            // The marker always stays 3 m from the device, whatever the place's real distance.
            // Only its direction encodes the place.
            val horizontalRadius = (SpacePresentationRadiusMeters * cos(elevation)).toFloat()
            // The anchor is unrotated, so all orientation comes from the panel's own pose.
            val anchorPose = Pose(
                Vector3(
                    pose.translation.x + dx * horizontalRadius,
                    pose.translation.y + (SpacePresentationRadiusMeters * sin(elevation)).toFloat(),
                    pose.translation.z + dz * horizontalRadius,
                ),
                Quaternion.Identity,
            )

            // The panel initially faces the device position sampled above.
            val toDeviceX = pose.translation.x - anchorPose.translation.x
            val toDeviceY = pose.translation.y - anchorPose.translation.y
            val toDeviceZ = pose.translation.z - anchorPose.translation.z
            // The yaw turns the panel's +Z toward the device. The pitch tilts it up or down by the
            // angle to the device.
            val facing = Quaternion.fromEulerAngles(
                Math.toDegrees(-atan2(toDeviceY.toDouble(), sqrt((toDeviceX * toDeviceX + toDeviceZ * toDeviceZ).toDouble()))).toFloat(),
                Math.toDegrees(atan2(toDeviceX.toDouble(), toDeviceZ.toDouble())).toFloat(),
                0f,
            )
            when (val result = Anchor.create(session, anchorPose)) {
                is AnchorCreateSuccess -> {
                    val anchorSpace = AnchorSpace.create(session, result.anchor)
                    val panelView = ComposeView(activity)
                    // The panel's ComposeView needs all three owners set on the view.
                    panelView.setViewTreeLifecycleOwner(activity)
                    panelView.setViewTreeViewModelStoreOwner(activity)
                    panelView.setViewTreeSavedStateRegistryOwner(activity)
                    // Dispose the composition when the view tree's lifecycle is destroyed.
                    panelView.setViewCompositionStrategy(
                        ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
                    )
                    // The content is set before the panel entity is created, so the view has a
                    // composition when attached.
                    panelView.setContent {
                        CalrivioTheme {
                            SpatialFloatingWindow(
                                "space-marker-${obj.id}",
                                panelStore,
                                closable = true,
                                onClosed = onDismiss,
                                header = { _, _ ->
                                    Text(
                                        obj.title.ifBlank { "Place" },
                                        modifier = Modifier.weight(1f),
                                        maxLines = 1,
                                        style = MaterialTheme.typography.titleSmall,
                                    )
                                },
                            ) {
                                markerContent(obj, distanceMeters, Modifier.fillMaxWidth())
                            }
                        }
                    }
                    // The panel sits at the anchor's origin and is turned only by facing.
                    val panel = PanelEntity.create(
                        session,
                        panelView,
                        SpaceMarkerSizeMeters,
                        "space-marker-${obj.id}",
                        Pose(Vector3.Zero, facing),
                        anchorSpace,
                    )
                    // The anchor position is kept so per-frame facing can be computed without
                    // querying the anchor.
                    return PlacedMarker(result.anchor, panel, anchorPose.translation)
                }
                else -> {
                    // Anchor creation failed; retry shortly.
                    delay(300)
                }
            }
        } catch (_: Exception) {
            // Any failure: retry shortly.
            delay(300)
        }
    }
    // This is reached only after all 20 attempts failed, about 6 s of waiting.
    return null
}
