package com.calrivio.androidxr.core

import android.content.Context
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.exceptions.CameraNotAvailableException

/** Wraps a classic ARCore [Session]. */
class ClassicArCoreBridge private constructor(val session: Session) {

  @Throws(CameraNotAvailableException::class)
  fun resume() = session.resume()
  fun pause() = session.pause()

  fun setCameraTextureName(textureId: Int) = session.setCameraTextureName(textureId)

  @Throws(CameraNotAvailableException::class)
  fun update(): Frame = session.update()

  fun createAnchor(pose: Pose): Anchor = session.createAnchor(pose)

  companion object {
    fun create(context: Context): ClassicArCoreBridge? {
      // Any state but supported and installed, including one still being checked or an ARCore too
      // old or missing, yields null rather than a session.
      val availability = ArCoreApk.getInstance().checkAvailability(context)
      if (availability != ArCoreApk.Availability.SUPPORTED_INSTALLED) return null

      val session = Session(context)
      val config =
          Config(session).apply {
            // Camera frames go to the external OES texture named by setCameraTextureName, which
            // must be set before update.
            textureUpdateMode = Config.TextureUpdateMode.BIND_TO_TEXTURE_EXTERNAL_OES
            geospatialMode = Config.GeospatialMode.DISABLED
          }
      session.configure(config)
      return ClassicArCoreBridge(session)
    }
  }
}
