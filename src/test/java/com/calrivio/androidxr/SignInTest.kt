/*
 * Drives MainActivity through AppHarness to check sign-in. A successful sign-in stores a token and
 * shows the find window, and a relaunch with that token restores the found results. A stored token
 * the service refuses is cleared and the login form shown. Service error messages appear on the
 * form, and no token is stored.
 */
package com.calrivio.androidxr

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.calrivio.androidxr.core.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1 and 2: restore at start and sign in, against the service stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
  @get:Rule val rule = createEmptyComposeRule()

  @Test
  fun signInShowsTheSpaceAndARestartRestoresIt() {
    val harness = AppHarness(rule)
    val first = harness.launch()
    harness.signIn()
    harness.waitFor("Find places")
    assertNotNull(TokenStore(harness.app).read())
    rule.onNodeWithText("Cafe, park, museum...").performTextInput("a")
    rule.onNodeWithText("Go").performClick()
    harness.waitFor("Farmers Market")
    first.close()

    // This launch has no sign-in step, so Farmers Market appearing again shows the stored token
    // restored the earlier state.
    harness.launch()
    harness.waitFor("Find places")
    harness.waitFor("Farmers Market")
  }

  @Test
  fun aRefusedTokenIsForgottenAndTheLoginFormShown() {
    val harness = AppHarness(rule)
    // The token is planted before launch, so the first restore uses it and gets refused.
    TokenStore(harness.app).store("stale-token")
    harness.launch()
    harness.waitFor("Sign in to Calrivio")
    assertNull(TokenStore(harness.app).read())
  }

  @Test
  fun theServiceMessageShowsOnTheForm() {
    val harness = AppHarness(rule)
    harness.launch()
    harness.signIn(password = "wrong")
    harness.waitFor("Wrong email or password.")
    harness.signIn(password = "")
    harness.waitFor("Enter your password.")
    assertEquals(null, TokenStore(harness.app).read())
  }
}
