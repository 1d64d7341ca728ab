/*
 * Room queries over the places table: name-ordered listing, lookup by id or by a string that
 * matches either the uuid or the id written as text, replace-on-conflict inserts, substring name
 * search, counts and deletes of all rows or only synced ones.
 */
package online.zenlevik.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PlaceDao {
    @Query("SELECT * FROM places ORDER BY name")
    fun listAll(): List<PlaceEntity>

    @Query("SELECT * FROM places WHERE id = :id")
    fun findById(id: Long): PlaceEntity?

    @Query("SELECT * FROM places WHERE uuid = :uuid OR CAST(id AS TEXT) = :uuid LIMIT 1")
    fun findByUuidOrId(uuid: String): PlaceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(item: PlaceEntity)

    /**
     * REPLACE removes any row with the same primary key and inserts the new one, so a row with an
     * existing id is overwritten whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAll(items: List<PlaceEntity>)

    @Query("DELETE FROM places")
    fun deleteAll()

    /**
     * The query is wrapped as a substring pattern, so "kit" becomes '%kit%'. A % or _ typed inside
     * it also acts as a wildcard.
     */
    @Query("SELECT * FROM places WHERE name LIKE '%' || :query || '%' ORDER BY name")
    fun search(query: String): List<PlaceEntity>

    @Query("SELECT COUNT(*) FROM places")
    fun count(): Int

    /** Удалить по uuid или local-id пэйлоада. */
    @Query("DELETE FROM places WHERE uuid = :uuid OR CAST(id AS TEXT) = :uuid")
    fun deleteByUuid(uuid: String)

    /** Локальные id семейств, где есть места. */
    @Query("SELECT DISTINCT familyId FROM places")
    fun familyIds(): List<Long>

    /** Минимальный локальный id (отрицательный id = неотправленный). */
    @Query("SELECT MIN(id) FROM places")
    fun minId(): Long?

    /** Удалить записи, уже синхронизированные с сервером (version > 0). */
    @Query("DELETE FROM places WHERE version > 0")
    fun deleteSynced()
}
