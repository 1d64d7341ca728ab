/*
 * get returns null until the first upsert, and REPLACE makes each upsert overwrite the row with
 * the same key.
 */
package online.zenlevik.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Метаданные синхронизации — единственная запись id=1. */
@Dao
interface SyncMetaDao {
    @Query("SELECT * FROM sync_meta WHERE id = 1")
    fun get(): SyncMetaEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(meta: SyncMetaEntity)
}
