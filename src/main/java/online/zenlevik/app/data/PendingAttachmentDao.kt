package online.zenlevik.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * Room access to the attachment upload queue. Drain queries read PENDING and UPLOADED rows; the
 * requeue methods put interrupted rows back into those states.
 */
@Dao
interface PendingAttachmentDao {
    /**
     * All attachments of one parent entity, oldest first; this filter matches the (entityType,
     * entityUuid) index.
     */
    @Query("SELECT * FROM pending_attachments WHERE entityType = :entityType AND entityUuid = :entityUuid ORDER BY createdAt ASC")
    fun listByEntity(entityType: String, entityUuid: String): List<PendingAttachmentEntity>

    /**
     * attachmentId is the primary key, so LIMIT 1 only guards the nullable return.
     */
    @Query("SELECT * FROM pending_attachments WHERE attachmentId = :attachmentId LIMIT 1")
    fun findById(attachmentId: String): PendingAttachmentEntity?

    @Query("SELECT * FROM pending_attachments WHERE familyId = :familyId AND sha256 = :sha256 AND serverFileId IS NOT NULL AND status IN ('UPLOADED', 'BINDING') ORDER BY createdAt DESC LIMIT 1")
    fun findUploadedByHash(familyId: Long, sha256: String): PendingAttachmentEntity?

    @Query("SELECT * FROM pending_attachments ORDER BY createdAt ASC")
    fun listAll(): List<PendingAttachmentEntity>

    /**
     * Rows still waiting to be uploaded or bound, oldest first.
     */
    @Query("SELECT * FROM pending_attachments WHERE status IN ('PENDING', 'UPLOADED') ORDER BY createdAt ASC")
    fun listDrainable(): List<PendingAttachmentEntity>

    /**
     * Counts the same rows listDrainable returns; UPLOADING and BINDING rows are not counted.
     */
    @Query("SELECT COUNT(*) FROM pending_attachments WHERE status IN ('PENDING', 'UPLOADED')")
    fun drainableCount(): Int

    /**
     * Crash-recovery: UPLOADING is not a drain target, so rows left in that
     * state are put back to PENDING to be uploaded again.
     */
    @Query("UPDATE pending_attachments SET status = 'PENDING' WHERE status = 'UPLOADING'")
    fun requeueUploadingToPending(): Int

    /**
     * Crash-recovery for an interrupted bind without a server link id: the
     * row is demoted to UPLOADED so the bind is attempted again.
     */
    @Query("UPDATE pending_attachments SET status = 'UPLOADED' WHERE status = 'BINDING' AND serverLinkId IS NULL")
    fun requeueBindingToUploaded(): Int

    /**
     * Plain insert with the default abort strategy, so a repeated attachmentId fails instead of
     * replacing the row.
     */
    @Insert
    fun insert(item: PendingAttachmentEntity)

    /**
     * Overwrites status, error code and both server ids together; a null id
     * clears the stored value.
     */
    @Query("UPDATE pending_attachments SET status = :status, lastErrorCode = :lastErrorCode, serverFileId = :serverFileId, serverLinkId = :serverLinkId WHERE attachmentId = :attachmentId")
    fun updateProgress(attachmentId: String, status: String, lastErrorCode: String?, serverFileId: Long?, serverLinkId: Long?)

    /**
     * Deleting an id that does not exist changes nothing.
     */
    @Query("DELETE FROM pending_attachments WHERE attachmentId = :attachmentId")
    fun deleteById(attachmentId: String)
}
