package com.calrivio.androidxr

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command, not part of the test run (`mvn -q test -Dtest=StartApp`): starts the service
 * stand-in, feeds a location and a heading as a device would, launches MainActivity with the
 * service's URLs, prints the texts on screen and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
  @get:Rule val rule = createEmptyComposeRule()

  @Test
  fun start() {
    val harness = AppHarness(rule)
    println("Service stand-in at ${harness.service.baseUrl}")
    val scenario = harness.launch()
    harness.feedLocation(52.52, 13.405)
    harness.feedHeading(0.0)
    harness.waitUntil { rule.onAllNodes(isRoot()).fetchSemanticsNodes().any { texts(it).none { t -> t == "Loading..." } } }
    rule.waitForIdle()
    rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::texts).forEach(::println)
    scenario.onActivity { activity ->
      val view = activity.window.decorView
      val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
      view.draw(Canvas(bitmap))
      File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    println("Saved target/screen.png")
  }

  private fun texts(node: SemanticsNode): List<String> =
      node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
          listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null }) +
          node.children.flatMap(::texts)
}
