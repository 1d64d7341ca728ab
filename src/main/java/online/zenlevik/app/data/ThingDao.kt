/*
 * Room queries over the things table. Active reads skip rows with locallyDeletedAt set. Writes
 * replace a whole row when its primary key already exists.
 */
package online.zenlevik.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ThingDao {
    @Query("SELECT * FROM things WHERE locallyDeletedAt IS NULL ORDER BY name COLLATE NOCASE ASC")
    fun listAll(): List<ThingEntity>

    @Query("SELECT * FROM things WHERE id = :id AND locallyDeletedAt IS NULL")
    fun findById(id: Long): ThingEntity?

    @Query("SELECT * FROM things WHERE uuid = :uuid OR CAST(id AS TEXT) = :uuid LIMIT 1")
    fun findByUuidOrId(uuid: String): ThingEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAll(items: List<ThingEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(item: ThingEntity)

    @Query("DELETE FROM things WHERE uuid = :uuid")
    fun deleteByUuid(uuid: String)

    /**
     * Keeps rows with version 0, which ThingMutations.create uses for offline creates, and keeps
     * rows marked deleted locally.
     */
    @Query("DELETE FROM things WHERE version > 0 AND locallyDeletedAt IS NULL")
    fun deleteSyncedActive()

    @Query(
        """
        SELECT * FROM things
        WHERE locallyDeletedAt IS NULL
          AND (name LIKE :query OR notes LIKE :query OR barcode LIKE :query)
        ORDER BY name COLLATE NOCASE ASC
        """
    )
    /**
     * The caller must supply its own LIKE wildcards, for example "%key%". The same pattern is
     * matched against name, notes and barcode.
     */
    fun search(query: String): List<ThingEntity>

    @Query("DELETE FROM things")
    fun deleteAll()

    @Query("SELECT COUNT(*) FROM things WHERE locallyDeletedAt IS NULL")
    fun count(): Int

    /**
     * Also counts locally deleted rows and negative ids, so nextLocalId stays below every id in
     * the table.
     */
    @Query("SELECT MIN(id) FROM things")
    fun minId(): Long?

    @Query("SELECT DISTINCT familyId FROM things WHERE familyId > 0 AND locallyDeletedAt IS NULL")
    fun familyIds(): List<Long>
}
