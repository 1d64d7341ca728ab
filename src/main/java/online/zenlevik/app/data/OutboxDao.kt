/*
 * Room queries over the outbox_operations queue of local changes. Rows are tracked by status
 * strings. Pending and failed rows are pushed, syncing rows can be reset to pending, and conflict
 * rows carry server and detail JSON. The per-entity queries treat applied and synced rows as
 * closed.
 */
package online.zenlevik.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface OutboxDao {
    /**
     * When a row collides with an existing key, it replaces the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: OutboxOperationEntity)

    /**
     * Returns the oldest rows first, at most 50 per call, with failed rows retried alongside
     * pending ones.
     */
    @Query(
        "SELECT * FROM outbox_operations WHERE status IN ('pending', 'failed') " +
            "ORDER BY created_at_ms ASC LIMIT 50",
    )
    fun listPushable(): List<OutboxOperationEntity>

    /**
     * Returns the newest conflicts first.
     */
    @Query("SELECT * FROM outbox_operations WHERE status = 'conflict' ORDER BY created_at_ms DESC")
    fun listConflicts(): List<OutboxOperationEntity>

    @Query("SELECT * FROM outbox_operations WHERE operation_id = :operationId LIMIT 1")
    fun findById(operationId: String): OutboxOperationEntity?

    @Query(
        "SELECT * FROM outbox_operations WHERE status NOT IN ('applied', 'synced') " +
            "AND entity_type = :entityType AND entity_uuid = :entityUuid " +
            "ORDER BY created_at_ms ASC",
    )
    /**
     * Every status other than applied and synced counts as open here, including syncing and
     * conflict.
     */
    fun openForEntity(entityType: String, entityUuid: String): List<OutboxOperationEntity>

    @Query(
        "SELECT entity_uuid FROM outbox_operations WHERE status NOT IN ('applied', 'synced') " +
            "AND entity_type = :entityType GROUP BY entity_uuid",
    )
    /**
     * GROUP BY returns each uuid once.
     */
    fun openEntityUuids(entityType: String): List<String>

    @Query(
        "UPDATE outbox_operations SET status = :status, last_error_code = :lastErrorCode, " +
            "attempt_count = attempt_count + 1 WHERE operation_id = :operationId",
    )
    /**
     * Every call increments attempt_count, whatever the new status is.
     */
    fun updateStatus(operationId: String, status: String, lastErrorCode: String?)

    @Query("DELETE FROM outbox_operations WHERE operation_id = :operationId")
    fun deleteById(operationId: String)

    /**
     * Unlike openForEntity, this keeps conflict rows. It returns the number of deleted rows.
     */
    @Query("DELETE FROM outbox_operations WHERE entity_type = :entityType AND entity_uuid = :entityUuid AND status NOT IN ('applied', 'synced', 'conflict')")
    fun deleteOpenForEntity(entityType: String, entityUuid: String): Int

    /**
     * Counts only pending and failed rows, leaving out syncing and conflict.
     */
    @Query("SELECT COUNT(*) FROM outbox_operations WHERE status IN ('pending', 'failed')")
    fun openCount(): Int

    /**
     * Moves rows stuck in syncing back to pending so that listPushable returns them again. It
     * returns the number of rows changed.
     */
    @Query("UPDATE outbox_operations SET status = 'pending' WHERE status = 'syncing'")
    fun requeueSyncingToPending(): Int

    @Query(
        "UPDATE outbox_operations SET status = :status, last_error_code = :lastErrorCode, " +
            "conflict_server_json = :conflictServerJson, conflict_detail_json = :conflictDetailJson " +
            "WHERE operation_id = :operationId",
    )
    /**
     * Leaves attempt_count unchanged, and null arguments overwrite the stored JSON.
     */
    fun updateConflictState(
        operationId: String,
        status: String,
        lastErrorCode: String?,
        conflictServerJson: String?,
        conflictDetailJson: String?,
    )
}
