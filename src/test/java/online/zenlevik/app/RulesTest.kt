/*
 * Unit-tests the rule objects that the app's jobs rely on, calling each one directly with fixed
 * inputs and asserting its decision, with no shell or backend around it. Areas covered include
 * bridge envelopes, API paths, session handling, sync and conflicts, mutations, send retries, file
 * hydration, catalog JSON, audio helpers and the web origin policy. The two fixture rows at the
 * top are shared by the mutation and conflict tests.
 */
package online.zenlevik.app

import online.zenlevik.app.auth.ApiPath
import online.zenlevik.app.auth.AuthSessionRules
import online.zenlevik.app.bridge.BridgeEnvelope
import online.zenlevik.app.data.AttachmentSendRules
import online.zenlevik.app.data.AudioSegmentRules
import online.zenlevik.app.data.CachedFileEntity
import online.zenlevik.app.data.CatalogJsonMapper
import online.zenlevik.app.data.ChatSendRules
import online.zenlevik.app.data.ConflictResolver
import online.zenlevik.app.data.EntityFileLinkEntity
import online.zenlevik.app.data.FileHydrationRules
import online.zenlevik.app.data.FileHydrationRules.DownloadDecision
import online.zenlevik.app.data.OutboxOperationEntity
import online.zenlevik.app.data.PlaceEntity
import online.zenlevik.app.data.PlaceMutations
import online.zenlevik.app.data.SyncChangeRules
import online.zenlevik.app.data.ThingEntity
import online.zenlevik.app.data.ThingMutations
import online.zenlevik.app.web.WebOriginPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, without the app around them. */
class RulesTest {
    private val place = PlaceEntity(4, "p-uuid", 3, 1, 2, null, "Shelf", null, null)
    /**
     * The thing is at version 5, has notes old, and already sits in place 4; the move, update and
     * conflict cases rely on this.
     */
    private val thing = ThingEntity(9, "t-uuid", 5, 1, 4, "Drill", "old", null, "Shelf", null)

    @Test
    fun bridgeEnvelopeParsesOnlyAnswerableRequests() {
        val id = "123E4567-E89B-12D3-A456-426614174000"
        // Spaces around the uuid requestId are trimmed, a missing bridgeVersion reads as 0, and
        // params that are not an object become an empty object.
        val parsed = BridgeEnvelope.parseRequest("""{"requestId":" $id ","method":"auth.me","params":[1]}""")!!
        assertEquals(0, parsed.bridgeVersion)
        assertEquals(0, parsed.params.length())
        // A requestId that is not a uuid, a null method, or a body that is not an object each give
        // null.
        assertNull(BridgeEnvelope.parseRequest("""{"requestId":"abc","method":"auth.me"}"""))
        assertNull(BridgeEnvelope.parseRequest("""{"requestId":"$id","method":null}"""))
        assertNull(BridgeEnvelope.parseRequest("[]"))
        // Error replies carry bridgeVersion 1 and success false.
        val error = JSONObject(BridgeEnvelope.error(id, "BUSY", "later"))
        assertEquals(1, error.getInt("bridgeVersion"))
        assertFalse(error.getBoolean("success"))
    }

    @Test
    fun apiPathsStayInsideTheApi() {
        assertEquals("/things?q=a", ApiPath.normalize(" /things?q=a "))
        // Each of these is rejected: a relative path, absolute and protocol-relative urls, dot
        // segments, backslashes, spaces, control characters, blank input and null.
        for (bad in listOf("things", "https://evil.example/x", "//evil.example", "/files/../admin", "/a\\b", "/a b", "/a\u0000", "  ", null)) {
            assertNull(bad, ApiPath.normalize(bad))
        }
        // The method comparison ignores case, and the file id segment must be numeric.
        assertTrue(ApiPath.isBinaryPreviewGet("get", "/files/12/preview"))
        assertFalse(ApiPath.isBinaryPreviewGet("POST", "/files/12/preview"))
        assertFalse(ApiPath.isBinaryPreviewGet("GET", "/files/x/preview"))
    }

