/*
 * Drives MainActivity after sign-in to check the space's windows. The tests cover find and reset,
 * opening objects through their open actions with back and close, simple and form actions, and
 * region members. They also cover geometry kept in PanelStore across restarts, resizing after the
 * container shrinks, and theme spacing and drawing. The helpers type into the first editable field
 * and wait on texts appearing or vanishing, because the harness steps frames by hand.
 */
package com.calrivio.androidxr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import com.calrivio.androidxr.core.PanelStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Jobs 3 to 10 through MainActivity, against the service stand-in. */
@RunWith(RobolectricTestRunner::class)
class SpaceWindowsTest {
  @get:Rule val rule = createEmptyComposeRule()
  private val harness = AppHarness(rule)

  /**
   * Returns the scenario, so a test can close it and relaunch.
   */
  private fun signedIn() = harness.launch().also { harness.signIn(); harness.waitFor("Find places") }

  private fun find(caption: String) {
    // The find window's field is the first editable one.
    rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
    rule.onAllNodes(hasSetTextAction())[0].performTextInput(caption)
    rule.onNodeWithText("Go").performClick()
  }

  /**
   * Finds by caption, taps the result titled title, and waits for a text from the opened window.
   */
  private fun open(caption: String, title: String, shows: String) {
    find(caption)
    harness.waitFor(title)
    rule.onNodeWithText(title).performClick()
    harness.waitFor(shows)
  }

  /**
   * The counterpart of waitFor: it polls until no node carries the text.
   */
  private fun gone(text: String) = harness.waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

  @Test
  fun findListsMatchesAndClearEmptiesThem() {
    signedIn()
    find("cafe")
    harness.waitFor("Corner Cafe")
    rule.onNodeWithText("Reset").performClick()
    gone("Corner Cafe")
    // An empty caption is answered with a warning instead of results.
    find("")
    harness.waitFor("warning: Enter something to find.")
  }

  @Test
  fun anObjectOpensThroughItsOpenActionAndBackAndCloseWork() {
    signedIn()
    open("museum", "City Museum", "Art and history under one roof")
    // runCatching turns assertExists' failure into false, so waitUntil keeps polling until the
    // image is described.
    harness.waitUntil { runCatching { rule.onNodeWithContentDescription("Museum front").assertExists() }.isSuccess }
    // The gallery's open action opens it inside the museum's window, so that window gains history.
    open("gallery", "Sculpture Gallery", "Marble and bronze from three centuries.")
    rule.onNodeWithText("Back").performClick()
    harness.waitFor("Art and history under one roof")
    // Back disappears once the window's history is used up.
    gone("Back")
    rule.onNodeWithText("Close").performClick()
    gone("Art and history under one roof")
  }

  @Test
  fun simpleAndFormActionsChangeWhatTheWindowShows() {
    signedIn()
    open("cafe", "Corner Cafe", "Coffee and cake by the square.")
    rule.onNodeWithText("Check in").performClick()
    harness.waitFor("Check in done")
    rule.onNodeWithText("Review").performClick()
    harness.waitFor("Send review")
    rule.onNodeWithText("stars").performTextInput("5")
    rule.onNodeWithText("Add row").performClick()
    harness.waitFor("dishes 2")
    rule.onNodeWithText("dishes 2").performTextInput("Cheesecake")
    rule.onNodeWithText("Add row").performClick()
    harness.waitFor("dishes 3")
    rule.onAllNodesWithText("Remove row")[0].performClick()
    gone("dishes 3")
    rule.onNodeWithText("Send review").performClick()
    harness.waitFor("Review - stars: 5; dishes: Cheesecake, ")
  }

  @Test
  fun aFocusedRegionListsItsMembers() {
    signedIn()
    open("cafe", "Corner Cafe", "Coffee and cake by the square.")
    rule.onNodeWithText("south").performClick()
    harness.waitFor("Farmers Market")
    rule.onNodeWithText("Riverside Park").performClick()
    harness.waitFor("Shade and benches by the water.")
  }

