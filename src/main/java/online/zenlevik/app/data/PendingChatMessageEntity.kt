/*
 * Room row for a chat message kept locally under a client-made id, with its topic, text, status
 * string and last error code.
 */
package online.zenlevik.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_chat_messages")
data class PendingChatMessageEntity(
    @PrimaryKey val clientMessageId: String,
    val topicId: Long,
    val text: String,
    val status: String,
    val lastErrorCode: String? = null,
    val createdAt: String
)