    @Test
    fun sessionRules() {
        // Only 401 clears the token; 403 keeps it.
        assertTrue(AuthSessionRules.shouldClearToken(401))
        assertFalse(AuthSessionRules.shouldClearToken(403))
        // When signed out, the local session drops the stored email and name.
        assertEquals(AuthSessionRules.LocalSession(false, null, null), AuthSessionRules.localSession(false, "a@b", "A"))
        // Profile write-back needs a GET on /auth/me answered with 200; a query string is allowed.
        assertTrue(AuthSessionRules.shouldWriteBackProfile("GET", "/auth/me?x=1", 200))
        assertFalse(AuthSessionRules.shouldWriteBackProfile("GET", "/auth/me", 500))
        assertFalse(AuthSessionRules.shouldWriteBackProfile("POST", "/auth/me", 200))
        // Fields are trimmed, blank values become null, and they are read either under data or at
        // the top level.
        val body = JSONObject().put("data", JSONObject().put("email", " a@b ").put("name", " "))
        assertEquals("a@b" to null, AuthSessionRules.profileFieldsFromMeBody(body))
        assertEquals(null to "B", AuthSessionRules.profileFieldsFromMeBody(JSONObject().put("email", JSONObject.NULL).put("name", "B")))
    }

    @Test
    fun remoteChangesApplyOnlyWhenNewer() {
        // With no local version, a change applies unless the third flag is set or the remote
        // version is 0. An older remote version is skipped. An equal one applies only while the
        // fourth flag is false.
        assertTrue(SyncChangeRules.shouldApply(null, 1, false, false))
        assertFalse(SyncChangeRules.shouldApply(null, 1, true, false))
        assertFalse(SyncChangeRules.shouldApply(3, 2, false, false))
        assertTrue(SyncChangeRules.shouldApply(3, 3, true, false))
        assertFalse(SyncChangeRules.shouldApply(3, 3, true, true))
        assertFalse(SyncChangeRules.shouldApply(null, 0, false, false))
    }

    @Test
    fun resolvingAConflictKeepsTheServerOrReplaysTheLocalEdit() {
        // An update conflict made at base version 5, holding the server's version 7 copy.
        val conflict = OutboxOperationEntity(
            "op-1", "t-uuid", "thing", "update", 5, "t0", """{"name":"Mine"}""", "CONFLICT",
            conflictServerJson = """{"uuid":"t-uuid","version":7,"name":"Theirs","place_id":4}""",
        )
        // The choice is trimmed and compared without case: server keeps the server copy and queues
        // nothing.
        assertNull(ConflictResolver.resolve(conflict, " Server ", thing, null, "t1").newOutbox)
        // Choosing local replays the edit on top of the server copy: base version 7, PENDING
        // again, with base JSON from the server in which the absent notes read as null.
        val replay = ConflictResolver.resolve(conflict, "LOCAL", thing, null, "t1").newOutbox!!
        assertEquals(7, replay.baseVersion)
        assertEquals("PENDING", replay.status)
        assertEquals(4, JSONObject(replay.baseJson!!).getInt("place_id"))
        assertTrue(JSONObject(replay.baseJson!!).isNull("notes"))
        // Each of these throws: an unknown choice, a row that is not a CONFLICT, and a conflict
        // without server JSON.
        assertThrows(IllegalArgumentException::class.java) { ConflictResolver.resolve(conflict, "mine", thing, null, "t1") }
        assertThrows(IllegalArgumentException::class.java) {
            ConflictResolver.resolve(conflict.copy(status = "PENDING"), "local", thing, null, "t1")
        }
        assertThrows(IllegalStateException::class.java) {
            ConflictResolver.resolve(conflict.copy(conflictServerJson = null), "local", thing, null, "t1")
        }
    }

