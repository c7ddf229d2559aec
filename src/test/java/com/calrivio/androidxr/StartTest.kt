/*
 * Checks that when the harness's service is closed before launch, the login screen shows a message
 * starting "Could not load the login form".
 */
package com.calrivio.androidxr

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @get:Rule val rule = createEmptyComposeRule()

  @Test
  fun withoutTokenOrServiceTheLoginScreenSaysWhy() {
    val harness = AppHarness(rule)
    // Closing first leaves the launch pointed at a base URL that no longer answers, so the login
    // form request fails.
    harness.service.close()
    harness.launch(baseUrl = harness.service.baseUrl)
    harness.waitFor("Could not load the login form", substring = true)
    rule.onNodeWithText("Could not load the login form", substring = true).assertIsDisplayed()
  }
}
