/*
 * Converts catalog rows between org.json objects and ThingEntity or PlaceEntity, and extracts the
 * next-page path from a paged response. The list parsers walk the "data" array and hand each
 * object to the row parsers, which reject rows lacking a non-negative id, a uuid or a name. The
 * serializers write the same snake_case keys back, plus sync fields the parsers do not read.
 * nextPagePath turns the links.next URL into a path relative to /api/v1 for the same resource.
 */
package online.zenlevik.app.data

import org.json.JSONArray
import org.json.JSONObject

object CatalogJsonMapper {
    fun parseThingList(body: JSONObject): List<ThingEntity> {
        // A missing or non-array "data" yields an empty list; entries that are not objects are
        // skipped, and rows parseThing rejects are dropped rather than failing the whole page.
        val rows = body.optJSONArray("data") ?: JSONArray()
        return ArrayList<ThingEntity>(rows.length()).apply {
            for (i in 0 until rows.length()) {
                val row = rows.optJSONObject(i) ?: continue
                parseThing(row)?.let(::add)
            }
        }
    }

    fun parsePlaceList(body: JSONObject): List<PlaceEntity> {
        // Same skipping rules as parseThingList, applied through parsePlace.
        val rows = body.optJSONArray("data") ?: JSONArray()
        return ArrayList<PlaceEntity>(rows.length()).apply {
            for (i in 0 until rows.length()) {
                val row = rows.optJSONObject(i) ?: continue
                parsePlace(row)?.let(::add)
            }
        }
    }

    fun parseThing(row: JSONObject): ThingEntity? {
        // The -1 fallback makes a missing id fail the check below; uuid and name are trimmed
        // first, so whitespace-only values also reject the row.
        val id = row.optLong("id", -1L)
        val uuid = row.optString("uuid").trim()
        val name = row.optString("name").trim()
        if (id < 0L || uuid.isEmpty() || name.isEmpty()) return null
        // Only the nested place object's name is kept, as placeName.
        val place = row.optJSONObject("place")
        // A missing version defaults to 1 and a missing family_id to 0; isNull is true for an
        // absent key as well as JSON null, so either gives a null placeId, and optional text
        // fields become null when blank or JSON null.
        return ThingEntity(
            id = id,
            uuid = uuid,
            version = row.optInt("version", 1),
            familyId = row.optLong("family_id", 0L),
            placeId = if (row.isNull("place_id")) null else row.optLong("place_id"),
            name = name,
            notes = row.optString("notes").takeIf { it.isNotBlank() && !row.isNull("notes") },
            custodyStatus = row.optString("custody_status").takeIf { it.isNotBlank() && !row.isNull("custody_status") },
            placeName = place?.optString("name")?.takeIf { it.isNotBlank() && !place.isNull("name") },
            barcode = row.optString("barcode").takeIf { it.isNotBlank() && !row.isNull("barcode") },
        )
    }

    fun parsePlace(row: JSONObject): PlaceEntity? {
        val id = row.optLong("id", -1L)
        val uuid = row.optString("uuid").trim()
        val name = row.optString("name").trim()
        if (id < 0L || uuid.isEmpty() || name.isEmpty()) return null
        // Same defaults as parseThing; home_id falls back to 0, and parentId is null when absent
        // or JSON null.
        return PlaceEntity(
            id = id,
            uuid = uuid,
            version = row.optInt("version", 1),
            familyId = row.optLong("family_id", 0L),
            homeId = row.optLong("home_id", 0L),
            parentId = if (row.isNull("parent_id")) null else row.optLong("parent_id"),
            name = name,
            description = row.optString("description").takeIf { it.isNotBlank() && !row.isNull("description") },
            labelCode = row.optString("label_code").takeIf { it.isNotBlank() && !row.isNull("label_code") },
        )
    }

    /**
     * Null fields are written as JSONObject.NULL so every key is present; placeName goes back into
     * a nested place object that parseThing can read, and locally_deleted is true whenever
     * locallyDeletedAt is set.
     */
    fun thingToJson(entity: ThingEntity, syncStatus: String? = null): JSONObject =
        JSONObject()
            .put("id", entity.id)
            .put("uuid", entity.uuid)
            .put("version", entity.version)
            .put("family_id", entity.familyId)
            .put("place_id", entity.placeId ?: JSONObject.NULL)
            .put("name", entity.name)
            .put("notes", entity.notes ?: JSONObject.NULL)
            .put("custody_status", entity.custodyStatus ?: JSONObject.NULL)
            .put("barcode", entity.barcode ?: JSONObject.NULL)
            .put("sync_status", syncStatus ?: JSONObject.NULL)
            .put("locally_deleted", entity.locallyDeletedAt != null)
            .put(
                "place",
                entity.placeName?.takeIf { it.isNotBlank() }?.let { JSONObject().put("name", it) } ?: JSONObject.NULL,
            )

    /**
     * Same shape as thingToJson without the place and deletion fields.
     */
    fun placeToJson(entity: PlaceEntity, syncStatus: String? = null): JSONObject =
        JSONObject()
            .put("id", entity.id)
            .put("uuid", entity.uuid)
            .put("version", entity.version)
            .put("family_id", entity.familyId)
            .put("home_id", entity.homeId)
            .put("parent_id", entity.parentId ?: JSONObject.NULL)
            .put("name", entity.name)
            .put("description", entity.description ?: JSONObject.NULL)
            .put("label_code", entity.labelCode ?: JSONObject.NULL)
            .put("sync_status", syncStatus ?: JSONObject.NULL)

    fun nextPagePath(body: JSONObject, resource: String): String? {
        val next = body.optJSONObject("links")?.optString("next")?.trim().orEmpty()
        // A missing link, or the literal text "null", ends paging.
        if (next.isEmpty() || next.equals("null", ignoreCase = true)) return null
        val prefix = "/api/v1"
        val idx = next.indexOf(prefix)
        if (idx < 0) return null
        val path = next.substring(idx + prefix.length)
        return if (path.startsWith("/$resource")) path else null
    }
}