    @Test
    fun thingMutationsQueueOnlyRealChanges() {
        // Local ids go one below the smaller of the given id and 0, so 5 gives -1 and -3 gives -4.
        assertEquals(-1L, ThingMutations.nextLocalId(5))
        assertEquals(-4L, ThingMutations.nextLocalId(-3))
        // The name is trimmed, and blank notes become null in the payload.
        val created = ThingMutations.create(-1, "n-uuid", 1, place, " Saw ", "  ", "t0")
        assertEquals("Saw", created.thing.name)
        assertTrue(JSONObject(created.outbox!!.payloadJson).isNull("notes"))
        // A positive id is refused for a local create.
        assertThrows(IllegalArgumentException::class.java) { ThingMutations.create(3, "x", 1, place, "Saw", null, "t0") }

        // A blank name with no notes counts as no change, so nothing is queued.
        assertNull(ThingMutations.update(thing, " ", null, "t1").outbox)
        // An empty notes value clears them and queues an update whose base keeps the old notes and
        // version 5.
        val cleared = ThingMutations.update(thing, null, "", "t1")
        assertNull(cleared.thing.notes)
        assertEquals("old", JSONObject(cleared.outbox!!.baseJson!!).getString("notes"))
        assertEquals(5, cleared.outbox!!.baseVersion)
        // Moving into the place it already sits in queues nothing.
        assertNull(ThingMutations.move(thing, place, "t1").outbox)
        // Deleting a thing whose create never went out collapses the two into nothing.
        assertTrue(ThingMutations.delete(thing, hadUnsyncedCreate = true, changedAt = "t1").collapsedUnsyncedCreate)
        // A thing already deleted locally cannot be deleted again.
        assertThrows(IllegalArgumentException::class.java) {
            ThingMutations.delete(thing.copy(locallyDeletedAt = "t0"), false, "t1")
        }
    }

    @Test
    fun placeMutationsCheckTheHomeAndSendPartialPatches() {
        // A parent with homeId 9 is refused for this create.
        val other = place.copy(id = 5, uuid = "q-uuid", homeId = 9)
        assertThrows(IllegalArgumentException::class.java) {
            PlaceMutations.create(-1, "n", 1, 2, other, "Box", null, null, "t0")
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A place cannot be its own parent.
            PlaceMutations.update(place, null, null, null, place, false, "t1")
        }
        val child = place.copy(id = 6, uuid = "c-uuid", parentId = 4, description = "d")
        // The patch holds only the fields that changed: the unchanged name is left out, while
        // description and both parent keys are sent, with parent_id null.
        val patch = JSONObject(PlaceMutations.update(child, "Shelf", "", null, other.copy(homeId = 2), true, "t1").outbox!!.payloadJson)
        assertEquals(setOf("description", "parent_uuid", "parent_id"), patch.keys().asSequence().toSet())
        assertTrue(patch.isNull("parent_id"))
        // With nothing changed, no outbox row is made.
        assertNull(PlaceMutations.update(child, null, null, null, null, false, "t1").outbox)
    }

    @Test
    fun sendRulesDecideByStatus() {
        // Chat: 409 and 500 retry, 404 marks the message as an error, and 401 asks for auth.
        // Attachments: 422 is an error, and 302 is retried.
        assertEquals(ChatSendRules.Decision.RETRY, ChatSendRules.decide(409))
        assertEquals(ChatSendRules.Decision.MARK_ERROR, ChatSendRules.decide(404))
        assertEquals(ChatSendRules.Decision.AUTH, ChatSendRules.decide(401))
        assertEquals(ChatSendRules.Decision.RETRY, ChatSendRules.decide(500))
        assertEquals(AttachmentSendRules.Decision.ERROR, AttachmentSendRules.decide(422))
        assertEquals(AttachmentSendRules.Decision.RETRY, AttachmentSendRules.decide(302))
        // Places default to storage_photo, and JPG in any case maps to jpg.
        assertEquals("storage_photo", AttachmentSendRules.defaultRole("place"))
        assertEquals("jpg", AttachmentSendRules.extensionForMime("IMAGE/JPG"))
        // WorkManager retries on an HTTP retry, or when drainable items remain that are not just
        // waiting for their entity.
        assertTrue(AttachmentSendRules.shouldRetryWorkManager(httpRetry = true, waitingForEntity = true, remainingDrainable = 0))
        assertFalse(AttachmentSendRules.shouldRetryWorkManager(httpRetry = false, waitingForEntity = true, remainingDrainable = 3))
        assertTrue(AttachmentSendRules.shouldRetryWorkManager(httpRetry = false, waitingForEntity = false, remainingDrainable = 3))
    }

