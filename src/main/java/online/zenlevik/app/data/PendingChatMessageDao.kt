package online.zenlevik.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * Room access to queued chat messages. Status strings are upper-case, as ChatQueueStore writes them.
 */
@Dao
interface PendingChatMessageDao {
    @Query("SELECT * FROM pending_chat_messages WHERE topicId = :topicId ORDER BY createdAt")
    fun listByTopic(topicId: Long): List<PendingChatMessageEntity>

    @Query("SELECT * FROM pending_chat_messages WHERE clientMessageId = :clientMessageId LIMIT 1")
    fun findById(clientMessageId: String): PendingChatMessageEntity?

    /**
     * Messages still waiting to be sent, oldest first.
     */
    @Query("SELECT * FROM pending_chat_messages WHERE status = 'PENDING' ORDER BY createdAt ASC")
    fun listDrainable(): List<PendingChatMessageEntity>

    /**
     * Counts the same rows listDrainable returns.
     */
    @Query("SELECT COUNT(*) FROM pending_chat_messages WHERE status = 'PENDING'")
    fun drainableCount(): Int

    /**
     * Crash-recovery: messages left at 'SENDING' are put back to 'PENDING'
     * so listDrainable picks them up again.
     */
    @Query("UPDATE pending_chat_messages SET status = 'PENDING' WHERE status = 'SENDING'")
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
