/*
 * Room access to the cached_files table, which is keyed by fileId, for saving, reading, listing
 * and deleting downloaded-file rows.
 */
package online.zenlevik.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedFileDao {
  /**
   * REPLACE makes this an upsert, so a row with the same fileId is overwritten.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun upsert(item: CachedFileEntity)

  @Query("SELECT * FROM cached_files WHERE fileId = :fileId LIMIT 1")
  fun findById(fileId: Long): CachedFileEntity?

  @Query("SELECT fileId FROM cached_files")
  fun allFileIds(): List<Long>

  @Query("DELETE FROM cached_files WHERE fileId = :fileId")
  fun deleteById(fileId: Long)
}
