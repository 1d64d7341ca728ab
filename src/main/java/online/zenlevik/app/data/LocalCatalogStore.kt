/*
 * Keeps a local catalog of things and places in the database and keeps it in step with a server
 * through an outbox of pending operations. Each local edit writes the entity row and its outbox
 * row in one transaction and is answered at once as PENDING. pushOutbox sends the open outbox rows
 * to /sync/push, marking them SYNCING first, and then applies the result for each operation.
 * pullChanges pages through /sync/changes from a stored cursor and skips any entity that still has
 * open outbox rows. runBackgroundSync runs push before pull and turns exceptions into a
 * SyncCycleOutcome plus a status in the sync meta row. A conflict stays in the outbox until
 * resolveConflict removes it, applying the server snapshot first when the server side is chosen.
 */
package online.zenlevik.app.data

import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.UUID
import online.zenlevik.app.auth.ApiClient
import online.zenlevik.app.sync.SyncCycleOutcome
import org.json.JSONArray
import org.json.JSONObject

/**
 * onOutboxChanged is called only after a committed transaction that inserted an outbox row. When
 * fileCatalog is null, entity JSON carries no file data and bootstrap skips file hydration.
 */
class LocalCatalogStore(
    private val db: ZenlevikDatabase,
    private val onOutboxChanged: (() -> Unit)? = null,
    private val fileCatalog: FileCatalogStore? = null,
) {
    /** Receives bridge events emitted by this store. */
    var bridgeEventSink: ((event: String, payload: JSONObject) -> Unit)? = null

    /**
     * Thrown on HTTP 401 from push, pull or bootstrap paging, and when file hydration reports that
     * auth is required; runBackgroundSync maps it to AuthRequired.
     */
    class UnauthorizedException : Exception("Unauthenticated")
    class ForbiddenSyncException(message: String) : Exception(message)
    /**
     * Built from the body of a 409 on /sync/changes, keeping the server's code and needs_full_sync
     * flag. runBackgroundSync maps it to Failure rather than Retry, so it is not retried
     * automatically.
     */
    class CursorInvalidException(val code: String = "SYNC_CURSOR_INVALID", message: String, val needsFullSync: Boolean = true) : Exception(message)
    class NotFoundException(message: String) : Exception(message)

    /**
     * Thrown for network IOExceptions and HTTP 5xx during push and pull; runBackgroundSync maps it
     * to Retry. Push moves the affected rows back to PENDING before throwing it.
     */
    class RetryableSyncException(message: String, cause: Throwable? = null) : Exception(message, cause)


    fun thingCount(): Int = db.thingDao().count()

    fun placeCount(): Int = db.placeDao().count()

    /**
     * Both downloads finish before the transaction opens, so a failed page throws and leaves the
     * local tables unchanged. A null or blank token throws before any request is made.
     */
    fun bootstrap(api: ApiClient, token: String?): BootstrapStats {
        if (token.isNullOrBlank()) throw IllegalStateException("Not authenticated")

        /**
         * Page sizes are 100 for things and 200 for places. fetchAllPages makes at most 20
         * requests per resource, and an IOException from a request here passes through unwrapped.
         */
        val things = fetchAllPages(api, token, "things", 100) { CatalogJsonMapper.parseThingList(it) }
        val places = fetchAllPages(api, token, "places", 200) { CatalogJsonMapper.parsePlaceList(it) }

        var keptLocalThings = 0
        var keptLocalPlaces = 0
        db.runInTransaction {
            // Drop synced rows before applying the server snapshot; the rows left are counted as preserved.
            db.thingDao().deleteSyncedActive()
            // Each count is taken after the delete and before the upsert, so it counts only the
            // rows the delete left behind, not the downloaded ones.
            keptLocalThings = db.thingDao().count()
            db.placeDao().deleteSynced()
            keptLocalPlaces = db.placeDao().count()
            if (things.isNotEmpty()) db.thingDao().upsertAll(things)
            if (places.isNotEmpty()) db.placeDao().upsertAll(places)
        }
        /**
         * File hydration runs after the catalog transaction has committed. An auth failure there
         * therefore throws while the new catalog rows are already in place.
         */
        val filesOutcome = fileCatalog?.hydrate(api, token)
        if (filesOutcome?.authRequired == true) throw UnauthorizedException()
        return BootstrapStats(
            things = things.size,
            places = places.size,
            preservedLocalThings = keptLocalThings,
            preservedLocalPlaces = keptLocalPlaces,
            openOutbox = db.outboxDao().openCount(),
        )
    }

    /**
     * A null or blank query lists every row; any other query is trimmed and passed to search. Each
     * row then costs its own outbox query, made through entityOutboxStatus.
     */
    fun listThings(query: String?): JSONObject {
        val q = query?.trim().orEmpty()
        val rows = if (q.isEmpty()) db.thingDao().listAll() else db.thingDao().search(q)
        return wrapList(rows.map { thingJson(it, entityOutboxStatus("thing", it.uuid)) })
    }

    fun getThing(idOrUuid: String): JSONObject? {
        val entity = db.thingDao().findByUuidOrId(idOrUuid.trim()) ?: return null
        // A tombstoned thing is reported exactly like a missing one, by returning null. getPlace
        // makes no such check and returns any row it finds.
        if (entity.locallyDeletedAt != null) return null
        return JSONObject().put(
            "data",
            thingJson(entity, entityOutboxStatus("thing", entity.uuid)),
        )
    }

    fun listPlaces(query: String?): JSONObject {
        val q = query?.trim().orEmpty()
        val rows = if (q.isEmpty()) db.placeDao().listAll() else db.placeDao().search(q)
        return wrapList(rows.map { placeJson(it, entityOutboxStatus("place", it.uuid)) })
    }

    fun getPlace(idOrUuid: String): JSONObject? {
        val entity = db.placeDao().findByUuidOrId(idOrUuid.trim()) ?: return null
        return JSONObject().put(
            "data",
            placeJson(entity, entityOutboxStatus("place", entity.uuid)),
        )
    }

    /**
     * The name is trimmed and must not be empty. The place reference prefers place_uuid and falls
     * back to place_id only when place_uuid is blank; a null params object ends up as an empty
     * reference and throws.
     */
    fun createThing(params: JSONObject?): JSONObject {
        val name = params?.optString("name")?.trim().orEmpty()
        if (name.isEmpty()) throw IllegalArgumentException("name is required")
        val placeRef = params?.optString("place_uuid")?.trim()?.ifEmpty {
            params.optString("place_id")?.trim()
        }.orEmpty()
        if (placeRef.isEmpty()) throw IllegalArgumentException("place_uuid or place_id is required")
        val place = db.placeDao().findByUuidOrId(placeRef)
            ?: throw NotFoundException("Place not found locally")

        // A caller may supply the uuid, otherwise a random one is generated. A uuid that matches
        // an existing thing is rejected, whether or not that row is tombstoned.
        val uuid = params?.optString("uuid")?.trim().orEmpty().ifEmpty { UUID.randomUUID().toString() }
        if (db.thingDao().findByUuidOrId(uuid) != null) {
            throw IllegalArgumentException("Thing uuid already exists locally")
        }

        // org.json's isNull is true for an absent key as well as an explicit null, so both cases
        // give null notes.
        val notes = if (params?.isNull("notes") == false) params.optString("notes") else null
        // A positive family_id in params wins; otherwise the place's family is used. For example,
        // family_id 0 with place.familyId 7 gives 7, and both 0 throws.
        val familyId = when {
            params != null && !params.isNull("family_id") && params.optLong("family_id") > 0L ->
                params.optLong("family_id")
            place.familyId > 0L -> place.familyId
            else -> throw IllegalArgumentException("family_id is required")
        }

        // The local id is derived from the current smallest thing id. The result is always
        // reported as PENDING, regardless of what the mutation contains.
        val mutation = ThingMutations.create(
            localId = ThingMutations.nextLocalId(db.thingDao().minId()),
            uuid = uuid,
            familyId = familyId,
            place = place,
            name = name,
            notes = notes,
            changedAt = Instant.now().toString(),
        )
        persistThingMutation(mutation)
        return JSONObject().put("data", thingJson(mutation.thing, "PENDING"))
    }

    fun updateThing(params: JSONObject?): JSONObject {
        // A non-blank id wins over uuid. Both are trimmed and matched by findByUuidOrId.
        val idOrUuid = params?.optString("id")?.trim().orEmpty()
            .ifEmpty { params?.optString("uuid")?.trim().orEmpty() }
        if (idOrUuid.isEmpty()) throw IllegalArgumentException("id or uuid is required")
        val existing = db.thingDao().findByUuidOrId(idOrUuid)
            ?: throw NotFoundException("Thing not found locally")
        // A tombstoned thing cannot be updated and is reported as not found.
        if (existing.locallyDeletedAt != null) throw NotFoundException("Thing not found locally")

        // An absent or null name passes null to the mutation. Notes separate three cases: an
        // absent key gives null, an explicit JSON null gives an empty string, and any other value
        // passes through.
        val name = if (params?.has("name") == true && !params.isNull("name")) {
            params.optString("name")
        } else null
        val notes = when {
            params?.has("notes") != true -> null
            params.isNull("notes") -> ""
            else -> params.optString("notes")
        }

        val mutation = ThingMutations.update(existing, name, notes, Instant.now().toString())
        persistThingMutation(mutation)
        return JSONObject().put("data", thingJson(mutation.thing, "PENDING"))
    }

    /**
     * Uses the same id-or-uuid lookup and tombstone check as updateThing. The target place must
     * already exist locally, or a NotFoundException is thrown.
     */
    fun moveThing(params: JSONObject?): JSONObject {
        val idOrUuid = params?.optString("id")?.trim().orEmpty()
            .ifEmpty { params?.optString("uuid")?.trim().orEmpty() }
        if (idOrUuid.isEmpty()) throw IllegalArgumentException("id or uuid is required")
        val existing = db.thingDao().findByUuidOrId(idOrUuid)
            ?: throw NotFoundException("Thing not found locally")
        if (existing.locallyDeletedAt != null) throw NotFoundException("Thing not found locally")

        val targetRef = params?.optString("place_uuid")?.trim().orEmpty()
            .ifEmpty { params?.optString("place_id")?.trim().orEmpty() }
        if (targetRef.isEmpty()) throw IllegalArgumentException("place_uuid or place_id is required")
        val targetPlace = db.placeDao().findByUuidOrId(targetRef)
            ?: throw NotFoundException("Place not found locally")

        val mutation = ThingMutations.move(existing, targetPlace, Instant.now().toString())
        persistThingMutation(mutation)
        return JSONObject().put("data", thingJson(mutation.thing, "PENDING"))
    }

    fun deleteThing(params: JSONObject?): JSONObject {
        val idOrUuid = params?.optString("id")?.trim().orEmpty()
            .ifEmpty { params?.optString("uuid")?.trim().orEmpty() }
        if (idOrUuid.isEmpty()) throw IllegalArgumentException("id or uuid is required")
        val existing = db.thingDao().findByUuidOrId(idOrUuid)
            ?: throw NotFoundException("Thing not found locally")
        // Deleting an already tombstoned thing succeeds without touching the outbox or notifying
        // anyone.
        if (existing.locallyDeletedAt != null) {
            return JSONObject().put("ok", true).put("collapsed", false).put("already_deleted", true)
        }

        val openOps = db.outboxDao().openForEntity("thing", existing.uuid)
        // An open create for this uuid means the server may never have seen the thing.
        // ThingMutations.delete receives that flag, and may return no outbox row and report
        // collapsedUnsyncedCreate.
        val hasUnsyncedCreate = openOps.any { it.operationType == "create" }
        val mutation = ThingMutations.delete(existing, hasUnsyncedCreate, Instant.now().toString())
        // Inside one transaction, every open outbox row for the thing is removed, the new thing
        // row is written, and the delete operation is inserted if there is one. Earlier pending
        // updates or moves are dropped in favour of the delete.
        db.runInTransaction {
            db.outboxDao().deleteOpenForEntity("thing", existing.uuid)
            db.thingDao().upsert(mutation.thing)
            mutation.outbox?.let { db.outboxDao().insert(it) }
        }
        // The sync_status in the reply is PENDING only when a delete operation was queued, and
        // JSON null otherwise.
        if (mutation.outbox != null) notifyOutboxChanged()
        return JSONObject()
            .put("ok", true)
            .put("collapsed", mutation.collapsedUnsyncedCreate)
            .put("uuid", existing.uuid)
            .put(
                "sync_status",
                if (mutation.outbox != null) "PENDING" else JSONObject.NULL,
            )
    }

    fun createPlace(params: JSONObject?): JSONObject {
        val name = params?.optString("name")?.trim().orEmpty()
        if (name.isEmpty()) throw IllegalArgumentException("name is required")

        // parent_uuid is preferred and parent_id is used only when it is blank. No reference means
        // a root place, but a reference that matches nothing throws.
        val parentRef = params?.optString("parent_uuid")?.trim().orEmpty()
            .ifEmpty { params?.optString("parent_id")?.trim().orEmpty() }
        val parent = if (parentRef.isEmpty()) null else {
            db.placeDao().findByUuidOrId(parentRef)
                ?: throw NotFoundException("Parent place not found locally")
        }

        // The anchor used to infer home and family is the parent, or else the first row listAll
        // returns. With no parent and no local places at all, creation is refused.
        val anchor = parent ?: db.placeDao().listAll().firstOrNull()
            ?: throw IllegalArgumentException("No local places to infer home/family; bootstrap first")

        // Explicit positive ids win over the anchor's. For example, no home_id with a parent whose
        // homeId is 3 gives 3, and no usable value anywhere throws.
        val homeId = when {
            params != null && !params.isNull("home_id") && params.optLong("home_id") > 0L ->
                params.optLong("home_id")
            anchor.homeId > 0L -> anchor.homeId
            else -> throw IllegalArgumentException("home_id is required")
        }
        val familyId = when {
            params != null && !params.isNull("family_id") && params.optLong("family_id") > 0L ->
                params.optLong("family_id")
            anchor.familyId > 0L -> anchor.familyId
            else -> throw IllegalArgumentException("family_id is required")
        }

        // This check can only fail when an explicit home_id differs from the parent's home. An
        // inferred homeId always equals the parent's.
        if (parent != null && parent.homeId != homeId) {
            throw IllegalArgumentException("parent must belong to the same home")
        }

        val uuid = params?.optString("uuid")?.trim().orEmpty().ifEmpty { UUID.randomUUID().toString() }
        if (db.placeDao().findByUuidOrId(uuid) != null) {
            throw IllegalArgumentException("Place uuid already exists locally")
        }

        // Because isNull is also true for absent keys, a missing description or label_code becomes
        // null.
        val description = if (params?.isNull("description") == false) params.optString("description") else null
        val labelCode = if (params?.isNull("label_code") == false) params.optString("label_code") else null

        val mutation = PlaceMutations.create(
            localId = PlaceMutations.nextLocalId(db.placeDao().minId()),
            uuid = uuid,
            familyId = familyId,
            homeId = homeId,
            parent = parent,
            name = name,
            description = description,
            labelCode = labelCode,
            changedAt = Instant.now().toString(),
        )
        persistPlaceMutation(mutation)
        return JSONObject().put("data", placeJson(mutation.place, "PENDING"))
    }

    /**
     * Unlike the thing operations, a place has no tombstone check here, so any row that is found
     * can be updated.
     */
    fun updatePlace(params: JSONObject?): JSONObject {
        val idOrUuid = params?.optString("id")?.trim().orEmpty()
            .ifEmpty { params?.optString("uuid")?.trim().orEmpty() }
        if (idOrUuid.isEmpty()) throw IllegalArgumentException("id or uuid is required")
        val existing = db.placeDao().findByUuidOrId(idOrUuid)
            ?: throw NotFoundException("Place not found locally")

        // description and label_code follow the same three-way rule as thing notes: absent gives
        // null, explicit null gives an empty string, and anything else is kept.
        val name = if (params?.has("name") == true && !params.isNull("name")) params.optString("name") else null
        val description = when {
            params?.has("description") != true -> null
            params.isNull("description") -> ""
            else -> params.optString("description")
        }
        val labelCode = when {
            params?.has("label_code") != true -> null
            params.isNull("label_code") -> ""
            else -> params.optString("label_code")
        }

        // When clear_parent is true, any parent reference is ignored and not looked up.
        // clearParent is then passed to PlaceMutations.update along with a null parent.
        val clearParent = params?.optBoolean("clear_parent", false) ?: false
        val parentRef = params?.optString("parent_uuid")?.trim().orEmpty()
            .ifEmpty { params?.optString("parent_id")?.trim().orEmpty() }
        val parent = if (clearParent || parentRef.isEmpty()) null else {
            db.placeDao().findByUuidOrId(parentRef)
                ?: throw NotFoundException("Parent place not found locally")
        }

        val mutation = PlaceMutations.update(
            existing = existing,
            name = name,
            description = description,
            labelCode = labelCode,
            parent = parent,
            clearParent = clearParent,
            changedAt = Instant.now().toString(),
        )
        persistPlaceMutation(mutation)
        return JSONObject().put("data", placeJson(mutation.place, "PENDING"))
    }

    fun pushOutbox(api: ApiClient, token: String?): JSONObject {
        if (token.isNullOrBlank()) throw IllegalStateException("Not authenticated")

        // Rows left in SYNCING by an interrupted earlier push are reset first, so they are picked
        // up again by listPushable.
        db.outboxDao().requeueSyncingToPending()
        val pending = db.outboxDao().listPushable()
        if (pending.isEmpty()) {
            return JSONObject().put("ok", true).put("pushed", 0).put("results", JSONArray())
        }

        // Rows are marked SYNCING one at a time and outside any transaction, before the request is
        // sent.
        for (op in pending) {
            db.outboxDao().updateStatus(op.operationId, "SYNCING", null)
        }

        val operations = JSONArray()
        for (op in pending) {
            // An unparsable payload is sent as an empty object, and a base that fails to parse is
            // left out of the row. Every row goes out with status PENDING.
            val payload = try {
                JSONObject(op.payloadJson)
            } catch (_: Exception) {
                JSONObject()
            }
            val row = JSONObject()
                .put("operation_id", op.operationId)
                .put("entity_uuid", op.entityUuid)
                .put("entity_type", op.entityType)
                .put("operation_type", op.operationType)
                .put("base_version", op.baseVersion)
                .put("changed_at", op.changedAt)
                .put("payload", payload)
                .put("status", "PENDING")
            val baseJson = op.baseJson?.trim().orEmpty()
            if (baseJson.isNotEmpty()) {
                try {
                    row.put("base", JSONObject(baseJson))
                } catch (_: Exception) {
                }
            }
            operations.put(row)
        }

        val response = try {
            api.request(
                method = "POST",
                path = "/sync/push",
                body = JSONObject().put("operations", operations).toString(),
                token = token,
            )
        } catch (e: IOException) {
            // A network failure puts every row sent back to PENDING, so the next push retries it.
            requeuePushableToPending(pending.map { it.operationId })
            throw RetryableSyncException(e.message ?: "Network error", e)
        }

        if (response.status == 401) {
            // On 401 the rows are also reset to PENDING, so they survive until the user signs in
            // again.
            requeuePushableToPending(pending.map { it.operationId })
            throw UnauthorizedException()
        }

        // On 403 every row sent is marked ERROR with code HTTP_403 instead of being requeued.
        if (response.status == 403) {
            for (op in pending) {
                db.outboxDao().updateStatus(op.operationId, "ERROR", "HTTP_403")
            }
            throw ForbiddenSyncException("sync/push forbidden")
        }

        if (response.status in 500..599) {
            requeuePushableToPending(pending.map { it.operationId })
            throw RetryableSyncException("sync/push failed: HTTP ${response.status}")
        }

        // Any other non-2xx status marks the rows ERROR with the status in the code. For example,
        // 422 gives HTTP_422, and then an IllegalStateException is thrown.
        if (response.status !in 200..299) {
            for (op in pending) {
                db.outboxDao().updateStatus(op.operationId, "ERROR", "HTTP_${response.status}")
            }
            throw IllegalStateException("sync/push failed: HTTP ${response.status}")
        }

        // All results are applied in one transaction. A blank body or a missing results array
        // applies nothing, so the rows stay SYNCING until the next push resets them at its start.
        val results = JSONObject(response.body.ifBlank { "{}" }).optJSONArray("results") ?: JSONArray()
        db.runInTransaction {
            for (i in 0 until results.length()) {
                applyPushResult(results.optJSONObject(i) ?: continue)
            }
        }

        // pushed is the number of operations sent, not the number the server accepted.
        return JSONObject()
            .put("ok", true)
            .put("pushed", pending.size)
            .put("results", results)
    }

    /**
     * Pushes the outbox, then pulls changes, recording the run status in the sync meta row.
     */
    fun runBackgroundSync(api: ApiClient, token: String?): SyncCycleOutcome {
        // A blank token records auth_required without sending any request.
        if (token.isNullOrBlank()) {
            writeSyncRunStatus("auth_required", "Not authenticated")
            return SyncCycleOutcome.AuthRequired
        }
        writeSyncRunStatus("running", null)
        // The pull runs only when the push did not throw. Only a full pass records ok.
        return try {
            pushOutbox(api, token)
            pullChanges(api, token)
            writeSyncRunStatus("ok", null)
            SyncCycleOutcome.Success
        } catch (_: UnauthorizedException) {
            writeSyncRunStatus("auth_required", "Unauthenticated")
            SyncCycleOutcome.AuthRequired
        } catch (e: ForbiddenSyncException) {
            writeSyncRunStatus("error", e.message)
            SyncCycleOutcome.Failure(e.message ?: "Forbidden")
        } catch (e: CursorInvalidException) {
            writeSyncRunStatus("error", e.message)
            SyncCycleOutcome.Failure(e.message ?: "Invalid cursor")
        } catch (e: RetryableSyncException) {
            writeSyncRunStatus("error", e.message)
            SyncCycleOutcome.Retry(e.message ?: "Retry")
        } catch (e: IOException) {
            writeSyncRunStatus("error", e.message)
            SyncCycleOutcome.Retry(e.message ?: "Network error")
        } catch (e: Exception) {
            writeSyncRunStatus("error", e.message)
            SyncCycleOutcome.Failure(e.message ?: "Sync failed")
        }
    }

    /** Bridge `sync.status`: last run status, message and the number of open conflicts. */
    fun getSyncStatus(): JSONObject {
        // The status comes from the single sync meta row, and conflicts counts the open CONFLICT
        // rows.
        val meta = db.syncMetaDao().get()
        // A missing meta row, or a status that is not in SyncRunStatus.ALL, is reported as idle.
        val status = meta?.syncStatus?.takeIf { it in SyncRunStatus.ALL } ?: "idle"
        return JSONObject()
            .put("status", status)
            .put("message", meta?.syncMessage ?: JSONObject.NULL)
            .put("updated_at", meta?.syncUpdatedAt ?: JSONObject.NULL)
            .put("conflicts", db.outboxDao().listConflicts().size)
    }

    /** Open conflicts with their local and server projections. */
    fun getConflicts(): JSONObject {
        val rows = db.outboxDao().listConflicts()
        val list = JSONArray()
        for (op in rows) {
            // Only the table that matches entityType is searched, so the other projection argument
            // is always null.
            val thing = if (op.entityType == "thing") {
                db.thingDao().findByUuidOrId(op.entityUuid)
            } else null
            val place = if (op.entityType == "place") {
                db.placeDao().findByUuidOrId(op.entityUuid)
            } else null
            val local = ConflictResolver.buildLocalProjection(op.entityType, thing, place)
            // The stored server snapshot is returned as JSON null when it is blank or does not
            // parse.
            val serverRaw = op.conflictServerJson?.trim().orEmpty()
            val server = if (serverRaw.isEmpty()) {
                JSONObject.NULL
            } else {
                try {
                    JSONObject(serverRaw)
                } catch (_: Exception) {
                    JSONObject.NULL
                }
            }
            val detail = parseConflictDetail(op.conflictDetailJson)
            list.put(
                JSONObject()
                    .put("operation_id", op.operationId)
                    .put("entity_uuid", op.entityUuid)
                    .put("entity_type", op.entityType)
                    .put("operation_type", op.operationType)
                    .put("error_code", op.lastErrorCode ?: JSONObject.NULL)
                    .put("local", local ?: JSONObject.NULL)
                    .put("server", server)
                    .apply {
                        // Detail fields are copied only when present in the stored detail. A
                        // non-array or non-object value is replaced with an empty one.
                        if (detail != null) {
                            if (detail.has("conflict_reason")) {
                                put("conflict_reason", detail.optString("conflict_reason"))
                            }
                            if (detail.has("conflict_fields")) {
                                put("conflict_fields", detail.optJSONArray("conflict_fields") ?: JSONArray())
                            }
                            if (detail.has("field_diff")) {
                                put("field_diff", detail.optJSONObject("field_diff") ?: JSONObject())
                            }
                        }
                    },
            )
        }
        return JSONObject().put("data", list)
    }

    /** Resolves a conflicted outbox operation with the given choice. */
    fun resolveConflict(params: JSONObject?): JSONObject {
        val operationId = params?.optString("operation_id")?.trim().orEmpty()
        val choice = params?.optString("choice")?.trim().orEmpty()
        if (operationId.isEmpty()) throw IllegalArgumentException("operation_id is required")
        if (choice.isEmpty()) throw IllegalArgumentException("choice is required")

        val conflict = db.outboxDao().findById(operationId)
            ?: throw NotFoundException("Conflict not found")
        // Only operations that are currently in CONFLICT can be resolved. Any other status is
        // rejected before ConflictResolver is called.
        if (conflict.status != "CONFLICT") {
            throw IllegalArgumentException("Operation is not in CONFLICT")
        }

        val thing = if (conflict.entityType == "thing") {
            db.thingDao().findByUuidOrId(conflict.entityUuid)
        } else null
        val place = if (conflict.entityType == "place") {
            db.placeDao().findByUuidOrId(conflict.entityUuid)
        } else null

        // ConflictResolver receives the choice as given; the lowercased copy is used only for the
        // server check and the reply.
        val resolved = ConflictResolver.resolve(
            conflict = conflict,
            choice = choice,
            localThing = thing,
            localPlace = place,
            changedAt = Instant.now().toString(),
        )

        val normalizedChoice = choice.lowercase()
        // Applying the server snapshot, removing the conflicted operation and inserting any
        // replacement all happen in one transaction, so a failure leaves the conflict as it was.
        db.runInTransaction {
            if (normalizedChoice == "server") {
                applyServerSnapshot(conflict.entityType, conflict.conflictServerJson)
            }
            db.outboxDao().deleteById(resolved.removedOperationId)
            resolved.newOutbox?.let { db.outboxDao().insert(it) }
        }

        // Listeners are notified only when a replacement operation was queued.
        if (resolved.newOutbox != null) notifyOutboxChanged()

        return JSONObject().put("ok", true).put("choice", normalizedChoice)
    }

    fun markSyncEnqueued() {
        writeSyncRunStatus("running", null)
    }

    /**
     * The cursor is carried over while status, message and timestamp are replaced. pullChanges
     * does the reverse, so neither writer overwrites the other's fields.
     */
    private fun writeSyncRunStatus(status: String, message: String?) {
        val existing = db.syncMetaDao().get()
        db.syncMetaDao().upsert(
            SyncMetaEntity(
                changesCursor = existing?.changesCursor,
                syncStatus = status,
                syncMessage = message,
                syncUpdatedAt = Instant.now().toString(),
            ),
        )
    }

    private fun requeuePushableToPending(operationIds: List<String>) {
        for (operationId in operationIds) {
            db.outboxDao().updateStatus(operationId, "PENDING", null)
        }
    }

    private fun notifyOutboxChanged() {
        onOutboxChanged?.invoke()
    }

    private fun emitBridgeEvent(event: String, payload: JSONObject) {
        bridgeEventSink?.invoke(event, payload)
    }

    /**
     * Returns null for blank or malformed detail text, so callers treat both the same as no
     * detail.
     */
    private fun parseConflictDetail(raw: String?): JSONObject? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        return try {
            JSONObject(text)
        } catch (_: Exception) {
            null
        }
    }

    // --- Pull sync -----------------------------------------------------------

    fun pullChanges(api: ApiClient, token: String?): JSONObject {
        if (token.isNullOrBlank()) throw IllegalStateException("Not authenticated")

        var hasMore = true
        var requests = 0
        var pages = 0
        var applied = 0

        // At most 50 requests are made per call. The cursor is reread from the meta row on each
        // pass, so every page starts where the previous committed page left off.
        while (hasMore && requests < 50) {
            requests++
            val path = buildChangesPath(db.syncMetaDao().get()?.changesCursor)
            val response = try {
                api.request("GET", path, null, token)
            } catch (e: IOException) {
                throw RetryableSyncException(e.message ?: "Network error", e)
            }

            if (response.status == 401) throw UnauthorizedException()
            if (response.status == 403) throw ForbiddenSyncException("sync/changes forbidden")
            // A 409 body supplies the code, message and needs_full_sync flag. Missing values
            // default to SYNC_CURSOR_INVALID, Invalid sync cursor and true.
            if (response.status == 409) {
                val parsed = JSONObject(response.body.ifBlank { "{}" })
                throw CursorInvalidException(
                    code = parsed.optString("code").trim().ifEmpty { "SYNC_CURSOR_INVALID" },
                    message = parsed.optString("message").trim().ifEmpty { "Invalid sync cursor" },
                    needsFullSync = parsed.optBoolean("needs_full_sync", true),
                )
            }
            if (response.status in 500..599) {
                throw RetryableSyncException("sync/changes failed: HTTP ${response.status}")
            }
            if (response.status !in 200..299) {
                throw IllegalStateException("sync/changes failed: HTTP ${response.status}")
            }

            val root = JSONObject(response.body.ifBlank { "{}" })
            val changes = root.optJSONArray("changes") ?: JSONArray()
            // A null or blank next_cursor leaves the stored cursor unchanged; the loop then stops
            // only when has_more is false or the request cap is reached.
            val nextCursor = if (root.isNull("next_cursor")) null else root.optString("next_cursor").trim().takeIf { it.isNotEmpty() }
            hasMore = root.optBoolean("has_more", false)

            // The page's changes and the new cursor commit together, so the cursor never moves
            // past changes that were not applied.
            db.runInTransaction {
                for (i in 0 until changes.length()) {
                    applyRemoteChange(changes.optJSONObject(i) ?: continue)
                }
                if (nextCursor != null) {
                    val existing = db.syncMetaDao().get()
                    db.syncMetaDao().upsert(
                        SyncMetaEntity(
                            changesCursor = nextCursor,
                            syncStatus = existing?.syncStatus ?: "idle",
                            syncMessage = existing?.syncMessage,
                            syncUpdatedAt = existing?.syncUpdatedAt,
                        ),
                    )
                }
            }

            pages++
            applied += changes.length()
        }

        return JSONObject()
            .put("ok", true)
            .put("pages", pages)
            .put("applied", applied)
            .put("has_more", false)
    }

    /**
     * A blank cursor requests the first page. Otherwise the cursor is form-encoded; for example,
     * a/b becomes cursor=a%2Fb.
     */
    private fun buildChangesPath(cursor: String?): String {
        val encodedCursor = if (cursor.isNullOrBlank()) {
            ""
        } else {
            URLEncoder.encode(cursor, StandardCharsets.UTF_8)
        }

        return if (encodedCursor.isEmpty()) {
            "/sync/changes?limit=100"
        } else {
            "/sync/changes?cursor=$encodedCursor&limit=100"
        }
    }

    private fun applyRemoteChange(change: JSONObject) {
        val entityType = change.optString("entity_type").trim()
        val entityUuid = change.optString("entity_uuid").trim()
        // A missing version reads as 0 and a missing deleted flag as false, before SyncChangeRules
        // decides whether to apply.
        val version = change.optInt("version", 0)
        val deleted = change.optBoolean("deleted", false)
        // Changes without a uuid, and entity types other than thing and place, are skipped. Each
        // change costs one query for the open-outbox uuid set.
        if (entityUuid.isEmpty()) return
        // An entity with open outbox operations keeps its local copy; push and conflict resolution
        // settle it with the server.
        if (entityUuid in pendingUuids(entityType)) return

        when (entityType) {
            "thing" -> applyThingRemoteChange(entityUuid, version, deleted, change.optJSONObject("data"))
            "place" -> applyPlaceRemoteChange(entityUuid, version, deleted, change.optJSONObject("data"))
        }
    }

    private fun applyThingRemoteChange(entityUuid: String, version: Int, deleted: Boolean, data: JSONObject?) {
        val existing = db.thingDao().findByUuidOrId(entityUuid)
        // SyncChangeRules.shouldApply weighs the local version and tombstone against the incoming
        // version and delete flag. When it declines, the local row is left untouched.
        if (!SyncChangeRules.shouldApply(
                localVersion = existing?.version,
                changeVersion = version,
                deleted = deleted,
                locallyDeleted = existing?.locallyDeletedAt != null,
            )
        ) {
            return
        }

        // A server delete keeps the row as a tombstone carrying the new version, and any earlier
        // tombstone time is kept. A delete for an unknown uuid does nothing.
        if (deleted) {
            if (existing == null) return
            db.thingDao().upsert(
                existing.copy(
                    version = version,
                    locallyDeletedAt = existing.locallyDeletedAt ?: Instant.now().toString(),
                ),
            )
            return
        }

        // A missing or unparsable data object skips the change.
        val parsed = data?.let { CatalogJsonMapper.parseThing(it) } ?: return
        // When the server id differs from the local one, the old row is deleted by uuid before the
        // parsed row is written under the server id.
        if (existing != null && parsed.id != existing.id) {
            db.thingDao().deleteByUuid(entityUuid)
        }
        // Clearing the tombstone means a server version that is not deleted makes a locally
        // deleted thing visible again.
        db.thingDao().upsert(parsed.copy(locallyDeletedAt = null))
    }

    private fun applyPlaceRemoteChange(entityUuid: String, version: Int, deleted: Boolean, data: JSONObject?) {
        // Server deletes of places are ignored, so the local place row stays.
        if (deleted) return

        val existing = db.placeDao().findByUuidOrId(entityUuid)
        if (!SyncChangeRules.shouldApply(
                localVersion = existing?.version,
                changeVersion = version,
                deleted = false,
                locallyDeleted = false,
            )
        ) {
            return
        }

        // As with things, a changed id removes the old row by uuid before the upsert.
        val parsed = data?.let { CatalogJsonMapper.parsePlace(it) } ?: return
        if (existing != null && parsed.id != existing.id) {
            db.placeDao().deleteByUuid(entityUuid)
        }
        db.placeDao().upsert(parsed)
    }

    // --- Push results --------------------------------------------------------

    private fun applyPushResult(result: JSONObject) {
        val operationId = result.optString("operation_id").trim()
        // Results without an operation_id are ignored, which leaves that row in SYNCING.
        if (operationId.isEmpty()) return

        when (result.optString("status").trim()) {
            "SYNCED" -> {
                // A blank entity_uuid in the result falls back to the outbox row's uuid.
                val entityUuid = result.optString("entity_uuid").trim().ifEmpty {
                    db.outboxDao().findById(operationId)?.entityUuid.orEmpty()
                }
                val entityId = if (result.has("entity_id") && !result.isNull("entity_id")) {
                    result.optLong("entity_id")
                } else null
                // A missing version reads as -1, and the Synced helpers then keep the local
                // version because they accept only positive values.
                val version = result.optInt("version", -1)
                val deleted = result.optBoolean("deleted", false)
                // The entity type comes from the outbox row. If that row is missing, no entity is
                // updated, but the status update is still issued.
                val entityType = db.outboxDao().findById(operationId)?.entityType

                when (entityType) {
                    "thing" -> applyThingSynced(entityUuid, version, entityId, deleted)
                    "place" -> applyPlaceSynced(entityUuid, version, entityId)
                }
                db.outboxDao().updateStatus(operationId, "SYNCED", null)
            }
            "CONFLICT" -> {
                val error = result.optJSONObject("error")
                val code = error?.optString("code")?.trim().orEmpty().ifEmpty { "CONFLICT" }
                val server = result.optJSONObject("server")
                // An empty server object is stored as null, so getConflicts later reports server
                // as JSON null.
                val serverJson = if (server != null && server.length() > 0) server.toString() else null
                val conflictDetail = JSONObject()
                result.optString("conflict_reason").trim().let { reason ->
                    if (reason.isNotEmpty()) conflictDetail.put("conflict_reason", reason)
                }
                result.optJSONArray("conflict_fields")?.let {
                    conflictDetail.put("conflict_fields", it)
                }
                result.optJSONObject("field_diff")?.let {
                    conflictDetail.put("field_diff", it)
                }
                // The detail JSON is stored only when at least one of reason, fields or diff was
                // present.
                val detailJson = if (conflictDetail.length() > 0) conflictDetail.toString() else null
                db.outboxDao().updateConflictState(
                    operationId = operationId,
                    status = "CONFLICT",
                    lastErrorCode = code,
                    conflictServerJson = serverJson,
                    conflictDetailJson = detailJson,
                )
                val op = db.outboxDao().findById(operationId)
                val reason = result.optString("conflict_reason").trim()
                // This runs inside pushOutbox's transaction, so the sink is called before the
                // results commit.
                emitBridgeEvent(
                    "sync.conflict",
                    JSONObject()
                        .put("operation_id", operationId)
                        .put("entity_uuid", op?.entityUuid ?: JSONObject.NULL)
                        .put("entity_type", op?.entityType ?: JSONObject.NULL)
                        .put("conflict_reason", reason),
                )
            }
            "ERROR" -> {
                val error = result.optJSONObject("error")
                // A missing error code is stored as ERROR.
                val code = error?.optString("code")?.trim().orEmpty().ifEmpty { "ERROR" }
                db.outboxDao().updateStatus(operationId, "ERROR", code)
            }
            else -> {
                // Any status other than SYNCED, CONFLICT or ERROR is recorded as ERROR with code
                // UNKNOWN_STATUS.
                db.outboxDao().updateStatus(operationId, "ERROR", "UNKNOWN_STATUS")
            }
        }
    }

    private fun applyThingSynced(entityUuid: String, version: Int, entityId: Long?, deleted: Boolean) {
        if (entityUuid.isEmpty()) return
        val existing = db.thingDao().findByUuidOrId(entityUuid) ?: return
        // For example, local id 9, result entity_id 42 and version 3 delete the row with id 9 and
        // write the same thing as id 42 at version 3.
        val nextVersion = if (version > 0) version else existing.version
        val nextId = entityId ?: existing.id
        // A deleted result tombstones the row if it is not tombstoned already, and an existing
        // tombstone time is kept.
        val nextTombstone = if (deleted) existing.locallyDeletedAt ?: Instant.now().toString() else existing.locallyDeletedAt
        val updated = existing.copy(
            id = nextId,
            version = nextVersion,
            locallyDeletedAt = nextTombstone,
        )
        if (nextId != existing.id) {
            db.thingDao().deleteByUuid(entityUuid)
        }
        db.thingDao().upsert(updated)
    }

    private fun applyPlaceSynced(entityUuid: String, version: Int, entityId: Long?) {
        if (entityUuid.isEmpty()) return
        val existing = db.placeDao().findByUuidOrId(entityUuid) ?: return
        // Same rule as for things, without tombstone handling: a positive version replaces the
        // local one, and a non-null entityId replaces the id.
        val nextVersion = if (version > 0) version else existing.version
        val nextId = entityId ?: existing.id
        val updated = existing.copy(id = nextId, version = nextVersion)
        if (nextId != existing.id) {
            db.placeDao().deleteByUuid(entityUuid)
        }
        db.placeDao().upsert(updated)
    }

    private fun persistThingMutation(mutation: ThingMutations.Result) {
        // The row and its outbox entry commit together. Notification happens after the commit and
        // only when an outbox row was written.
        db.runInTransaction {
            db.thingDao().upsert(mutation.thing)
            mutation.outbox?.let { db.outboxDao().insert(it) }
        }
        if (mutation.outbox != null) notifyOutboxChanged()
    }

    private fun persistPlaceMutation(mutation: PlaceMutations.Result) {
        db.runInTransaction {
            db.placeDao().upsert(mutation.place)
            mutation.outbox?.let { db.outboxDao().insert(it) }
        }
        if (mutation.outbox != null) notifyOutboxChanged()
    }

    /**
     * Returns the uuids of the given type that have open outbox rows; applyRemoteChange uses it to
     * leave those entities to push and conflict resolution.
     */
    private fun pendingUuids(entityType: String): Set<String> {
        return db.outboxDao().openEntityUuids(entityType).toSet()
    }

    /** UX status for a single entity — aggregates open outbox rows. */
    private fun entityOutboxStatus(entityType: String, entityUuid: String): String? {
        val rows = db.outboxDao().openForEntity(entityType, entityUuid)
        // Precedence is CONFLICT, then PENDING or SYNCING, then ERROR. For example, rows in ERROR
        // and PENDING give PENDING, and rows with any other status give null.
        if (rows.isEmpty()) return null
        if (rows.any { it.status == "CONFLICT" }) return "CONFLICT"
        if (rows.any { it.status == "PENDING" || it.status == "SYNCING" }) {
            return "PENDING"
        }
        if (rows.any { it.status == "ERROR" }) return "ERROR"
        return null
    }

    private fun applyServerSnapshot(entityType: String, serverJson: String?) {
        val snapshot = serverJson?.trim().orEmpty()
        // A blank or malformed snapshot changes nothing. The caller still deletes the conflicted
        // operation.
        if (snapshot.isEmpty()) return
        val root = try {
            JSONObject(snapshot)
        } catch (_: Exception) {
            return
        }
        when (entityType) {
            "thing" -> applyThingServerSnapshot(root)
            "place" -> applyPlaceServerSnapshot(root)
        }
    }

    /**
     * Follows applyThingRemoteChange but skips the version check, so the chosen server state
     * always replaces the local row. A snapshot without a uuid is ignored.
     */
    private fun applyThingServerSnapshot(server: JSONObject) {
        val entityUuid = server.optString("uuid").trim()
        if (entityUuid.isEmpty()) return
        val deleted = server.optBoolean("deleted", false)
        val existing = db.thingDao().findByUuidOrId(entityUuid)
        if (deleted) {
            if (existing == null) return
            db.thingDao().upsert(
                existing.copy(
                    version = server.optInt("version", existing.version),
                    locallyDeletedAt = existing.locallyDeletedAt ?: Instant.now().toString(),
                ),
            )
            return
        }
        val parsed = CatalogJsonMapper.parseThing(server) ?: return
        if (existing != null && parsed.id != existing.id) {
            db.thingDao().deleteByUuid(entityUuid)
        }
        db.thingDao().upsert(parsed.copy(locallyDeletedAt = null))
    }

    /**
     * The uuid comes from the parsed snapshot, and a deleted flag is not consulted for places.
     */
    private fun applyPlaceServerSnapshot(server: JSONObject) {
        val parsed = CatalogJsonMapper.parsePlace(server) ?: return
        val existing = db.placeDao().findByUuidOrId(parsed.uuid)
        if (existing != null && parsed.id != existing.id) {
            db.placeDao().deleteByUuid(parsed.uuid)
        }
        db.placeDao().upsert(parsed)
    }

    // --- Helpers -------------------------------------------------------------

    private fun wrapList(items: List<JSONObject>): JSONObject {
        // Wraps the rows as {"data": [...]}, the same envelope getThing and getPlace use for a
        // single row.
        val arr = JSONArray()
        for (item in items) arr.put(item)
        return JSONObject().put("data", arr)
    }

    private fun <T> fetchAllPages(
        api: ApiClient,
        token: String,
        resource: String,
        perPage: Int,
        parse: (JSONObject) -> List<T>,
    ): List<T> {
        val results = mutableListOf<T>()
        var path: String? = "/$resource?per_page=$perPage"
        var pages = 0

        // Paging stops when CatalogJsonMapper.nextPagePath returns null or after 20 requests,
        // whichever comes first.
        while (path != null && pages < 20) {
            pages++
            val response = api.request("GET", path, null, token)

            if (response.status == 401) throw UnauthorizedException()
            // Only 401 gets its own exception. Every other non-2xx status, including 5xx, aborts
            // bootstrap with an IllegalStateException.
            if (response.status !in 200..299) {
                throw IllegalStateException("Bootstrap $resource failed: HTTP ${response.status}")
            }

            val root = JSONObject(response.body.ifBlank { "{}" })
            results.addAll(parse(root))
            path = CatalogJsonMapper.nextPagePath(root, resource)
        }

        return results
    }

    /**
     * When a file catalog is present, it may add file data to the base JSON and returns the object
     * to use; a null result falls back to the base.
     */
    private fun thingJson(entity: ThingEntity, syncStatus: String?): JSONObject =
        CatalogJsonMapper.thingToJson(entity, syncStatus).let { base ->
            fileCatalog?.attachToJson(base, "thing", entity.id, entity.uuid) ?: base
        }

    private fun placeJson(entity: PlaceEntity, syncStatus: String?): JSONObject =
        CatalogJsonMapper.placeToJson(entity, syncStatus).let { base ->
            fileCatalog?.attachToJson(base, "place", entity.id, entity.uuid) ?: base
        }

    /**
     * things and places count the downloaded rows. The preserved counts are the local rows left
     * after synced rows were dropped, and openOutbox is read after the transaction.
     */
    data class BootstrapStats(
        val things: Int,
        val places: Int,
        val preservedLocalThings: Int = 0,
        val preservedLocalPlaces: Int = 0,
        val openOutbox: Int = 0,
    )
}
