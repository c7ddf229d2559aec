/*
 * Turns a ResolvedTheme into a Material 3 color scheme and into dp sizes, falling back to a fixed
 * dark palette or to given defaults for anything the theme lacks. CalrivioTheme reads
 * CurrentTheme.value, provides it through LocalResolvedTheme and gives MaterialTheme a scheme
 * built from it. Composables inside it then read sizes from the same theme through withToken and
 * CalrivioBorderWidth.
 */
package com.calrivio.androidxr

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.calrivio.androidxr.core.ResolvedTheme

// Relative theme tokens are multiples of this base size.
private const val TOKEN_BASE_DP = 16f

/**
 * This is the base that calrivioColorScheme copies, so the slots it leaves alone, such as
 * secondary, onSecondary, tertiary and onTertiary, always come from here.
 */
private val CalrivioColorScheme =
  darkColorScheme(
    primary = Color(0xFFB388FF),
    onPrimary = Color(0xFF1A1033),
    primaryContainer = Color(0xFF4A3B7A),
    onPrimaryContainer = Color(0xFFEDE7FF),
    secondary = Color(0xFF8E88B0),
    onSecondary = Color(0xFFF1EEFB),
    secondaryContainer = Color(0xF01C1830),
    onSecondaryContainer = Color(0xFFF1EEFB),
    tertiary = Color(0xFFFFC178),
    onTertiary = Color(0xFF3A2600),
    background = Color(0xFF0F0D1A),
    onBackground = Color(0xFFF1EEFB),
    surface = Color(0xF0171429),
    onSurface = Color(0xFFF1EEFB),
    surfaceVariant = Color(0xF0241F3D),
    onSurfaceVariant = Color(0xFFC7C2E0),
    error = Color(0xFFFF6B6B),
    onError = Color(0xFF3A0A0A),
    outline = Color(0xFF8E7CC3),
    outlineVariant = Color(0xFF4A3B7A),
  )

/**
 * Outside CalrivioTheme, readers get the empty theme, so every lookup falls back.
 */
val LocalResolvedTheme: ProvidableCompositionLocal<ResolvedTheme> = compositionLocalOf { ResolvedTheme.empty }

val CalrivioBorderWidth: Dp
  /**
   * The relative value is used as dp directly, without TOKEN_BASE_DP: 2.0 gives 2.dp, and a
   * missing key gives 1.5.dp.
   */
  @Composable get() = Dp((LocalResolvedTheme.current.relative("borderWidth.thin") ?: 1.5).toFloat())

/**
 * Scales the theme's relative value by TOKEN_BASE_DP, so 0.5 gives 8.dp; an absent key returns the
 * caller's default unchanged.
 */
@Composable
internal fun withToken(default: Dp, tokenKey: String): Dp =
  LocalResolvedTheme.current.relative(tokenKey)?.let { Dp(it.toFloat() * TOKEN_BASE_DP) } ?: default

private fun themeColor(theme: ResolvedTheme, key: String, fallback: Color): Color {
  // A missing key returns the fallback at once; a string that parseColor rejects throws, and
  // runCatching turns that into the fallback too.
  val hex = theme.color(key) ?: return fallback
  return runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(fallback)
}

private fun calrivioColorScheme(theme: ResolvedTheme): ColorScheme {
  val bg = themeColor(theme, "color.background", CalrivioColorScheme.background)
  val text = themeColor(theme, "color.text", CalrivioColorScheme.onBackground)
  val surface = themeColor(theme, "color.surface", CalrivioColorScheme.surface)
  val primary = themeColor(theme, "color.primary", CalrivioColorScheme.primary)
  val border = themeColor(theme, "color.border", CalrivioColorScheme.outline)
  val danger = themeColor(theme, "color.danger", CalrivioColorScheme.error)
  // Six keys cover every overridden slot: text serves all the on-surface roles, the background
  // doubles as onPrimary and onError, and the surface fills the variant and container slots.
  return CalrivioColorScheme.copy(
    background = bg,
    onBackground = text,
    surface = surface,
    onSurface = text,
    primary = primary,
    onPrimary = bg,
    surfaceVariant = surface,
    onSurfaceVariant = text,
    outline = border,
    outlineVariant = border,
    primaryContainer = surface,
    onPrimaryContainer = text,
    secondaryContainer = surface,
    onSecondaryContainer = text,
    error = danger,
    onError = bg,
  )
}

@Composable
fun CalrivioTheme(
    content: @Composable () -> Unit,
) {
  val theme = CurrentTheme.value
  CompositionLocalProvider(LocalResolvedTheme provides theme) {
    MaterialTheme(colorScheme = calrivioColorScheme(theme), content = content)
  }
}
