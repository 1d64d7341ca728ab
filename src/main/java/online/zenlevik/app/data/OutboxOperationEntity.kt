/*
 * Room row for the outbox_operations table, storing one queued change per operationId with its
 * target entity, base version, timestamp, JSON payload, status string and optional error and
 * conflict JSON.
 */
package online.zenlevik.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * New rows need only the core fields, since attemptCount defaults to 0 and every nullable field
 * defaults to null.
 */
@Entity(tableName = "outbox_operations")
data class OutboxOperationEntity(
    @PrimaryKey
    val operationId: String,
    val entityUuid: String,
    val entityType: String,
    val operationType: String,
    val baseVersion: Int,
    val changedAt: String,
    val payloadJson: String,
    val status: String,
    val attemptCount: Int = 0,
    val lastErrorCode: String? = null,
    val conflictServerJson: String? = null,
    val baseJson: String? = null,
    val conflictDetailJson: String? = null,
)
