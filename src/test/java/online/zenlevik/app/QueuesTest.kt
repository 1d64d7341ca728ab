/*
 * Covers the chat and attachment queues and the cached-file bridge methods against the fake
 * backend. A message or attachment is tried once when it is enqueued. A failure leaves it queued
 * with a last_error_code. The tests then run each queue's drain through onIo, with the working
 * client, a client that cannot connect, or no token. backend.failNext and answerNext script a
 * single response, which checks which statuses keep an item waiting and which mark it failed. The
 * last test bootstraps file links and checks previews and the intent that opens a file elsewhere.
 */
package online.zenlevik.app

import android.content.Intent
import java.util.Base64
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import online.zenlevik.app.auth.ApiClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class QueuesTest : ShellTestBase() {

    /**
     * These bytes serve as both the attachment body and the cached preview; they are only ever
     * compared byte for byte.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 7, 7)

    @Test
    fun chatMessagesGoOutAtOnceOrWaitInTheQueue() {
        signIn()
        openShell()
        // The text is trimmed before sending: " hi " arrives as hi.
        val sent = call("chat.enqueueMessage", JSONObject().put("topic_id", 5).put("text", " hi "))
        assertEquals("SENT", sent.getString("status"))
        assertEquals("hi", backend.messages(5).single().getString("text"))

        // One 503 on this topic's messages path sends the next message to the queue, with HTTP_503
        // recorded; topic_id given as the string "5" is accepted.
        backend.failNext("/chat/topics/5/messages", 503)
        val queued = call("chat.enqueueMessage", JSONObject().put("topic_id", "5").put("text", "later"))
        assertEquals("PENDING", queued.getString("status"))
        assertEquals("HTTP_503", queued.getString("last_error_code"))
        assertEquals(1, call("chat.listPending", JSONObject().put("topic_id", 5)).getJSONArray("data").length())

        // Draining with the real client and token sends the queued message after the one that went
        // out at once.
        onIo { app.chatQueue.drain(app.apiClient, app.tokenStore.token) }
        assertEquals(listOf("hi", "later"), backend.messages(5).map { it.getString("text") })
        assertEquals(0, call("chat.listPending", JSONObject().put("topic_id", 5)).getJSONArray("data").length())

        // The voice note's mime type comes back without its codecs parameter, as audio/webm.
        val voice = call("chat.sendVoice", JSONObject().put("topic_id", 5).put("mimeType", "audio/webm;codecs=opus")
            .put("base64", Base64.getEncoder().encodeToString(ByteArray(64) { it.toByte() })))
        assertEquals(201, voice.getInt("status"))
        assertEquals("audio/webm", voice.getJSONObject("body").getJSONObject("data").getString("mime_type"))
    }

    @Test
    fun chatQueueKeepsMessagesOn401NetworkLossAndRefusals() {
        signIn()
        openShell()
        assertEquals("topic_id is required", failure("chat.enqueueMessage", JSONObject().put("text", "x")).getString("message"))
        // A 422 marks the message ERROR instead of queueing it.
        backend.failNext("/chat", 422)
        assertEquals("ERROR", call("chat.enqueueMessage", JSONObject().put("topic_id", 1).put("text", "rejected")).getString("status"))

        // A 401 keeps the message PENDING rather than failing it.
        backend.failNext("/chat", 401)
        assertEquals("PENDING", call("chat.enqueueMessage", JSONObject().put("topic_id", 2).put("text", "a")).getString("status"))
        // This client cannot connect, so drain reports retry and records NETWORK on the waiting
        // message.
        val offline = ApiClient(OkHttpClient(), "http://127.0.0.1:1/api/v1")
        val drained = onIo { app.chatQueue.drain(offline, app.tokenStore.token) }
        assertTrue(drained.retry)
        assertEquals("NETWORK", call("chat.listPending", JSONObject().put("topic_id", 2)).getJSONArray("data")
            .getJSONObject(0).getString("last_error_code"))
        // With a null token, drain reports authRequired.
        assertTrue(onIo { app.chatQueue.drain(app.apiClient, null) }.authRequired)
    }

    @Test
    fun attachmentsUploadAndBindOnceTheirThingIsSynced() {
        signIn()
        val shelf = backend.addPlace("Shelf")
        val drill = backend.addThing("Drill", shelf.getLong("id"))
        openShell()
        call("storage.bootstrap")

        // For a thing that is already on the server, the upload and the bind both finish at once:
        // status DONE and one link with role gallery_photo.
        val done = call("files.enqueueAttachment", attachment(drill.getString("uuid")))
        assertEquals("DONE", done.getString("status"))
        val link = backend.fileLinks().single()
        assertEquals(drill.getLong("id"), link.getLong("entity_id"))
        assertEquals("gallery_photo", link.getString("role"))

        val local = call("things.create", JSONObject().put("name", "Saw").put("place_uuid", shelf.getString("uuid")))
            .getJSONObject("data").getString("uuid")
        // A thing created offline has no server id yet, so the file is uploaded but held as
        // UPLOADED with ENTITY_NOT_SYNCED.
        val waiting = call("files.enqueueAttachment", attachment(local))
        assertEquals("UPLOADED", waiting.getString("status"))
        assertEquals("ENTITY_NOT_SYNCED", waiting.getString("last_error_code"))
        val pending = call("files.listPending", JSONObject().put("entity_type", "thing").put("entity_uuid", local))
        assertEquals(1, pending.getJSONArray("data").length())

        // The push syncs the local thing, after which the next drain can bind its file.
        call("sync.push")
        // A sign-in page of the network in place of the link lookup's JSON: the bind goes ahead.
        backend.answerNext("/file-links?family_id=1&file_id=", MockResponse().setBody("<html>Sign in to the Wi-Fi</html>"))
        val drained = onIo { app.attachmentQueue.drain(app.apiClient, app.tokenStore.token) }
        // Nothing drainable remains, and the backend holds two links, one per thing.
        assertEquals(0, drained.remainingDrainable)
        assertEquals(2, backend.fileLinks().size)
    }

    @Test
    fun attachmentQueueWaitsOn401AndNetworkLoss() {
        signIn()
        val shelf = backend.addPlace("Shelf")
        val drill = backend.addThing("Drill", shelf.getLong("id"))
        openShell()
        call("storage.bootstrap")
        // Only thing and place are accepted as entity_type.
        assertEquals("entity_type must be thing or place",
            failure("files.enqueueAttachment", attachment(drill.getString("uuid")).put("entity_type", "home")).getString("message"))

        // A 401 on the upload leaves the attachment PENDING with HTTP_401.
        backend.failNext("/files", 401)
        val held = call("files.enqueueAttachment", attachment(drill.getString("uuid")))
        assertEquals("PENDING", held.getString("status"))
        assertEquals("HTTP_401", held.getString("last_error_code"))

        val offline = ApiClient(OkHttpClient(), "http://127.0.0.1:1/api/v1")
        val drained = onIo { app.attachmentQueue.drain(offline, app.tokenStore.token) }
        assertTrue(drained.retry)
        assertEquals("NETWORK", call("files.listPending").getJSONArray("data").getJSONObject(0).getString("last_error_code"))
        // The real client then empties the queue.
        assertEquals(0, onIo { app.attachmentQueue.drain(app.apiClient, app.tokenStore.token) }.remainingDrainable)
    }

    @Test
    fun cachedFilesArePreviewedAndOpenedInAnotherApp() {
        signIn()
        val shelf = backend.addPlace("Shelf")
        val drill = backend.addThing("Drill", shelf.getLong("id"))
        // The drill gets two linked files on the backend: an image as primary_photo and a PDF as
        // manual.
        val photo = backend.addFile(1, "drill.png", "image/png", png)
        backend.addFileLink(photo.getLong("id"), "thing", drill.getLong("id"), "primary_photo")
        val manual = backend.addFile(1, "manual.pdf", "application/pdf", "%PDF-1.4".toByteArray())
        backend.addFileLink(manual.getLong("id"), "thing", drill.getLong("id"), "manual")
        val main = openShell()
        call("storage.bootstrap")

        val thing = call("things.get", JSONObject().put("uuid", drill.getString("uuid"))).getJSONObject("data")
        // After bootstrap, the image counts as a photo, and both files appear under files.
        assertEquals(1, thing.getJSONArray("photos").length())
        assertEquals(2, thing.getJSONArray("files").length())
        val preview = call("files.getCachedPreview", JSONObject().put("file_id", photo.getLong("id")))
        assertEquals("image/png", preview.getString("mime"))
        assertEquals(png.toList(), Base64.getDecoder().decode(preview.getString("data")).toList())
        // The PDF has no cached preview, so the request answers UNAVAILABLE.
        assertEquals("UNAVAILABLE", failure("files.getCachedPreview", JSONObject().put("file_id", manual.getLong("id"))).getString("code"))

        // openCached starts ACTION_VIEW with the file's mime type and a FileProvider uri under
        // catalog/, named by file id and extension.
        call("files.openCached", JSONObject().put("file_id", manual.getLong("id")))
        val opened = shadowOf(main.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("application/pdf", opened.type)
        assertEquals("content://${app.packageName}.fileprovider/catalog/${manual.getLong("id")}.pdf", opened.data.toString())
        // An unknown file id answers UNAVAILABLE.
        assertEquals("UNAVAILABLE", failure("files.openCached", JSONObject().put("file_id", 999)).getString("code"))
    }

    /**
     * The base64 carries a data-uri prefix, and the enqueue accepts it.
     */
    private fun attachment(entityUuid: String) = JSONObject()
        .put("family_id", 1).put("entity_type", "thing").put("entity_uuid", entityUuid)
        .put("mime_type", "image/png").put("base64", "data:image/png;base64," + Base64.getEncoder().encodeToString(png))
}
