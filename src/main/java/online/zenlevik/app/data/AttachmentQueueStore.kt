/*
 * Keeps a local queue of attachments bound for the server and moves each one through two network
 * stages: upload its bytes to get a server file id, then link that file to a thing or place. Each
 * queued item is a DAO row plus a file under attachmentsDir. enqueue checks the input, writes the
 * file and row, then runs drain on the calling thread. drain first resets rows left mid-stage,
 * then passes each drainable row to uploadIfNeeded and, if it ends UPLOADED, to bindIfNeeded. Each
 * stage stores its new status before it returns the re-read row, and returns null on a 401 so
 * drain stops. A finished row is deleted with its file by complete, and the copy that is returned
 * is marked DONE.
 */
package online.zenlevik.app.data

import online.zenlevik.app.auth.ApiClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID

/**
 * onQueueChanged is only invoked from enqueue, and only when its drain leaves drainable rows or
 * asks for a retry.
 */
class AttachmentQueueStore(
    private val db: ZenlevikDatabase,
    private val attachmentsDir: File,
    private val onQueueChanged: (() -> Unit)? = null
) {
    /**
     * remainingDrainable is a fresh drainableCount taken after the pass. authRequired is set when
     * the token is blank or a request returned 401, and both of those cases also set retry.
     */
    data class DrainResult(
        val remainingDrainable: Int,
        val authRequired: Boolean = false,
        val retry: Boolean = false
    )

    fun enqueue(
        familyId: Long,
        entityType: String,
        entityUuid: String,
        role: String?,
        mimeType: String?,
        base64: String?,
        attachmentId: String?,
        api: ApiClient,
        token: String?
    ): JSONObject {
        /**
         * Each require throws IllegalArgumentException with its message, before any file or row is
         * written.
         */
        require(familyId > 0L) { "family_id is required" }
        val normalizedType = entityType.trim().lowercase(Locale.ROOT)
        require(AttachmentSendRules.isAllowedEntityType(normalizedType)) {
            "entity_type must be thing or place"
        }
        val normalizedUuid = entityUuid.trim()
        require(normalizedUuid.isNotEmpty()) { "entity_uuid is required" }
        /**
         * A blank id gets a random UUID. Otherwise the id must match the UUID pattern and is
         * lowercased, so an upper-case and a lower-case form of one id reach the same row.
         */
        val resolvedId = normalizeAttachmentId(attachmentId)

        /**
         * If a row with this id already exists, the call skips decoding, the file write and the
         * insert and goes straight to drain. Repeated calls with the same attachment_id therefore
         * queue one row.
         */
        val existing = db.pendingAttachmentDao().findById(resolvedId)
        if (existing == null) {
            val bytes = decodeBase64(base64)
            require(bytes.isNotEmpty()) { "file bytes are required" }

            // mkdirs creates the directory on first use. writeBytes replaces any file of the same
            // name.
            attachmentsDir.mkdirs()
            // A null or blank mime type falls back to image/jpeg, and that value also picks the
            // file extension.
            val safeMime = mimeType?.trim().orEmpty().ifEmpty { "image/jpeg" }
            val fileName = "$resolvedId.${AttachmentSendRules.extensionForMime(safeMime)}"
            File(attachmentsDir, fileName).writeBytes(bytes)

            // The hash lets bytes already uploaded for the same family reuse that row's server
            // file id. The new row then starts as UPLOADED and skips the upload stage.
            val hash = sha256Hex(bytes)
            val dedupe = db.pendingAttachmentDao().findUploadedByHash(familyId, hash)
            db.pendingAttachmentDao().insert(
                PendingAttachmentEntity(
                    attachmentId = resolvedId,
                    localPath = fileName,
                    sha256 = hash,
                    mimeType = safeMime,
                    familyId = familyId,
                    entityType = normalizedType,
                    entityUuid = normalizedUuid,
                    role = role?.trim().orEmpty().ifEmpty {
                        // An empty or missing role is replaced by the default role for the
                        // normalized entity type.
                        AttachmentSendRules.defaultRole(normalizedType)
                    },
                    serverFileId = dedupe?.serverFileId,
                    serverLinkId = null,
                    status = if (dedupe?.serverFileId != null) {
                        "UPLOADED"
                    } else {
                        "PENDING"
                    },
                    lastErrorCode = null,
                    createdAt = Instant.now().toString()
                )
            )
        }

        /**
         * drain makes network calls on this thread, so enqueue blocks until the pass ends.
         */
        val drainResult = drain(api, token)
        if (drainResult.remainingDrainable > 0 || drainResult.retry) {
            onQueueChanged?.invoke()
        }

        /**
         * If drain completed this attachment, its row has been deleted, so a minimal object with
         * status DONE is returned in its place.
         */
        return db.pendingAttachmentDao().findById(resolvedId)?.let(::toJson)
            ?: JSONObject()
                .put("attachment_id", resolvedId)
                .put("status", "DONE")
    }

    /**
     * The filter applies only when both type and uuid are non-blank. Otherwise every row is
     * listed. The type is only trimmed here, not lowercased.
     */
    fun listPending(entityType: String?, entityUuid: String?): JSONObject {
        val type = entityType?.trim().orEmpty()
        val uuid = entityUuid?.trim().orEmpty()
        val rows = if (type.isNotEmpty() && uuid.isNotEmpty()) {
            db.pendingAttachmentDao().listByEntity(type, uuid)
        } else {
            db.pendingAttachmentDao().listAll()
        }
        val out = JSONArray()
        for (row in rows) {
            out.put(toJson(row))
        }
        return JSONObject().put("data", out)
    }

    /**
     * These two calls move rows left in UPLOADING or BINDING by an interrupted run back to PENDING
     * or UPLOADED. That makes them eligible for listDrainable again.
     */
    fun drain(api: ApiClient, token: String?): DrainResult {
        db.pendingAttachmentDao().requeueUploadingToPending()
        db.pendingAttachmentDao().requeueBindingToUploaded()
        val rows = db.pendingAttachmentDao().listDrainable()
        // An empty queue returns at once, before the token is checked.
        if (rows.isEmpty()) return DrainResult(remainingDrainable = 0)
        // With no token nothing is sent. Every drainable row is reported as remaining, with both
        // auth and retry set.
        if (token.isNullOrBlank()) return DrainResult(remainingDrainable = rows.size, authRequired = true, retry = true)

        // madeProgress and blockedByEntity, together with the final count, go to
        // shouldRetryWorkManager to decide retry.
        var madeProgress = false
        var blockedByEntity = false

        for (row in rows) {
            // A null from uploadIfNeeded means HTTP 401, so the rest of the pass is abandoned and
            // the rows are recounted.
            val uploaded = uploadIfNeeded(api, token, row) ?: return DrainResult(
                remainingDrainable = db.pendingAttachmentDao().drainableCount(),
                authRequired = true,
                retry = true
            )

            if (uploaded.status == "PENDING") {
                madeProgress = true
                continue
            }
            // ERROR_UPLOAD rows are not bound; drain leaves them in that state.
            if (uploaded.status == "ERROR_UPLOAD") {
                continue
            }

            // Only rows that left the upload stage as UPLOADED or similar reach the bind step, and
            // a null here is again a 401.
            val bound = bindIfNeeded(api, token, uploaded) ?: return DrainResult(
                remainingDrainable = db.pendingAttachmentDao().drainableCount(),
                authRequired = true,
                retry = true
            )

            if (bound.status == "PENDING") {
                madeProgress = true
                continue
            }
            if (bound.status == "UPLOADED") {
                // A row waiting on an unsynced entity marks the pass as blocked. An UPLOADED row
                // kept for a network or retry failure counts as progress. DONE and ERROR_BIND rows
                // set neither flag.
                if (bound.lastErrorCode == "ENTITY_NOT_SYNCED") {
                    blockedByEntity = true
                } else {
                    madeProgress = true
                }
            }
        }

        val remaining = db.pendingAttachmentDao().drainableCount()
        val retry = AttachmentSendRules.shouldRetryWorkManager(madeProgress, blockedByEntity, remaining)
        return DrainResult(remainingDrainable = remaining, authRequired = false, retry = retry)
    }

    // ── upload stage ──────────────────────────────────────────────────────────

    /**
     * Makes sure row has a server_file_id. Returns updated row, or null on 401.
     */
    private fun uploadIfNeeded(api: ApiClient, token: String?, row: PendingAttachmentEntity): PendingAttachmentEntity? {
        var current = row
        // Deduplication is repeated at drain time because another row may have uploaded the same
        // bytes after this one was queued. The check for a different attachmentId keeps a row from
        // matching itself.
        if (current.serverFileId == null) {
            val dedupe = db.pendingAttachmentDao().findUploadedByHash(current.familyId, current.sha256)
            if (dedupe?.serverFileId != null && dedupe.attachmentId != current.attachmentId) {
                db.pendingAttachmentDao().updateProgress(
                    attachmentId = current.attachmentId,
                    status = "UPLOADED",
                    lastErrorCode = null,
                    serverFileId = dedupe.serverFileId,
                    serverLinkId = current.serverLinkId
                )
                // The row is re-read so later checks see the stored status, and it falls back to
                // the old object if the row has vanished.
                current = db.pendingAttachmentDao().findById(current.attachmentId) ?: current
            }
        }

        // A row that already has a server file only needs its status raised to UPLOADED. Any other
        // status is returned as it stands.
        if (current.serverFileId != null) {
            if (current.status == "PENDING" ||
                current.status == "UPLOADING"
            ) {
                db.pendingAttachmentDao().updateProgress(
                    attachmentId = current.attachmentId,
                    status = "UPLOADED",
                    lastErrorCode = null,
                    serverFileId = current.serverFileId,
                    serverLinkId = current.serverLinkId
                )
                current = db.pendingAttachmentDao().findById(current.attachmentId) ?: current
            }
            return current
        }

        // localPath is a bare file name resolved against attachmentsDir.
        val file = File(attachmentsDir, current.localPath)
        // A missing file is final: the row becomes ERROR_UPLOAD with FILE_MISSING and its server
        // ids are cleared.
        if (!file.isFile) {
            db.pendingAttachmentDao().updateProgress(
                attachmentId = current.attachmentId,
                status = "ERROR_UPLOAD",
                lastErrorCode = "FILE_MISSING",
                serverFileId = null,
                serverLinkId = null
            )
            return db.pendingAttachmentDao().findById(current.attachmentId) ?: current
        }

        // UPLOADING is stored before the request, so a run cut off mid-upload is reset to PENDING
        // by drain's first step.
        db.pendingAttachmentDao().updateProgress(
            attachmentId = current.attachmentId,
            status = "UPLOADING",
            lastErrorCode = null,
            serverFileId = null,
            serverLinkId = current.serverLinkId
        )

        // The whole file is read into memory inside the try. A read failure is therefore recorded
        // as NETWORK, like a transport failure, while other exception types propagate.
        val response = try {
            api.upload(
                "/files",
                token,
                fields = mapOf("family_id" to current.familyId.toString()),
                fileField = "file",
                fileName = current.localPath,
                bytes = file.readBytes(),
                mimeType = current.mimeType
            )
        } catch (_: IOException) {
            db.pendingAttachmentDao().updateProgress(
                attachmentId = current.attachmentId,
                status = "PENDING",
                lastErrorCode = "NETWORK",
                serverFileId = null,
                serverLinkId = current.serverLinkId
            )
            return db.pendingAttachmentDao().findById(current.attachmentId) ?: current
        }

        // decide maps the HTTP status to one of four outcomes, and each outcome writes its own
        // status and error code.
        return when (AttachmentSendRules.decide(response.status)) {
            AttachmentSendRules.Decision.SUCCESS -> {
                val serverFileId = parseDataId(response.body)
                // Only a positive data.id counts as an upload. A 2xx response without one keeps
                // the row PENDING with HTTP_<status>.
                if (serverFileId != null && serverFileId > 0) {
                    db.pendingAttachmentDao().updateProgress(
                        attachmentId = current.attachmentId,
                        status = "UPLOADED",
                        lastErrorCode = null,
                        serverFileId = serverFileId,
                        serverLinkId = current.serverLinkId
                    )
                    db.pendingAttachmentDao().findById(current.attachmentId) ?: current
                } else {
                    // Success response but data.id absent — re-schedule; do not mark done.
                    db.pendingAttachmentDao().updateProgress(
                        attachmentId = current.attachmentId,
                        status = "PENDING",
                        lastErrorCode = "HTTP_${response.status}",
                        serverFileId = null,
                        serverLinkId = current.serverLinkId
                    )
                    db.pendingAttachmentDao().findById(current.attachmentId) ?: current
                }
            }
            // On AUTH the row stays PENDING with HTTP_401, and null tells drain to stop.
            AttachmentSendRules.Decision.AUTH -> {
                db.pendingAttachmentDao().updateProgress(
                    attachmentId = current.attachmentId,
                    status = "PENDING",
                    lastErrorCode = "HTTP_401",
                    serverFileId = null,
                    serverLinkId = current.serverLinkId
                )
                null
            }
            // ERROR is final for the upload stage: drain skips ERROR_UPLOAD rows on later passes.
            AttachmentSendRules.Decision.ERROR -> {
                db.pendingAttachmentDao().updateProgress(
                    attachmentId = current.attachmentId,
                    status = "ERROR_UPLOAD",
                    lastErrorCode = "HTTP_${response.status}",
                    serverFileId = null,
                    serverLinkId = current.serverLinkId
                )
                db.pendingAttachmentDao().findById(current.attachmentId) ?: current
            }
            // RETRY keeps the row PENDING with the status code recorded, so the next drain tries
            // again.
            AttachmentSendRules.Decision.RETRY -> {
                db.pendingAttachmentDao().updateProgress(
                    attachmentId = current.attachmentId,
                    status = "PENDING",
                    lastErrorCode = "HTTP_${response.status}",
                    serverFileId = null,
                    serverLinkId = current.serverLinkId
                )
                db.pendingAttachmentDao().findById(current.attachmentId) ?: current
            }
        }
    }

    // ── bind stage ────────────────────────────────────────────────────────────

    /**
     * Binds file to entity. Returns updated row (DONE if fully bound), or null on 401.
     */
    private fun bindIfNeeded(api: ApiClient, token: String?, row: PendingAttachmentEntity): PendingAttachmentEntity? {
        // A row without a server file id is returned unchanged.
        val serverFileId = row.serverFileId ?: return row
        // The server id of the entity comes from the local thing or place table. A null or
        // non-positive id means the entity has not synced yet, so the row waits as UPLOADED with
        // ENTITY_NOT_SYNCED.
        val entityId = resolveServerEntityId(row.entityType, row.entityUuid)
        if (entityId == null || entityId <= 0) {
            db.pendingAttachmentDao().updateProgress(
                attachmentId = row.attachmentId,
                status = "UPLOADED",
                lastErrorCode = "ENTITY_NOT_SYNCED",
                serverFileId = serverFileId,
                serverLinkId = row.serverLinkId
            )
            return db.pendingAttachmentDao().findById(row.attachmentId) ?: row
        }

        // BINDING is stored before any network call, so an interrupted bind is reset to UPLOADED
        // by drain.
        db.pendingAttachmentDao().updateProgress(
            attachmentId = row.attachmentId,
            status = "BINDING",
            lastErrorCode = null,
            serverFileId = serverFileId,
            serverLinkId = row.serverLinkId
        )

        // Pre-check / idempotency: skip POST if link already exists.
        val lookup = findExistingLink(api, token, row, serverFileId, entityId)
        // A 401 on the lookup resets the row from BINDING to UPLOADED before null ends the pass.
        if (lookup.authRequired) {
            db.pendingAttachmentDao().updateProgress(
                attachmentId = row.attachmentId,
                status = "UPLOADED",
                lastErrorCode = "HTTP_401",
                serverFileId = serverFileId,
                serverLinkId = row.serverLinkId
            )
            return null
        }
        // An existing link with the same role completes the row without a POST. The returned copy
        // keeps the fields read before BINDING and sets only the link id and DONE.
        if (lookup.linkId != null) {
            complete(row.attachmentId)
            return row.copy(serverLinkId = lookup.linkId, status = "DONE")
        }

        val body = JSONObject()
            .put("file_id", serverFileId)
            .put("entity_type", row.entityType)
            .put("entity_id", entityId)
            .put("role", row.role)
            .toString()

        // On a network failure the row goes back to UPLOADED with NETWORK, and the next drain
        // repeats the lookup and POST.
        val response = try {
            api.request("POST", "/file-links", body, token)
        } catch (_: IOException) {
            db.pendingAttachmentDao().updateProgress(
                attachmentId = row.attachmentId,
                status = "UPLOADED",
                lastErrorCode = "NETWORK",
                serverFileId = serverFileId,
                serverLinkId = row.serverLinkId
            )
            return db.pendingAttachmentDao().findById(row.attachmentId) ?: row
        }

        return when (AttachmentSendRules.decide(response.status)) {
            // SUCCESS completes the row even when parseDataId finds no id, so the returned copy
            // may have a null serverLinkId.
            AttachmentSendRules.Decision.SUCCESS -> {
                val linkId = parseDataId(response.body)
                complete(row.attachmentId)
                row.copy(serverLinkId = linkId, status = "DONE")
            }
            AttachmentSendRules.Decision.AUTH -> {
                db.pendingAttachmentDao().updateProgress(
                    attachmentId = row.attachmentId,
                    status = "UPLOADED",
                    lastErrorCode = "HTTP_401",
                    serverFileId = serverFileId,
                    serverLinkId = row.serverLinkId
                )
                null
            }
            // A 401 on this second lookup is not reported; it counts as no link, so the row is
            // kept as UPLOADED with the POST's status code.
            AttachmentSendRules.Decision.RETRY -> {
                // Re-check for an existing link before keeping the row for retry.
                val lookupAfterPost = findExistingLink(api, token, row, serverFileId, entityId)
                if (lookupAfterPost.linkId != null) {
                    complete(row.attachmentId)
                    row.copy(serverLinkId = lookupAfterPost.linkId, status = "DONE")
                } else {
                    db.pendingAttachmentDao().updateProgress(
                        attachmentId = row.attachmentId,
                        status = "UPLOADED",
                        lastErrorCode = "HTTP_${response.status}",
                        serverFileId = serverFileId,
                        serverLinkId = row.serverLinkId
                    )
                    db.pendingAttachmentDao().findById(row.attachmentId) ?: row
                }
            }
            // ERROR_BIND is stored only when the second lookup finds no matching link. A 401 on
            // that lookup also counts as no link.
            AttachmentSendRules.Decision.ERROR -> {
                // Re-check for an existing link before marking a bind error.
                val lookupAfterPost = findExistingLink(api, token, row, serverFileId, entityId)
                if (lookupAfterPost.linkId != null) {
                    complete(row.attachmentId)
                    row.copy(serverLinkId = lookupAfterPost.linkId, status = "DONE")
                } else {
                    db.pendingAttachmentDao().updateProgress(
                        attachmentId = row.attachmentId,
                        status = "ERROR_BIND",
                        lastErrorCode = "HTTP_${response.status}",
                        serverFileId = serverFileId,
                        serverLinkId = row.serverLinkId
                    )
                    db.pendingAttachmentDao().findById(row.attachmentId) ?: row
                }
            }
        }
    }

    /**
     * linkId is set only for a matching link with a positive id. authRequired is set only for an
     * HTTP 401.
     */
    private data class LinkLookup(
        val linkId: Long? = null,
        val authRequired: Boolean = false
    )

    /**
     * Looks up an existing link for this file and entity that has the same role.
     */
    private fun findExistingLink(
        api: ApiClient,
        token: String?,
        row: PendingAttachmentEntity,
        serverFileId: Long,
        entityId: Long
    ): LinkLookup {
        /**
         * The server query filters by family, file, entity type and entity id. The role is
         * compared in the loop below.
         */
        val path =
            "/file-links?family_id=${row.familyId}&file_id=$serverFileId&entity_type=${row.entityType}&entity_id=$entityId"
        val response = try {
            api.request("GET", path, null, token)
        } catch (_: IOException) {
            // A transport failure counts as no link, so the caller goes on to POST or to record
            // the POST's result.
            return LinkLookup(linkId = null, authRequired = false)
        }
        if (response.status == 401) {
            return LinkLookup(linkId = null, authRequired = true)
        }
        /**
         * Any non-2xx status other than 401 also counts as no link.
         */
        if (response.status !in 200..299) {
            return LinkLookup(linkId = null, authRequired = false)
        }
        // A 2xx body that is not JSON counts as no link, like the other lookup failures.
        val data = try {
            JSONObject(response.body.ifBlank { "{}" }).optJSONArray("data")
        } catch (_: JSONException) {
            null
        } ?: return LinkLookup(null, authRequired = false)
        /**
         * Items that are not objects are skipped. The first item whose role equals the row's role
         * and whose id is positive is taken.
         */
        for (i in 0 until data.length()) {
            val item = data.optJSONObject(i) ?: continue
            if (item.optString("role") == row.role) {
                val linkId = item.optLong("id", 0L)
                if (linkId > 0) {
                    return LinkLookup(linkId = linkId, authRequired = false)
                }
            }
        }
        return LinkLookup(linkId = null, authRequired = false)
    }

    /**
     * complete removes a finished attachment: the queue row first, then its local file.
     */
    private fun complete(attachmentId: String) {
        val row = db.pendingAttachmentDao().findById(attachmentId)
        // The delete runs even if the read found nothing. The file is only deleted when a row was
        // found to supply its path.
        db.pendingAttachmentDao().deleteById(attachmentId)
        if (row != null) {
            // The row is read before the delete so its localPath is still known; the local file is
            // removed only after the queue row is gone.
            File(attachmentsDir, row.localPath).delete()
        }
    }

    /**
     * Any entity type other than thing or place yields null, which bindIfNeeded treats as not
     * synced.
     */
    private fun resolveServerEntityId(entityType: String, entityUuid: String): Long? {
        return when (entityType) {
            "thing" -> db.thingDao().findByUuidOrId(entityUuid)?.id
            "place" -> db.placeDao().findByUuidOrId(entityUuid)?.id
            else -> null
        }
    }

    /**
     * localPath, sha256, mimeType and serverLinkId are left out. Null error codes and file ids
     * become JSON null.
     */
    private fun toJson(row: PendingAttachmentEntity): JSONObject {
        return JSONObject()
            .put("attachment_id", row.attachmentId)
            .put("family_id", row.familyId)
            .put("entity_type", row.entityType)
            .put("entity_uuid", row.entityUuid)
            .put("role", row.role)
            .put("status", row.status)
            .put("last_error_code", row.lastErrorCode ?: JSONObject.NULL)
            .put("server_file_id", row.serverFileId ?: JSONObject.NULL)
            .put("created_at", row.createdAt)
    }

    companion object {
        /**
         * The pattern accepts only the 8-4-4-4-12 hex grouping, in either letter case.
         */
        private val uuidPattern = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",
            RegexOption.IGNORE_CASE
        )

        fun normalizeAttachmentId(raw: String?): String {
            val trimmed = raw?.trim().orEmpty()
            if (trimmed.isEmpty()) return UUID.randomUUID().toString()
            require(uuidPattern.matches(trimmed)) { "attachment_id must be a UUID" }
            return trimmed.lowercase(Locale.ROOT)
        }

        /**
         * For data-URL input, everything up to and including the first "base64," is dropped, so
         * "data:image/png;base64,AAAA" decodes "AAAA". All whitespace is removed before decoding.
         */
        internal fun decodeBase64(raw: String?): ByteArray {
            val trimmed = raw?.trim().orEmpty()
            require(trimmed.isNotEmpty()) { "base64 is required" }
            val payload = if (trimmed.contains("base64,")) {
                trimmed.substringAfter("base64,")
            } else {
                trimmed
            }.replace("\\s".toRegex(), "")
            // The basic decoder rejects URL-safe characters. Its error is replaced by a fixed
            // message so the caller gets the same IllegalArgumentException text.
            return try {
                Base64.getDecoder().decode(payload)
            } catch (_: IllegalArgumentException) {
                throw IllegalArgumentException("base64 is invalid")
            }
        }

        /**
         * Each signed byte is formatted as two lowercase hex digits, so the result is always 64
         * characters long.
         */
        internal fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            return digest.joinToString(separator = "") { "%02x".format(it) }
        }

        /** Strict: only JSON Number or positive integer String. */
        fun parseLong(raw: Any?): Long? {
            if (raw == null || raw == JSONObject.NULL) return null
            val value = when (raw) {
                is Number -> raw.toLong()
                is String -> raw.trim().toLongOrNull()
                else -> null
            }
            return value?.takeIf { it > 0 }
        }

        /** API returns { "data": { "id": N } } — parse strictly, no optString fallback. */
        internal fun parseDataId(body: String): Long? {
            return try {
                val json = JSONObject(body.ifBlank { "{}" })
                val data = json.optJSONObject("data") ?: return null
                val id = data.optLong("id", 0L)
                id.takeIf { it > 0 }
            } catch (_: Exception) {
                null
            }
        }
    }
}
