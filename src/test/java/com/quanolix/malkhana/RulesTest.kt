/*
 * Plain checks of Entry.fromJson parsing and of LanClient's candidate and photo URL helpers, run
 * under Robolectric with no server or UI.
 */
package com.quanolix.malkhana

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the entry detail and the saved pairing rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun entryJsonTurnsBlanksToNullAndKeepsItsFallbacks() {
        val entry = Entry.fromJson(JSONObject("""{"entry_id": "E-1", "mudmal_no": "  ", "description": "Plain",
            "items": [{"item_code": "ITM-1", "serial_no": 2, "status": " ", "weight": "3"}], "photos": "none"}"""))
        // A missing malkhana_no becomes the dash, while a blank mudmal_no becomes null.
        assertEquals("—", entry.malkhanaNo)
        assertNull(entry.mudmalNo)
        assertEquals("Plain", entry.description)
        // A photos value that is not an array gives an empty list rather than an error.
        assertTrue(entry.photos.isEmpty())
        // The parsed item must equal this exact Item, so a change to the item defaults or to blank
        // handling shows up here.
        assertEquals(Item("", 2, "ITM-1", "", null, null, null, null, "3", null), entry.items.single())
        // item_description takes precedence over description.
        assertEquals("Long", Entry.fromJson(JSONObject("""{"description": "Plain", "item_description": "Long"}""")).description)
        // The dash applies only when the key is absent; a value that is present is kept as it is.
        assertEquals("", Entry.fromJson(JSONObject("""{"malkhana_no": ""}""")).malkhanaNo)
        // An item that is not an object makes parsing throw.
        assertThrows(JSONException::class.java) { Entry.fromJson(JSONObject("""{"items": ["not an object"]}""")) }
    }

    @Test
    fun aSavedBaseUrlGivesBackTheCandidateThatPaired() {
        // Every candidate's own URL must map back to that candidate, so a saved base URL alone
        // restores the way the app connected.
        for (c in LanClient.candidates("10.0.0.7")) {
            assertEquals(c, LanClient.pickCandidateFromBase(c.url, "10.0.0.7"))
        }
        // A scheme that no candidate uses gives null.
        assertNull(LanClient.pickCandidateFromBase("ftp://10.0.0.7", "10.0.0.7"))
        // The photo URL ignores the given base and uses plain http to the PC IP on 5787, with the
        // token URL-encoded so that + becomes %2B.
        assertEquals("http://10.0.0.7:5787/api/local/photo/P-1?token=a%2Bb", LanClient.photoUrl("https://x", "a+b", "10.0.0.7", "P-1"))
    }
}