    @Test
    fun fileHydrationRules() {
        val max = FileHydrationRules.MAX_DOWNLOAD_BYTES
        // A file larger than MAX_DOWNLOAD_BYTES is skipped. At the limit, a matching hash skips
        // the download, compared trimmed and case-insensitively. With the second flag false, or
        // with no hashes, the file is downloaded.
        assertEquals(DownloadDecision.SKIP_OVERSIZED, FileHydrationRules.decideDownload("a", true, "a", max + 1))
        assertEquals(DownloadDecision.SKIP_SAME_HASH, FileHydrationRules.decideDownload("ABC ", true, "abc", max))
        assertEquals(DownloadDecision.DOWNLOAD, FileHydrationRules.decideDownload("abc", false, "abc", 1))
        assertEquals(DownloadDecision.DOWNLOAD, FileHydrationRules.decideDownload(null, true, null, 1))
        // The file name's extension wins, lower-cased; a suffix that cannot be used falls back to
        // the mime type.
        assertEquals("jpeg", FileHydrationRules.extensionFor("photo.JPEG", "image/png"))
        assertEquals("png", FileHydrationRules.extensionFor("a.tar-gz", "image/png"))
        // Orphans are the cached ids that have no link: {1, 2, 3} minus {2, 4} leaves 1 and 3.
        assertEquals(setOf(1L, 3L), FileHydrationRules.orphanFileIds(setOf(1, 2, 3), setOf(2, 4)))

        val links = FileHydrationRules.parseFileLinkList(JSONObject("""{"data":[
            {"id":1,"file_id":10,"entity_type":"thing","entity_id":9,"role":"gallery_photo","sort_order":0},
            {"id":2,"file_id":11,"entity_type":"home","entity_id":9},{"id":0,"file_id":12,"entity_type":"thing","entity_id":9}]}"""))
        // The home link and the link with id 0 are dropped, which leaves only link 1.
        assertEquals(listOf(1L), links.map { it.linkId })
        // A file without a name becomes file-10, a null hash stays null, and the entry with id -1
        // is dropped.
        val files = FileHydrationRules.parseFileMetaList(JSONObject("""{"data":[{"id":10,"sha256_hash":null},{"id":-1}]}"""))
        assertEquals("file-10", files.single().originalName)
        assertNull(files.single().sha256)

        fun link(id: Long, fileId: Long, role: String, order: Int) = EntityFileLinkEntity(id, "thing", 9, "t", fileId, role, order)
        fun file(id: Long, type: String) = CachedFileEntity(id, 1, null, "image/png", "$id.png", type, 1, "$id.png")
        val photos = FileHydrationRules.compactPhotos(
            listOf(link(1, 10, "gallery_photo", 0), link(2, 11, "storage_photo", 5), link(3, 12, "primary_photo", 1), link(4, 13, "manual", 0)),
            mapOf(10L to file(10, "image"), 11L to file(11, "image"), 12L to file(12, "image"), 13L to file(13, "image")),
        )
        // The manual link is left out. The photos come out as primary, then storage, then gallery,
        // even though their sort_order values are 1, 5 and 0.
        assertEquals(listOf(12L, 11L, 10L), photos.map { it.getLong("file_id") })
    }

