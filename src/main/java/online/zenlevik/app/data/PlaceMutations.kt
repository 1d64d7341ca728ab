/*
 * Builds offline place edits. Each call returns the new or changed PlaceEntity together with an
 * outbox operation to send later. create checks its inputs, trims the text fields and sends the
 * full field set at version 0. update sends only the fields that changed, along with a snapshot of
 * the old values and the old version, and it returns no operation when nothing changed.
 * nextLocalId gives each new local row an id below the lowest negative id already stored.
 */
package online.zenlevik.app.data

import java.util.UUID

import org.json.JSONObject

object PlaceMutations {
    /**
     * outbox is null only when update finds no changed field; create always fills it.
     */
    data class Result(val place: PlaceEntity, val outbox: OutboxOperationEntity?)

    fun create(
        localId: Long,
        uuid: String,
        familyId: Long,
        homeId: Long,
        parent: PlaceEntity?,
        name: String,
        description: String?,
        labelCode: String?,
        changedAt: String,
        operationId: String = UUID.randomUUID().toString()
    ): Result {
        /**
         * Version 0, set below, keeps this row out of deleteSynced.
         */
        require(localId < 0) { "Offline create must use a negative local id" }
        require(familyId > 0) { "familyId is required" }
        require(homeId > 0) { "homeId is required" }
        val cleanName = name.trim()
        /**
         * Because the name is trimmed first, a name of only spaces fails here. A blank description
         * or label code becomes null instead of failing.
         */
        require(cleanName.isNotEmpty()) { "name is required" }
        /**
         * A null parent puts the place at the top of the tree.
         */
        require(parent == null || parent.homeId == homeId) { "parent must belong to the same home" }
        val place = PlaceEntity(
            id = localId,
            uuid = uuid,
            version = 0,
            familyId = familyId,
            homeId = homeId,
            parentId = parent?.id,
            name = cleanName,
            description = description?.trim()?.takeIf { it.isNotEmpty() },
            labelCode = labelCode?.trim()?.takeIf { it.isNotEmpty() }
        )
        /**
         * The parent is sent as both uuid and local id, and absent values are written as JSON null
         * rather than left out.
         */
        val payload = JSONObject()
            .put("name", place.name)
            .put("description", place.description ?: JSONObject.NULL)
            .put("label_code", place.labelCode ?: JSONObject.NULL)
            .put("home_id", homeId)
            .put("family_id", familyId)
            .put("parent_uuid", parent?.uuid ?: JSONObject.NULL)
            .put("parent_id", parent?.id ?: JSONObject.NULL)
            .toString()
        return Result(
            place,
            OutboxOperationEntity(operationId, uuid, "place", "create", 0, changedAt, payload, "PENDING")
        )
    }

    fun update(
        existing: PlaceEntity,
        name: String?,
        description: String?,
        labelCode: String?,
        parent: PlaceEntity?,
        clearParent: Boolean,
        changedAt: String,
        operationId: String = UUID.randomUUID().toString()
    ): Result {
        // A null argument keeps the old value. A blank name also keeps the old name, but a blank
        // description or label code, such as "  ", clears that field to null.
        val updated = existing.copy(
            name = name?.trim()?.takeIf { it.isNotEmpty() } ?: existing.name,
            description = if (description == null) existing.description else description.trim().takeIf { it.isNotEmpty() },
            labelCode = if (labelCode == null) existing.labelCode else labelCode.trim().takeIf { it.isNotEmpty() },
            parentId = when {
                // clearParent wins even when a parent is also passed.
                clearParent -> null
                parent != null -> {
                    require(parent.homeId == existing.homeId) { "parent must belong to the same home" }
                    // The parent is compared by uuid, so a place cannot be set as its own direct
                    // parent.
                    require(parent.uuid != existing.uuid) { "place cannot be its own parent" }
                    parent.id
                }
                else -> existing.parentId
            }
        )
        val payload = JSONObject()
        // A field is added only when it was passed and really differs. For example, " Hall " over
        // an existing "Hall" trims to the same value and adds nothing.
        if (name != null && updated.name != existing.name) payload.put("name", updated.name)
        if (description != null && updated.description != existing.description) {
            payload.put("description", updated.description ?: JSONObject.NULL)
        }
        if (labelCode != null && updated.labelCode != existing.labelCode) {
            payload.put("label_code", updated.labelCode ?: JSONObject.NULL)
        }
        if (updated.parentId != existing.parentId) {
            // When a place moves to the top level, both parent keys are sent as JSON null.
            if (clearParent || updated.parentId == null) {
                payload.put("parent_uuid", JSONObject.NULL)
                payload.put("parent_id", JSONObject.NULL)
            } else {
                // Here the new parentId came from parent.id, so parent is non-null.
                parent?.let {
                    payload.put("parent_uuid", it.uuid)
                    payload.put("parent_id", it.id)
                }
            }
        }
        // With no changed field, the copy is returned and nothing is queued.
        if (payload.length() == 0) return Result(updated, null)
        return Result(
            updated,
            OutboxOperationEntity(
                operationId, existing.uuid, "place", "update", existing.version, changedAt,
                payload.toString(), "PENDING",
                baseJson = placeBaseSnapshot(existing).toString()
            )
        )
    }

    /**
     * The snapshot leaves out home and family ids, which update never changes.
     */
    fun placeBaseSnapshot(place: PlaceEntity): JSONObject = JSONObject()
        .put("name", place.name)
        .put("description", place.description ?: JSONObject.NULL)
        .put("label_code", place.labelCode ?: JSONObject.NULL)
        .put("parent_id", place.parentId ?: JSONObject.NULL)

    /**
     * Example: a minimum id of -3 gives -4. A null minimum or one of 0 or more, such as 5, gives
     * -1.
     */
    fun nextLocalId(currentMinId: Long?): Long =
        if (currentMinId != null && currentMinId < 0) currentMinId - 1 else -1
}
