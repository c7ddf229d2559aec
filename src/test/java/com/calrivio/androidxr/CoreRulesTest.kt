/*
 * Checks core model rules on one RuntimeState parsed from inline JSON. The tests cover which
 * fields readRuntimeState keeps, which action opens an object, how body text and image media are
 * found, and how theme accessors and find labels fall back. They also cover how login answers are
 * read and how PanelStore ranks raised panels. Each assertion rests on fixed values in that JSON,
 * so editing it means re-checking every expectation.
 */
package com.calrivio.androidxr

import androidx.test.core.app.ApplicationProvider
import com.calrivio.androidxr.core.FindContent
import com.calrivio.androidxr.core.PanelGeometry
import com.calrivio.androidxr.core.PanelStore
import com.calrivio.androidxr.core.compactBodyText
import com.calrivio.androidxr.core.firstImageMediaResource
import com.calrivio.androidxr.core.readFindContent
import com.calrivio.androidxr.core.readRuntimeState
import com.calrivio.androidxr.core.readTheme
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: state reading, lookups, body walking, theme and label fallbacks, panel ranks. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
  /**
   * Object a has a location and a body whose only text sits in a paragraph nested list → group,
   * after a blank heading. Object b has no location, a summary, and an image whose reference is
   * empty. Actions 1 and 2 both open b, and 1 is disabled.
   */
  private val state = readRuntimeState(JSONObject("""{
    "dataset_id": "d", "thread_id": "t",
    "objects": [
      {"id": "a", "title": "A", "summary": "", "location": {"lat": 1.5, "lng": 2.5}, "content": {"body": [
        {"node": "list", "items": [{"content": [{"node": "group", "content": [
          {"node": "heading", "text": " "}, {"node": "paragraph", "text": "Deep text"},
          {"node": "media", "kind": "image", "resource_or_object_ref": "r"}]}]}]}]}},
      {"id": "b", "title": "B", "summary": "Short", "content": {"body": [{"node": "media", "kind": "image", "resource_or_object_ref": ""}]}}],
    "resources": [{"id": "r", "kind": "image", "uri": "u", "title": "R"}],
    "actions": [
      {"id": "1", "type": "open", "target_id": "b", "label": "Off", "enabled": false, "operation_invocation": {}},
      {"id": "2", "type": "open", "target_id": "b", "label": "On", "operation_invocation": {}},
      {"id": "3", "type": "simple", "target_id": "a", "operation_invocation": {"arguments": {"x": []}}}],
    "navigation": {"a": {"title": "A", "has_history": true, "subject": "a", "region": "z", "members": ["a", "b"]}},
    "zones": {"z": {"object_ids": ["a"], "positions": {"a": [0.25, 0.75]}}}
  }"""))

  @Test
  fun theStateJsonReadsIntoTheModel() {
    assertEquals(1.5 to 2.5, state.objects[0].location)
    assertNull(state.objects[1].location)
    assertEquals(listOf("a", "b"), state.navigation.getValue("a").members)
    assertEquals(0.25 to 0.75, state.zones.getValue("z").positions["a"])
    // Action 3 carries arguments and reads as needing a form. Action 2 has no enabled key yet
    // reads as enabled.
    assertTrue(state.actions[2].needsForm && state.actions[1].enabled)
  }

  @Test
  fun openActionIsTheDispatchableOpenOfTheObject() {
    // Of b's two open actions only the enabled one, labelled On, is returned. Object a has only a
    // simple action, so it gets none.
    assertEquals("On", openActionForObject("b", state)?.label)
    assertNull(openActionForObject("a", state))
  }

  @Test
  fun bodiesAreSearchedDepthFirstThroughListsAndGroups() {
    // The blank heading is skipped in favour of the nested paragraph. Object b has no text node,
    // so its summary is answered.
    assertEquals("Deep text", compactBodyText(state.objects[0]))
    assertEquals("Short", compactBodyText(state.objects[1]))
    assertEquals("R", firstImageMediaResource(state.objects[0], state)?.title)
    // b's image has an empty reference, so no resource matches it.
    assertNull(firstImageMediaResource(state.objects[1], state))
  }

  @Test
  fun themeAccessorsAnswerOnlyTheirTypeAndLabelsFallBackOneByOne() {
    val theme = readTheme(JSONObject("""{"theme": "t", "tokens": {"c": {"value": "#fff", "type": "color"},
      "w": {"value": 400.7, "type": "weight"}, "s": {"value": "1.5", "type": "relative"}, "bad": 3}}"""))
    assertEquals("t", theme.theme)
    assertEquals("#fff", theme.color("c"))
    assertNull(theme.keyword("c"))
    // 400.7 comes back as 400, so weights are truncated, not rounded.
    assertEquals(400, theme.weight("w"))
    // The relative token's value is the string "1.5", not a number, and the accessor answers null
    // for it.
    assertNull(theme.relative("s"))
    // "bad" is a bare number rather than a token object, so it is dropped.
    assertEquals(setOf("c", "w", "s"), theme.tokens.keys)
    val find = readFindContent(JSONObject("""{"title": "Look", "placeholder": "  "}"""))
    // The blank placeholder falls back to the default, while the given title is kept.
    assertEquals(FindContent.Default.copy(title = "Look"), find)
  }

  @Test
  fun loginAnswersGiveTheirActionAndFirstError() {
    val answer = JSONObject("""{"errors": [{"message": "No"}, {"message": "Later"}], "actions": [{"type": "x"}, {"type": "login", "id": "l"}]}""")
    // The first error's message is answered, and the login action is picked by its type, not its
    // position.
    assertEquals("No", firstError(answer))
    assertEquals("l", findLoginAction(answer)?.optString("id"))
    assertNull(firstError(JSONObject()))
  }

  @Test
  fun raisingGivesANewTopRankOnlyToAPanelBelowTheTop() {
    val store = PanelStore(ApplicationProvider.getApplicationContext())
    // Raising the panel already on top returns its current rank. Raising another panel, then p
    // again, gives each a rank above the last.
    val first = store.raise("p")
    store.save("p", PanelGeometry(1f, 2f, 3f, 4f, true, first))
    assertEquals(first, store.raise("p"))
    val second = store.raise("q")
    assertTrue(second > first)
    assertTrue(store.raise("p") > second)
    store.forget("p")
    assertNull(store.load("p"))
  }
}
