// Stand-in for androidx.xr.compose (not served by the registry): only LocalSession, which the app uses.
package androidx.xr.compose.platform

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.xr.runtime.Session

/** The XR session of the enclosing composition, or null without one. */
val LocalSession: ProvidableCompositionLocal<Session?> = compositionLocalOf { null }
