/*
 * Tests offline sync end to end over the bridge. The page edits local data through calls,
 * `sync.push` sends the outbox to the test backend, and `sync.pull` applies changes made
 * elsewhere. Stale edits come back as conflicts, surfaced both as events and by
 * `sync.getConflicts`, and the page resolves them. `backend.failNext` injects HTTP statuses to
 * check how each maps to a bridge error and what stays queued. `runSyncWorker` runs the background
 * worker directly, while `otherDeviceRenames` pushes an update with the shared token to make the
 * local copy stale.
 */
package online.zenlevik.app

import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.TimeUnit
import online.zenlevik.app.sync.SyncScheduler
import online.zenlevik.app.sync.SyncWorker
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncTest : ShellTestBase() {

    @Test
    fun pushSendsLocalEditsAndPullBringsOtherDevicesChanges() {
        signIn()
        val shelf = backend.addPlace("Shelf")
        openShell()
        // Bootstrap copies the server's places and things into local storage, so the new thing can
        // reference the shelf by uuid.
        call("storage.bootstrap")
        val saw = call("things.create", JSONObject().put("name", "Saw").put("place_uuid", shelf.getString("uuid")))
            .getJSONObject("data").getString("uuid")

        val pushed = call("sync.push")
        assertEquals("SYNCED", pushed.getJSONArray("results").getJSONObject(0).getString("status"))
        val local = call("things.get", JSONObject().put("uuid", saw)).getJSONObject("data")
        // After a successful push the local row takes the server's numeric id and version 1, and
        // its `sync_status` is cleared to null.
        assertEquals(backend.thing(saw)!!.getLong("id"), local.getLong("id"))
        assertEquals(1, local.getInt("version"))
        assertTrue(local.isNull("sync_status"))

        // Added on the backend only, as another device would, so the next pull has one change to
        // apply.
        backend.addThing("Ladder", shelf.getLong("id"))
        assertTrue(call("sync.pull").getInt("applied") >= 1)
        assertEquals(2, call("things.list").getJSONArray("data").length())
        assertEquals(0, call("sync.getStatus").getInt("conflicts"))
    }

    @Test
    fun staleEditBecomesAConflictThatThePageResolves() {
        val drill = renameOnBothSides()
        val result = call("sync.push").getJSONArray("results").getJSONObject(0)
        assertEquals("CONFLICT", result.getString("status"))
        // The conflict event and the push result name the same `operation_id`, which later
        // identifies the conflict to resolve.
        assertEquals(result.getString("operation_id"), events("sync.conflict").single().getString("operation_id"))
        val conflict = call("sync.getConflicts").getJSONArray("data").getJSONObject(0)
        // Each conflict carries both copies, so the page can show them side by side.
        assertEquals("Drill (theirs)", conflict.getJSONObject("server").getString("name"))
        assertEquals("Drill (mine)", conflict.getJSONObject("local").getString("name"))
        assertEquals(1, call("sync.getStatus").getInt("conflicts"))

        // Choosing the local copy puts the edit back in the outbox, and the next push overwrites
        // the server's name.
        call("sync.resolveConflict", JSONObject().put("operation_id", result.getString("operation_id")).put("choice", "local"))
        assertEquals("SYNCED", call("sync.push").getJSONArray("results").getJSONObject(0).getString("status"))
        assertEquals("Drill (mine)", backend.thing(drill)!!.getString("name"))
        // A conflict resolves only once; resolving the same operation again answers `UNAVAILABLE`.
        assertEquals("UNAVAILABLE", failure("sync.resolveConflict",
            JSONObject().put("operation_id", result.getString("operation_id")).put("choice", "server")).getString("code"))
    }

    @Test
    fun choosingTheServerCopyReplacesTheLocalEdit() {
        val drill = renameOnBothSides()
        val operation = call("sync.push").getJSONArray("results").getJSONObject(0).getString("operation_id")

        // The upper-case `"SERVER"` is accepted, as lower-case `"local"` was above. The local row
        // then takes the server copy at version 2 and drops the queued edit, so nothing is pushed.
        call("sync.resolveConflict", JSONObject().put("operation_id", operation).put("choice", "SERVER"))
        val local = call("things.get", JSONObject().put("uuid", drill)).getJSONObject("data")
        assertEquals("Drill (theirs)", local.getString("name"))
        assertEquals(2, local.getInt("version"))
        assertEquals(0, call("sync.push").getInt("pushed"))
    }

    @Test
    fun pullKeepsLocalEditsThatAreStillInTheOutbox() {
        val drill = renameOnBothSides()
        val shelf = call("places.list").getJSONArray("data").getJSONObject(0).getString("uuid")
        otherDeviceRenames(shelf, "Shelf (theirs)", "place")
        call("places.update", JSONObject().put("uuid", shelf).put("name", "Shelf (mine)"))

        // The pull must not overwrite entities whose edits are still queued, so both local names
        // survive the server renames.
        call("sync.pull")
        assertEquals("Drill (mine)", call("things.get", JSONObject().put("uuid", drill)).getJSONObject("data").getString("name"))
        assertEquals("Shelf (mine)", call("places.get", JSONObject().put("uuid", shelf)).getJSONObject("data").getString("name"))
    }

    @Test
    fun syncStartQueuesTheBackgroundSync() {
        signIn()
        openShell()
        assertTrue(call("sync.start").getBoolean("enqueued"))
        settle()
        // Unique work has exactly one entry after `settle()`; the future is bounded so a hang
        // fails instead of blocking.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncScheduler.UNIQUE_WORK_NAME).get(10, TimeUnit.SECONDS)
        assertEquals(1, work.size)
    }

    @Test
    fun pushAndPullFailuresKeepTheOutbox() {
        signIn()
        val shelf = backend.addPlace("Shelf")
        openShell()
        call("storage.bootstrap")
        call("things.create", JSONObject().put("name", "Saw").put("place_uuid", shelf.getString("uuid")))

        backend.failNext("/sync/push", 503)
        // A 503 shows up in the error message and the operation stays queued, while a 409 on
        // changes maps to `SYNC_CURSOR_INVALID`.
        assertTrue(failure("sync.push").getString("message").contains("503"))
        backend.failNext("/sync/changes", 409)
        assertEquals("SYNC_CURSOR_INVALID", failure("sync.pull").getString("code"))
        backend.failNext("/sync/push", 403)
        // A 403 maps to `INTERNAL` and marks the operation `ERROR`, so the following push sends
        // nothing.
        assertEquals("INTERNAL", failure("sync.push").getString("code"))
        assertEquals(0, call("sync.push").getInt("pushed"))
        assertEquals("ERROR", call("things.list").getJSONArray("data").getJSONObject(0).getString("sync_status"))

        call("things.create", JSONObject().put("name", "Rake").put("place_uuid", shelf.getString("uuid")))
        backend.failNext("/sync/push", 401)
        // A 401 maps to `UNAUTHORIZED` and clears the stored session; the still-queued new thing
        // syncs once a session exists again.
        assertEquals("UNAUTHORIZED", failure("sync.push").getString("code"))
        assertTrue(!app.tokenStore.hasToken())
        signIn("grace@example.org")
        assertEquals("SYNCED", call("sync.push").getJSONArray("results").getJSONObject(0).getString("status"))
    }

    @Test
    fun backgroundPassSendsQueuesAndSyncsTheCatalog() {
        signIn()
        val shelf = backend.addPlace("Shelf")
        val drill = backend.addThing("Drill", shelf.getLong("id"))
        val photo = backend.addFile(1, "drill.png", "image/png", byteArrayOf(1, 2, 3))
        backend.addFileLink(photo.getLong("id"), "thing", drill.getLong("id"), "primary_photo")
        openShell()
        call("storage.bootstrap")
        // With chat failing, the message is queued as `PENDING` for the worker to send later.
        backend.failNext("/chat", 503)
        assertEquals("PENDING", call("chat.enqueueMessage", JSONObject().put("topic_id", 3).put("text", "hello")).getString("status"))
        call("things.update", JSONObject().put("uuid", drill.getString("uuid")).put("notes", "oiled"))

        // One worker pass sends the queued message, pushes the notes edit and caches the linked
        // photo's preview.
        assertEquals(ListenableWorker.Result.success(), runSyncWorker())
        assertEquals("hello", backend.messages(3).single().getString("text"))
        assertEquals("oiled", backend.thing(drill.getString("uuid"))!!.getString("notes"))
        assertEquals("ok", call("sync.getStatus").getString("status"))
        assertTrue(call("files.getCachedPreview", JSONObject().put("file_id", photo.getLong("id"))).has("data"))
    }

    @Test
    fun backgroundPassRetriesServerErrorsAndStopsWithoutASession() {
        signIn()
        backend.addPlace("Shelf")
        openShell()
        call("storage.bootstrap")
        backend.failNext("/sync/changes", 500)
        // A 500 on pull makes the worker ask for a retry and sets the status to `"error"`.
        assertEquals(ListenableWorker.Result.retry(), runSyncWorker())
        assertEquals("error", call("sync.getStatus").getString("status"))

        app.tokenStore.clear()
        // Without a token the worker fails outright instead of retrying, and the status becomes
        // `"auth_required"`.
        assertEquals(ListenableWorker.Result.failure(), runSyncWorker())
        assertEquals("auth_required", call("sync.getStatus").getString("status"))
    }

    /** WorkManager's run of SyncWorker: on a background thread, as its executor does. */
    private fun runSyncWorker(): ListenableWorker.Result {
        // `SynchronousExecutor` runs tasks inline. The updaters return futures that are never
        // completed, because this test reports no progress.
        val executor = SynchronousExecutor()
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> SettableFuture.create() }, ForegroundUpdater { _, _, _ -> SettableFuture.create() },
        )
        // `onIo` runs `doWork()` off the main thread and hands back its result.
        return onIo { SyncWorker(app, params).doWork() }
    }

    /** A bootstrapped drill renamed by another device on the server and, from the older copy, here. */
    private fun renameOnBothSides(): String {
        // Builds the conflict: the server moves past version 1 while the local copy still edits
        // from version 1.
        signIn()
        val shelf = backend.addPlace("Shelf")
        val drill = backend.addThing("Drill", shelf.getLong("id")).getString("uuid")
        openShell()
        call("storage.bootstrap")
        otherDeviceRenames(drill, "Drill (theirs)")
        call("things.update", JSONObject().put("uuid", drill).put("name", "Drill (mine)"))
        return drill
    }

    private fun otherDeviceRenames(uuid: String, name: String, entityType: String = "thing") {
        // `base_version` 1 matches the bootstrapped copy, so the server accepts this update and
        // moves to version 2, leaving the device's copy stale.
        val operation = JSONObject()
            .put("operation_id", UUID.randomUUID().toString()).put("entity_uuid", uuid).put("entity_type", entityType)
            .put("operation_type", "update").put("base_version", 1).put("changed_at", "2026-01-01T00:00:00Z")
            .put("payload", JSONObject().put("name", name))
        // Sent with this device's own token straight through the API client, so the bridge's
        // outbox never sees it.
        val answer = app.apiClient.request("POST", "/sync/push",
            JSONObject().put("operations", JSONArray().put(operation)).toString(), app.tokenStore.token)
        assertEquals("SYNCED", JSONObject(answer.body).getJSONArray("results").getJSONObject(0).getString("status"))
    }
}
