package online.zenlevik.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * Room access to queued chat messages. Status strings here are lowercase, unlike the attachment
 * table.
 */
@Dao
interface PendingChatMessageDao {
    /**
     * The topicId parameter is matched against the threadId column.
     */
    @Query("SELECT * FROM pending_chat_messages WHERE threadId = :topicId ORDER BY createdAt")
    fun listByTopic(topicId: Long): List<PendingChatMessageEntity>

    @Query("SELECT * FROM pending_chat_messages WHERE clientMessageId = :clientMessageId LIMIT 1")
    fun findById(clientMessageId: String): PendingChatMessageEntity?

    /**
     * Messages still waiting to be sent, oldest first.
     */
    @Query("SELECT * FROM pending_chat_messages WHERE status = 'pending' ORDER BY createdAt ASC")
    fun listDrainable(): List<PendingChatMessageEntity>

    /**
     * Counts the same rows listDrainable returns.
     */
    @Query("SELECT COUNT(*) FROM pending_chat_messages WHERE status = 'pending'")
    fun drainableCount(): Int

    /**
     * Crash-recovery: messages left at 'sending' are put back to 'pending'
     * so listDrainable picks them up again.
     */
    @Query("UPDATE pending_chat_messages SET status = 'pending' WHERE status = 'sending'")
    fun requeueSendingToPending(): Int

    /**
     * Uses the default abort strategy, so a duplicate clientMessageId throws.
     */
    @Insert
    fun insert(item: PendingChatMessageEntity)

    /**
     * A null lastErrorCode clears any stored error.
     */
    @Query("UPDATE pending_chat_messages SET status = :status, lastErrorCode = :lastErrorCode WHERE clientMessageId = :clientMessageId")
    fun updateStatus(clientMessageId: String, status: String, lastErrorCode: String?)

    @Query("DELETE FROM pending_chat_messages WHERE clientMessageId = :clientMessageId")
    fun deleteById(clientMessageId: String)
}
