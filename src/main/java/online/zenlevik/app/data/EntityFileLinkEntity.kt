/*
 * Room row linking a file to an entity of a given type. The entity is identified by both a numeric
 * id and a uuid, each indexed together with entity_type to serve the DAO's either-key lookup, and
 * file_id has its own index.
 */
package online.zenlevik.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "entity_file_links",
    indices = [
        Index(value = ["entity_type", "entity_id"]),
        Index(value = ["entity_type", "entity_uuid"]),
        Index(value = ["file_id"])
    ]
)
data class EntityFileLinkEntity(
    @PrimaryKey @ColumnInfo(name = "link_id") val linkId: Long,
    @ColumnInfo(name = "entity_type") val entityType: String,
    @ColumnInfo(name = "entity_id") val entityId: Long,
    @ColumnInfo(name = "entity_uuid") val entityUuid: String,
    @ColumnInfo(name = "file_id") val fileId: Long,
    val role: String,
    @ColumnInfo(name = "sort_order") val sortOrder: Int
)
