/*
 * Drives the offline catalog through bridge calls against a fake backend. Each test signs in,
 * seeds places and things on the backend, opens the shell, and then calls storage.bootstrap so
 * that a local copy exists. It then creates, edits, moves, lists and deletes through the bridge.
 * The assertions check sync_status, local ids, lookup by uuid, and that the backend keeps its own
 * copy while local edits wait. Seeding has to happen before openShell and bootstrap, or the copy
 * would not contain that data.
 */
package online.zenlevik.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogTest : ShellTestBase() {

    @Test
    fun offlineCatalogWorksOnTheBootstrappedCopy() {
        signIn()
        val shelf = backend.addPlace("Shelf")
        val drill = backend.addThing("Drill", shelf.getLong("id"), notes = "cordless")
        openShell()

        // The bootstrap reply counts what it copied: one thing and one place, matching what was
        // seeded.
        val stats = call("storage.bootstrap")
        assertEquals(1, stats.getInt("things"))
        assertEquals(1, stats.getInt("places"))
        assertEquals("Drill", call("things.get", JSONObject().put("id", drill.getString("uuid"))).getJSONObject("data").getString("name"))

        // The create is given parent_uuid, but the stored row comes back with the shelf's numeric
        // parent_id and starts as PENDING.
        val box = call("places.create", JSONObject().put("name", "Box").put("parent_uuid", shelf.getString("uuid")))
            .getJSONObject("data")
        assertEquals(shelf.getLong("id"), box.getLong("parent_id"))
        assertEquals("PENDING", box.getString("sync_status"))
        call("places.update", JSONObject().put("uuid", box.getString("uuid")).put("label_code", "B-1"))
        assertEquals("B-1", call("places.get", JSONObject().put("uuid", box.getString("uuid"))).getJSONObject("data").getString("label_code"))
        // The list now holds two places: the bootstrapped shelf and the locally created box.
        assertEquals(2, call("places.list").getJSONArray("data").length())

        val saw = call("things.create", JSONObject().put("name", "Saw").put("place_uuid", box.getString("uuid")))
            .getJSONObject("data")
        // A thing created offline gets a negative local id, because no server id exists for it
        // yet.
        assertTrue(saw.getLong("id") < 0)
        call("things.update", JSONObject().put("uuid", drill.getString("uuid")).put("name", "Hammer drill"))
        val moved = call("things.move", JSONObject().put("uuid", drill.getString("uuid")).put("place_uuid", box.getString("uuid")))
        assertEquals("Box", moved.getJSONObject("data").getJSONObject("place").getString("name"))
        // The q value is the pattern %drill%, which matches only the renamed Hammer drill; the
        // rename and the move leave it PENDING.
        val found = call("things.list", JSONObject().put("q", "%drill%")).getJSONArray("data")
        assertEquals(1, found.length())
        assertEquals("PENDING", found.getJSONObject(0).getString("sync_status"))

        // A thing that never reached the server is dropped with its create; a synced one waits for a delete.
        assertTrue(call("things.delete", JSONObject().put("uuid", saw.getString("uuid"))).getBoolean("collapsed"))
        assertFalse(call("things.delete", JSONObject().put("uuid", drill.getString("uuid"))).getBoolean("collapsed"))
        // Both deleted things leave the list at once, whether the delete collapsed or is still
        // waiting.
        assertEquals(0, call("things.list").getJSONArray("data").length())
        // Once a thing is deleted locally, a get for it answers UNAVAILABLE.
        assertEquals("UNAVAILABLE", failure("things.get", JSONObject().put("id", drill.getString("uuid"))).getString("code"))
        // Nothing went to the server yet: it still has its own copy.
        assertEquals("Drill", backend.thing(drill.getString("uuid"))!!.getString("name"))
    }

    @Test
    fun bootstrapReadsEveryPageAndKeepsLocalCreates() {
        signIn()
        val shelf = backend.addPlace("Shelf")
        // 105 things are seeded, so the count can only reach 105 if bootstrap follows every page.
        repeat(105) { backend.addThing("Thing $it", shelf.getLong("id")) }
        openShell()
        call("storage.bootstrap")
        // Here place_id is given as a string, and the create accepts it.
        call("things.create", JSONObject().put("name", "Local").put("place_id", shelf.getString("id")))

        // A second bootstrap still counts only the 105 server things, yet the list holds 106, so
        // the local create survives the refresh.
        val again = call("storage.bootstrap")
        assertEquals(105, again.getInt("things"))
        assertEquals(106, call("things.list").getJSONArray("data").length())
    }

    @Test
    fun catalogRefusesBadEditsAndFindsThingsByTheirOwnUuid() {
        signIn()
        val shelf = backend.addPlace("Shelf")
        val first = backend.addThing("First", shelf.getLong("id"))
        openShell()
        call("storage.bootstrap")

        // A create without a name fails with INTERNAL, while an unknown place_uuid fails with
        // UNAVAILABLE.
        assertEquals("INTERNAL", failure("things.create", JSONObject().put("place_id", shelf.getString("id"))).getString("code"))
        assertEquals("UNAVAILABLE", failure("things.create", JSONObject().put("name", "X").put("place_uuid", "nowhere")).getString("code"))
        // Creating a place with home_id 9 under the shelf is refused with INTERNAL.
        assertEquals("INTERNAL", failure("places.create", JSONObject().put("name", "Loop").put("home_id", 9).put("parent_id", shelf.getString("id"))).getString("code"))

        // A uuid whose leading digits equal another thing's id is still a new uuid.
        val uuid = "${first.getLong("id")}b4e28ba-2fa1-41d2-883f-0016d3cca427"
        // The uuid passed in is kept as given, and a get by that uuid finds Second, not First.
        val created = call("things.create", JSONObject().put("name", "Second").put("uuid", uuid).put("place_id", shelf.getString("id")))
        assertEquals(uuid, created.getJSONObject("data").getString("uuid"))
        assertEquals("Second", call("things.get", JSONObject().put("uuid", uuid)).getJSONObject("data").getString("name"))
    }
}