  @Test
  fun aDraggedCollapsedWindowComesBackAfterARestart() {
    val first = signedIn()
    open("cafe", "Corner Cafe", "Coffee and cake by the square.")
    rule.onNodeWithText("Reset").performClick()
    // After reset only the tool window's title carries this text, so the swipe below targets a
    // single node.
    harness.waitUntil { rule.onAllNodesWithText("Corner Cafe").fetchSemanticsNodes().size == 1 }
    rule.onNodeWithText("Corner Cafe").performTouchInput { swipe(centerLeft, centerLeft + Offset(120f, 80f), 300) }
    rule.onNodeWithText("Fold").performClick()
    gone("Check in")
    val bounds = rule.onNodeWithText("Corner Cafe").fetchSemanticsNode().boundsInRoot
    val saved = PanelStore(harness.app).load("tool-cafe")!!
    // The x is stored in pixels, so the dp threshold is scaled by density. The panel must also be
    // saved collapsed.
    assertTrue(saved.collapsed && saved.x > 340 * harness.app.resources.displayMetrics.density)
    first.close()

    harness.launch()
    harness.waitFor("Unfold")
    // Equal bounds and an equal saved record after relaunch show that the panel is placed from
    // storage.
    assertEquals(bounds, rule.onNodeWithText("Corner Cafe").fetchSemanticsNode().boundsInRoot)
    assertEquals(saved, PanelStore(harness.app).load("tool-cafe"))
  }

  @Test
  fun aResizeAfterTheContainerShrinksStaysInsideIt() {
    val scenario = signedIn()
    val density = harness.app.resources.displayMetrics.density
    // The results window, below the find window, is moved out of the way of the find window's handle.
    rule.onNodeWithText("Results").performTouchInput { swipe(center, center + Offset(0f, 200 * density), 300) }
    harness.waitUntil { true }
    // The find window sits at (16 dp, 16 dp), 300 dp wide with a 220 dp body; its title is centred in the header.
    val headerBottom = 16 * density + 2 * (rule.onNodeWithText("Find places").fetchSemanticsNode().boundsInRoot.center.y - 16 * density)
    // The point is 14 dp inside the window's right edge and 14 dp past its 220 dp body.
    val handle = Offset((16 + 300 - 14) * density, headerBottom + (220 + 14) * density)
    rule.onRoot().performTouchInput { click(handle) }
    // Narrows the content's first child to 400 dp, well under the window's right edge after a
    // drag.
    scenario.onActivity { it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).layoutParams = FrameLayout.LayoutParams((400 * density).toInt(), MATCH_PARENT) }
    harness.waitUntil { true }
    // The drag reaches 600 dp to the right, far past the narrowed container.
    rule.onRoot().performTouchInput { swipe(handle, handle + Offset(600 * density, 0f), 300) }
    harness.waitUntil { true }
    // The width is clamped to the container less the window's 16 dp left offset: 384 dp, or 768 px
    // at density 2.
    assertEquals((400 - 16) * density, PanelStore(harness.app).load("find")!!.width)
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun theServiceThemeAndLabelsShow() {
    val scenario = signedIn()
    rule.onNodeWithText("Reset").assertExists()
    // spacing.sm = 0.75 x 16 dp pads the header of the window at x = 16 dp.
    val density = harness.app.resources.displayMetrics.density
    // 16 dp window x plus 12 dp of spacing gives 28 dp, within half a pixel.
    assertEquals((16 + 12) * density, rule.onNodeWithText("Find places").fetchSemanticsNode().boundsInRoot.left, 0.5f)
    scenario.onActivity { activity ->
      val view = activity.window.decorView
      val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
      view.draw(Canvas(bitmap))
      // Samples a pixel 4 px in from the bottom-right corner of the drawn window.
      assertEquals(0xFF10202A.toInt(), bitmap.getPixel(view.width - 4, view.height - 4))
    }
  }
}
