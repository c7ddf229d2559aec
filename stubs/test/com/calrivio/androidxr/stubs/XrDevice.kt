// Stand-in for the XR device: the perception and scene runtimes behind the Jetpack XR SDK, which
// need an XR headset. Registered the way the SDK finds runtimes (ServiceLoader, no requirements),
// it keeps a device pose that a run can set, anchors that keep their pose, and panel entities that
// keep pose, parent and view. Nothing renders. Members the app's calls don't reach throw, naming
// the member.
package com.calrivio.androidxr.stubs

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.xr.arcore.runtime.Anchor
import androidx.xr.arcore.runtime.ArDevice
import androidx.xr.arcore.runtime.Geospatial
import androidx.xr.arcore.runtime.PerceptionManager
import androidx.xr.arcore.runtime.PerceptionRuntime
import androidx.xr.arcore.runtime.Trackable
import androidx.xr.arcore.runtime.TrackingState
import androidx.xr.runtime.Config
import androidx.xr.runtime.interfaces.Feature
import androidx.xr.runtime.internal.JxrRuntime
import androidx.xr.runtime.internal.PerceptionRuntimeFactory
import androidx.xr.runtime.internal.SceneRuntimeFactory
import androidx.xr.runtime.math.GeospatialPose
import androidx.xr.runtime.math.FieldOfView
import androidx.xr.runtime.math.Pose
import androidx.xr.runtime.math.Vector2
import androidx.xr.runtime.math.Vector3
import androidx.xr.scenecore.runtime.ActivitySpace
import androidx.xr.scenecore.runtime.AnchorEntity
import androidx.xr.scenecore.runtime.Dimensions
import androidx.xr.scenecore.runtime.Entity
import androidx.xr.scenecore.runtime.InputEventListener
import androidx.xr.scenecore.runtime.PanelEntity
import androidx.xr.scenecore.runtime.PerceivedResolutionResult
import androidx.xr.scenecore.runtime.PixelDimensions
import androidx.xr.scenecore.runtime.ScenePose
import androidx.xr.scenecore.runtime.SceneRuntime
import androidx.xr.scenecore.runtime.SpatialCapabilities
import androidx.xr.scenecore.runtime.impl.BaseEntity
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.function.Consumer
import kotlin.time.ComparableTimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** What a run sets and reads: the device pose, and the panels the app placed. */
object XrDevice {
  @Volatile var pose: Pose = Pose()
  val panels = CopyOnWriteArrayList<StandInPanel>()
}

/** Any member not written here throws, naming it. */
private inline fun <reified T> unreached(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
      when (method.name) {
        "toString" -> "XR stand-in ${T::class.java.simpleName}"
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args?.get(0)
        else -> throw UnsupportedOperationException("XR stand-in: ${T::class.java.simpleName}.${method.name}")
      }
    } as T

/** The runtime part every stand-in runtime shares: its config, and a frame of delay per update. */
private class Frames {
  var config = Config()

  suspend fun update(): ComparableTimeMark {
    // Waits a fixed 16 ms rather than for the device's next frame, as the real runtimes do, so
    // each update's time mark only follows the clock.
    delay(16)
    return TimeSource.Monotonic.markNow()
  }
}

class StandInPerceptionFactory : PerceptionRuntimeFactory {
  override val requirements: Set<Feature> = emptySet()

  override fun createRuntime(context: Context, coroutineScope: CoroutineScope): JxrRuntime = StandInPerceptionRuntime()
}

class StandInSceneFactory : SceneRuntimeFactory {
  override val requirements: Set<Feature> = emptySet()

  override fun create(activity: Activity): JxrRuntime = StandInSceneRuntime(activity)

  override fun create(activity: Activity, unused: Boolean): JxrRuntime = StandInSceneRuntime(activity)
}

private class StandInPerceptionRuntime : PerceptionRuntime {
  private val frames = Frames()
  override val config: Config get() = frames.config
  override val perceptionManager: PerceptionManager = StandInPerceptionManager()

  override fun initialize() = Unit
  override fun resume() = Unit
  override fun pause() = Unit
  override fun destroy() = Unit
  override fun configure(config: Config) { frames.config = config }
  override suspend fun update(): ComparableTimeMark = frames.update()
}

private class StandInPerceptionManager : PerceptionManager by unreached() {
  /**
   * No trackables ever appear here, even with plane tracking configured, unlike a real runtime
   * that reports the planes it detects.
   */
  override val trackables: Collection<Trackable> = emptyList()
  override val arDevice: ArDevice = object : ArDevice {
    override val devicePose: Pose get() = XrDevice.pose
    // Always tracking, whatever the pose, whereas a real device reports tracking as paused or
    // stopped when it cannot track.
    override val trackingState: TrackingState = TrackingState.TRACKING
  }
  override val geospatial: Geospatial = object : Geospatial by unreached() {
    override val state = Geospatial.State.NOT_RUNNING
    override val geospatialPose = GeospatialPose()
    override val horizontalAccuracy = 0.0
    override val verticalAccuracy = 0.0
    override val orientationYawAccuracy = 0.0
  }
  override val leftEye = null
  override val rightEye = null
  override val leftHand = null
  override val rightHand = null
  override val userFace = null
  override val leftRenderViewpoint = null
  override val rightRenderViewpoint = null
  override val monoRenderViewpoint = null
  override val leftDepth = null
  override val rightDepth = null
  override val monoDepth = null

