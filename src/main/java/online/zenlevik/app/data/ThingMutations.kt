/*
 * Plans offline edits to things without touching storage. Each function returns the edited
 * ThingEntity and, when there is something to send, a PENDING OutboxOperationEntity with a JSON
 * payload. Creates use a negative local id from nextLocalId and version 0. Update, move and delete
 * record the existing version and a baseJson snapshot from thingBaseSnapshot. A null outbox means
 * no change needs sending, or for delete that an unsynced create was collapsed.
 */
package online.zenlevik.app.data

import java.util.UUID

import org.json.JSONObject

/** Pure offline mutation planner for things. */
object ThingMutations {
    data class Result(
        val thing: ThingEntity,
        val outbox: OutboxOperationEntity?,
        val collapsedUnsyncedCreate: Boolean = false
    )

    /**
     * For example, a min of null or 5 gives -1, and a min of -3 gives -4, so each new local id is
     * below every existing one.
     */
    fun nextLocalId(currentMinId: Long?): Long =
        if (currentMinId == null || currentMinId >= 0L) -1L else currentMinId - 1L

    fun create(
        localId: Long,
        uuid: String,
        familyId: Long,
        place: PlaceEntity,
        name: String,
        notes: String?,
        changedAt: String,
        operationId: String = UUID.randomUUID().toString()
    ): Result {
        // A failed precondition throws IllegalArgumentException before any row or operation is
        // built.
        require(localId < 0L) { "Offline create must use a negative local id" }
        require(familyId > 0L) { "familyId is required" }
        val cleanName = name.trim()
        require(cleanName.isNotEmpty()) { "name is required" }
        val thing = ThingEntity(
            id = localId,
            uuid = uuid,
            version = 0,
            familyId = familyId,
            placeId = place.id,
            name = cleanName,
            notes = notes?.trim()?.ifEmpty { null },
            custodyStatus = null,
            placeName = place.name,
            barcode = null
        )
        // The place is sent by both uuid and id. Blank notes become JSON null.
        val payload = JSONObject()
            .put("name", thing.name)
            .put("notes", thing.notes ?: JSONObject.NULL)
            .put("place_uuid", place.uuid)
            .put("place_id", place.id)
            .put("family_id", familyId)
            .toString()
        return Result(
            thing = thing,
            outbox = OutboxOperationEntity(operationId, uuid, "thing", "create", 0, changedAt, payload, "PENDING")
        )
    }

    fun update(
        existing: ThingEntity,
        name: String?,
        notes: String?,
        changedAt: String,
        operationId: String = UUID.randomUUID().toString()
    ): Result {
        // A null or blank name keeps the existing one, so this path can never clear a name.
        val nextName = name?.trim()?.ifEmpty { null } ?: existing.name
        // Null notes keep the existing value, while blank notes clear it. For example, "  " trims
        // to empty, which gives null.
        val nextNotes = notes?.trim()?.ifEmpty { null } ?: if (notes == null) existing.notes else null
        val thing = existing.copy(name = nextName, notes = nextNotes)
        val payload = JSONObject()
        // Only fields that were passed and actually changed enter the payload, so unchanged input
        // adds nothing.
        if (name != null && thing.name != existing.name) payload.put("name", thing.name)
        if (notes != null && thing.notes != existing.notes) payload.put("notes", thing.notes ?: JSONObject.NULL)
        // Nothing changed, so the thing is returned without an outbox operation.
        if (payload.length() == 0) return Result(thing, null)
        return Result(
            thing,
            OutboxOperationEntity(
                operationId, existing.uuid, "thing", "update", existing.version,
                changedAt, payload.toString(), "PENDING", baseJson = thingBaseSnapshot(existing).toString()
            )
        )
    }

    fun move(
        existing: ThingEntity,
        place: PlaceEntity,
        changedAt: String,
        operationId: String = UUID.randomUUID().toString()
    ): Result {
        val thing = existing.copy(placeId = place.id, placeName = place.name)
        // The returned copy still takes the place's current name, even when no move is sent.
        if (existing.placeId == place.id) return Result(thing, null)
        val payload = JSONObject().put("place_uuid", place.uuid).put("place_id", place.id).toString()
        return Result(
            thing,
            OutboxOperationEntity(
                operationId, existing.uuid, "thing", "move", existing.version,
                changedAt, payload, "PENDING", baseJson = thingBaseSnapshot(existing).toString()
            )
        )
    }

    fun delete(
        existing: ThingEntity,
        hadUnsyncedCreate: Boolean,
        changedAt: String,
        operationId: String = UUID.randomUUID().toString()
    ): Result {
        require(existing.locallyDeletedAt == null) { "Thing already marked deleted locally" }
        val thing = existing.copy(locallyDeletedAt = changedAt)
        // The create never reached the server, so the row is tombstoned locally and no delete
        // operation is queued.
        if (hadUnsyncedCreate) return Result(thing, null, collapsedUnsyncedCreate = true)
        val payload = JSONObject().put("thing_uuid", existing.uuid).toString()
        return Result(
            thing,
            OutboxOperationEntity(
                operationId, existing.uuid, "thing", "delete", existing.version,
                changedAt, payload, "PENDING", baseJson = thingBaseSnapshot(existing).toString()
            )
        )
    }

    /**
     * Snapshots the fields that edits can change, with JSON null for absent values, as the base
     * state sent alongside each operation.
     */
    fun thingBaseSnapshot(thing: ThingEntity): JSONObject = JSONObject()
        .put("name", thing.name)
        .put("notes", thing.notes ?: JSONObject.NULL)
        .put("barcode", thing.barcode ?: JSONObject.NULL)
        .put("place_id", thing.placeId ?: JSONObject.NULL)
}
