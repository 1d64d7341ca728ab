/*
 * Room row holding sync state: changes cursor, run status from SyncRunStatus, message and update
 * time; id defaults to 1.
 */
package online.zenlevik.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_meta")
data class SyncMetaEntity(
    @PrimaryKey val id: Int = 1,
    val changesCursor: String? = null,
    val syncStatus: String = SyncRunStatus.IDLE,
    val syncMessage: String? = null,
    val syncUpdatedAt: String? = null
)