  override fun createAnchor(pose: Pose): Anchor = StandInAnchor(pose)
}

/** An anchor that keeps its pose until detached. */
class StandInAnchor(override val pose: Pose) : Anchor by unreached() {
  /**
   * The pose never changes after creation, while a real anchor's pose is refined as tracking
   * updates. Detaching here only flips this flag.
   */
  @Volatile var detached = false
  override val trackingState: TrackingState get() = if (detached) TrackingState.STOPPED else TrackingState.TRACKING
  override val persistenceState = Anchor.PersistenceState.NOT_PERSISTED
  override val uuid: UUID? = null
  override val anchorToken: android.os.IBinder? = null

  override fun detach() { detached = true }
}

private class StandInSceneRuntime(private val activity: Activity) : SceneRuntime by unreached() {
  private val frames = Frames()
  override val config: Config get() = frames.config
  override val spatialEnvironment = unreached<androidx.xr.scenecore.runtime.SpatialEnvironment>()
  override val perceptionSpaceActivityPose = unreached<androidx.xr.scenecore.runtime.PerceptionSpaceScenePose>()
  override val activitySpace: ActivitySpace = object : ActivitySpace by unreached() {
    override fun setOnOriginChangedListener(listener: Runnable?, executor: Executor?) = Unit
    override fun dispose() = Unit
  }
  override val mainPanelEntity: PanelEntity = StandInPanel(activity, "main", activity.window.decorView, Dimensions(1f, 1f, 0f))
  /**
   * No spatial capabilities at all, and the listeners below are never called, unlike a headset,
   * where capabilities follow the spatial mode.
   */
  override val spatialCapabilities = SpatialCapabilities(0)
  override var keyEntity: Entity? = null
  override var spatialModeChangeListener: androidx.xr.scenecore.runtime.SpatialModeChangeListener? = null

  override fun initialize() = Unit
  override fun resume() = Unit
  override fun pause() = Unit
  override fun destroy() = Unit
  override fun configure(config: Config) { frames.config = config }
  override suspend fun update(): ComparableTimeMark = frames.update()
  override fun addSpatialCapabilitiesChangedListener(callbackExecutor: Executor, listener: Consumer<SpatialCapabilities>) = Unit
  override fun removeSpatialCapabilitiesChangedListener(listener: Consumer<SpatialCapabilities>) = Unit
  override fun setSpatialVisibilityChangedListener(callbackExecutor: Executor, listener: Consumer<androidx.xr.scenecore.runtime.SpatialVisibility>) = Unit
  override fun clearSpatialVisibilityChangedListener() = Unit

  override fun createAnchorEntity(): AnchorEntity = StandInAnchorEntity(activity)

  override fun createPanelEntity(context: Context, pose: Pose, view: View, dimensions: Dimensions, name: String, parent: Entity?): PanelEntity =
      StandInPanel(context, name, view, dimensions).also {
        it.setPose(pose, 0)
        it.parent = parent
        XrDevice.panels += it
      }
}

private fun unreachedMember(): Nothing = throw UnsupportedOperationException("XR stand-in: member not reached by the app")

/** A panel entity: BaseEntity keeps its pose, parent and children; the view is kept as given. */
class StandInPanel(context: Context, val name: String, val view: View, override var size: Dimensions) : BaseEntity(context), PanelEntity {
  override var sizeInPixels: PixelDimensions
    get() = unreachedMember()
    set(value) = unreachedMember()
  override var cornerRadius: Float
    get() = unreachedMember()
    set(value) = unreachedMember()

  override fun getPerceivedResolution(renderViewpoint: ScenePose, fieldOfView: FieldOfView): PerceivedResolutionResult = unreachedMember()
  override fun transformPixelCoordinatesToLocalPosition(coordinates: Vector2): Vector3 = unreachedMember()
  override fun transformNormalizedCoordinatesToLocalPosition(coordinates: Vector2): Vector3 = unreachedMember()
  override fun addInputEventListener(executor: Executor?, listener: InputEventListener) = unreachedMember()
  override fun removeInputEventListener(listener: InputEventListener) = unreachedMember()
}

/** An anchor entity: it keeps the anchor it is given. */
class StandInAnchorEntity(context: Context) : BaseEntity(context), AnchorEntity {
  var anchor: androidx.xr.arcore.Anchor? = null
  /**
   * The state changes as soon as any anchor is set, and setAnchor always reports success. The real
   * entity waits for the anchor to be tracked first.
   */
  override val state: Int get() = if (anchor != null) 1 else 0

  override fun setAnchor(anchor: androidx.xr.arcore.Anchor): Boolean { this.anchor = anchor; return true }
  override fun setOnStateChangedListener(onStateChangedListener: AnchorEntity.OnStateChangedListener?) = Unit
  override fun setOnOriginChangedListener(listener: Runnable?, executor: Executor?) = Unit
  override fun addInputEventListener(executor: Executor?, listener: InputEventListener) = unreachedMember()
  override fun removeInputEventListener(listener: InputEventListener) = unreachedMember()
}