    @Test
    fun catalogJsonRoundTripAndPaging() {
        // A thing without an id is not parsed.
        assertNull(CatalogJsonMapper.parseThing(JSONObject("""{"uuid":"u","name":"x"}""")))
        // An id of 0 is accepted, a missing version becomes 1, null and empty strings become null,
        // and the result survives a round trip through JSON.
        val parsed = CatalogJsonMapper.parseThing(JSONObject(
            """{"id":0,"uuid":" u ","name":"Drill","place_id":null,"notes":null,"barcode":"","place":{"name":"Shelf"}}"""))!!
        assertEquals(1, parsed.version)
        assertNull(parsed.placeId)
        assertNull(parsed.notes)
        assertNull(parsed.barcode)
        assertEquals(parsed, CatalogJsonMapper.parseThing(CatalogJsonMapper.thingToJson(parsed)))
        // Entries in the data list that are not objects are skipped.
        assertEquals(1, CatalogJsonMapper.parsePlaceList(JSONObject("""{"data":[{"id":1,"uuid":"p","name":"S"},7]}""")).size)

        // Only a next link for the same collection yields a path, cut to what follows the API
        // prefix; the string null and JSON null both give none.
        fun next(url: Any) = CatalogJsonMapper.nextPagePath(JSONObject().put("links", JSONObject().put("next", url)), "things")
        assertEquals("/things?page=2", next("https://host/api/v1/things?page=2"))
        assertNull(next("https://host/api/v1/places?page=2"))
        assertNull(next("null"))
        assertNull(next(JSONObject.NULL))
    }

    @Test
    fun audioRulesMeasureAndWrapPcm() {
        // 320 samples at 16 kHz make a 20 ms frame.
        assertEquals(320, AudioSegmentRules.samplesPerFrame())
        // A count of 0 gives an RMS of 0. Counting only the ±16384 pair gives sqrt((0.5² + 0.5²) /
        // 2) = 0.5 of full scale.
        assertEquals(0.0, AudioSegmentRules.pcmRms(ShortArray(4), 0), 0.0)
        assertEquals(0.5, AudioSegmentRules.pcmRms(shortArrayOf(16384, -16384, 0), 2), 1e-9)
        // 10 PCM bytes plus the 44-byte header make 54 bytes. The RIFF size is 46, which is the
        // total minus 8. The byte rate at offset 28 is 32,000: 16,000 samples of 2 bytes.
        val wav = AudioSegmentRules.wrapWav(ByteArray(10))
        assertEquals(54, wav.size)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(46, (wav[4].toInt() and 0xff) or ((wav[5].toInt() and 0xff) shl 8))
        assertEquals(32000, (wav[28].toInt() and 0xff) or ((wav[29].toInt() and 0xff) shl 8))
    }

    @Test
    fun webOriginPolicyAllowsOnlyItsOwnHttpsOrigins() {
        // Only https on the exact host, in any case, opens in the WebView; plain http, userinfo
        // before another host, subdomains and strings that are not urls do not.
        assertTrue(WebOriginPolicy.shouldOpenInWebView("https://ZENLEVIK.online/x"))
        assertFalse(WebOriginPolicy.shouldOpenInWebView("http://zenlevik.online/x"))
        assertFalse(WebOriginPolicy.shouldOpenInWebView("https://zenlevik.online@evil.example/"))
        assertFalse(WebOriginPolicy.shouldOpenInWebView("https://sub.zenlevik.online/"))
        assertFalse(WebOriginPolicy.shouldOpenInWebView("not a url"))
        // The static shell takes messages only from the asset loader origin, a remote page only
        // from its own https origin, and any other host from none.
        assertEquals(setOf(WebOriginPolicy.APP_ASSETS_ORIGIN), WebOriginPolicy.allowedMessageOrigins(WebOriginPolicy.staticShellUrl()))
        assertEquals(setOf("https://zenlevik.online"), WebOriginPolicy.allowedMessageOrigins("https://zenlevik.online/app"))
        assertTrue(WebOriginPolicy.allowedMessageOrigins("https://vault-host.example").isEmpty())
        // The fragment is trimmed and a leading # is ignored; an empty one gives the bare index
        // page.
        assertEquals(WebOriginPolicy.staticShellUrl("a"), WebOriginPolicy.staticShellUrl(" #a "))
        assertEquals("https://appassets.androidplatform.net/www/index.html", WebOriginPolicy.staticShellUrl(""))
    }
}
