/*
 * Room access to file links attached to catalog entities: bulk replace-insert, deletion of the
 * whole table, and lookup of one entity's links.
 */
package online.zenlevik.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface EntityFileLinkDao {
    /**
     * With REPLACE, a row whose link_id already exists is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAll(items: List<EntityFileLinkEntity>)

    @Query("DELETE FROM entity_file_links")
    fun deleteAll()

    /**
     * Matches the type and then either the numeric id or the uuid, so links stored under either
     * key are found. Order is sort_order, then role, then link_id.
     */
    @Query(
        "SELECT * FROM entity_file_links WHERE entity_type = :entityType AND (entity_id = :entityId OR entity_uuid = :entityUuid) ORDER BY sort_order ASC, role ASC, link_id ASC"
    )
    fun listForEntity(entityType: String, entityId: Long, entityUuid: String): List<EntityFileLinkEntity>
}
