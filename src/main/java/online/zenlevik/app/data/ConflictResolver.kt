/*
 * Resolves an outbox operation in CONFLICT status in one of two ways: drop it so the server
 * version stays, or replace it with a fresh PENDING operation rebased on the server snapshot.
 * resolve only returns a Resolved value, and the caller must remove and insert the rows.
 * baseFromServerSnapshot rebuilds the base fields the replacement is recorded against.
 * buildLocalProjection maps the local thing or place to JSON through CatalogJsonMapper.
 */
package online.zenlevik.app.data

import java.util.UUID
import org.json.JSONObject

object ConflictResolver {
    /**
     * removedOperationId is always the conflicting row's id. newOutbox is null when the server
     * version is kept.
     */
    data class Resolved(
        val removedOperationId: String,
        val newOutbox: OutboxOperationEntity?
    )

    /**
     * Returns null when the type is neither "thing" nor "place", or when the matching local entity
     * is null.
     */
    fun buildLocalProjection(
        entityType: String,
        thing: ThingEntity?,
        place: PlaceEntity?
    ): JSONObject? {
        return when (entityType) {
            "thing" -> thing?.let { CatalogJsonMapper.thingToJson(it, null) }
            "place" -> place?.let { CatalogJsonMapper.placeToJson(it, null) }
            else -> null
        }
    }

    fun resolve(
        conflict: OutboxOperationEntity,
        choice: String,
        localThing: ThingEntity?,
        localPlace: PlaceEntity?,
        changedAt: String
    ): Resolved {
        // Input is trimmed and lowercased, so " Local " is accepted as "local".
        val normalized = choice.trim().lowercase()
        require(normalized == "server" || normalized == "local") {
            "choice must be server or local"
        }
        // Both require checks throw IllegalArgumentException before anything is built.
        require(conflict.status == "CONFLICT") { "Operation is not in CONFLICT" }

        // Server wins: nothing is queued again and only the conflict row goes.
        if (normalized == "server") {
            return Resolved(removedOperationId = conflict.operationId, newOutbox = null)
        }

        val serverJson = conflict.conflictServerJson?.trim()
            .orEmpty()
        // check throws IllegalStateException when the snapshot is null or blank.
        check(serverJson.isNotEmpty()) { "CONFLICT row has no server snapshot" }

        val server = JSONObject(serverJson)
        // A missing version reads as 0 and is rejected. For example, {"version": 7} makes 7 the
        // new operation's baseVersion.
        val serverVersion = server.optInt("version", 0)
        require(serverVersion > 0) { "Server snapshot version is required" }

        // Keeps the local payload and operation type, but takes a new random id, the server
        // version as base and PENDING status, so it is sent again against the server's current
        // state.
        val newOp = OutboxOperationEntity(
            operationId = UUID.randomUUID().toString(),
            entityUuid = conflict.entityUuid,
            entityType = conflict.entityType,
            operationType = conflict.operationType,
            baseVersion = serverVersion,
            changedAt = changedAt,
            payloadJson = conflict.payloadJson,
            status = "PENDING",
            baseJson = baseFromServerSnapshot(conflict.entityType, server).toString()
        )

        return Resolved(removedOperationId = conflict.operationId, newOutbox = newOp)
    }

    /** Builds the base projection of an entity from the server's snapshot; unknown types give an empty object. */
    fun baseFromServerSnapshot(entityType: String, server: JSONObject): JSONObject {
        // A snapshot field that is missing or JSON null becomes JSONObject.NULL, and ids are read
        // as ints. For example, {"name":"Box","place_id":3} gives name "Box", notes and barcode
        // NULL, and place_id 3.
        return when (entityType) {
            "thing" -> JSONObject()
                .put("name", if (server.isNull("name")) JSONObject.NULL else server.optString("name"))
                .put("notes", if (!server.isNull("notes") && server.has("notes")) server.optString("notes") else JSONObject.NULL)
                .put("barcode", if (!server.isNull("barcode") && server.has("barcode")) server.optString("barcode") else JSONObject.NULL)
                .put("place_id", if (server.has("place_id") && !server.isNull("place_id")) server.optInt("place_id") else JSONObject.NULL)
            "place" -> JSONObject()
                .put("name", if (server.isNull("name")) JSONObject.NULL else server.optString("name"))
                .put("description", if (!server.isNull("description") && server.has("description")) server.optString("description") else JSONObject.NULL)
                .put("label_code", if (!server.isNull("label_code") && server.has("label_code")) server.optString("label_code") else JSONObject.NULL)
                .put("parent_id", if (server.has("parent_id") && !server.isNull("parent_id")) server.optInt("parent_id") else JSONObject.NULL)
            else -> JSONObject()
        }
    }
}
