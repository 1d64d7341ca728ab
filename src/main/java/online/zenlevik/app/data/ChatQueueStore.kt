/*
 * Keeps outgoing chat messages in a local pending table and pushes them to the chat API. enqueue
 * validates a message and stores it under a normalized client message id, then runs drain, which
 * posts every drainable row and updates or deletes it according to ChatSendRules. listPending
 * returns the stored rows for one topic. onQueueChanged fires when a drain leaves rows behind or
 * asks for a retry.
 */
package online.zenlevik.app.data

import online.zenlevik.app.auth.ApiClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.time.Instant
import java.util.UUID

class ChatQueueStore(
    private val db: ZenlevikDatabase,
    private val onQueueChanged: (() -> Unit)? = null,
) {
    fun enqueue(topicId: Long, text: String, clientMessageId: String?, api: ApiClient, token: String?): JSONObject {
        require(topicId > 0L) { "topic_id is required" }
        val cleanText = text.trim()
        require(cleanText.isNotEmpty()) { "text is required" }
        val id = normalizeClientMessageId(clientMessageId)
        // An id that is already stored is not inserted again, so resending with the same id keeps
        // the first text and timestamp.
        if (db.pendingChatDao().findById(id) == null) {
            db.pendingChatDao().insert(
                PendingChatMessageEntity(
                    clientMessageId = id,
                    topicId = topicId,
                    text = cleanText,
                    status = "PENDING",
                    lastErrorCode = null,
                    createdAt = Instant.now().toString(),
                ),
            )
        }
        // Read before draining because a delivered row is deleted, and this copy then supplies
        // text and created_at for the SENT reply.
        val entity = db.pendingChatDao().findById(id)
        // drain sends every drainable row, not only this one.
        val drainResult = drain(api, token)
        if (drainResult.remainingDrainable > 0 || drainResult.retry) onQueueChanged?.invoke()
        // A row that is gone after draining was delivered, so it is reported as sent.
        return db.pendingChatDao().findById(id)?.toJson() ?: JSONObject()
            .put("client_message_id", id)
            .put("topic_id", topicId)
            .put("text", entity?.text ?: cleanText)
            .put("status", "SENT")
            .put("last_error_code", JSONObject.NULL)
            .put("created_at", entity?.createdAt ?: JSONObject.NULL)
    }

    fun listPending(topicId: Long): JSONObject {
        require(topicId > 0L) { "topic_id is required" }
        val array = JSONArray()
        db.pendingChatDao().listByTopic(topicId).forEach { array.put(it.toJson()) }
        return JSONObject().put("data", array)
    }

    /**
     * remainingDrainable counts rows still drainable after the run; authRequired means no token
     * was given or the server answered 401; retry asks the caller to try again later.
     */
    data class DrainResult(
        val remainingDrainable: Int,
        val authRequired: Boolean = false,
        val retry: Boolean = false,
    )

    fun drain(api: ApiClient, token: String?): DrainResult {
        /**
         * Runs before the drainable rows are listed, so any reset it makes applies to this run.
         */
        db.pendingChatDao().requeueSendingToPending()
        val rows = db.pendingChatDao().listDrainable()
        if (rows.isEmpty()) return DrainResult(0)
        /**
         * Without a token nothing is sent; all rows stay queued and the result asks for sign-in.
         */
        if (token.isNullOrBlank()) {
            return DrainResult(rows.size, authRequired = true, retry = true)
        }
        var retry = false
        for (row in rows) {
            // Marked SENDING before the request; each outcome below then sets another status or
            // deletes the row.
            db.pendingChatDao().updateStatus(row.clientMessageId, "SENDING", null)
            val body = JSONObject()
                .put("text", row.text)
                .put("client_message_id", row.clientMessageId)
                .toString()
            try {
                val response = api.request("POST", "/chat/topics/${row.topicId}/messages", body, token)
                when (ChatSendRules.decide(response.status)) {
                    ChatSendRules.Decision.MARK_SENT -> db.pendingChatDao().deleteById(row.clientMessageId)
                    ChatSendRules.Decision.RETRY -> {
                        retry = true
                        // The error code records the status, for example "HTTP_503".
                        db.pendingChatDao().updateStatus(row.clientMessageId, "PENDING", "HTTP_${response.status}")
                    }
                    ChatSendRules.Decision.MARK_ERROR -> {
                        db.pendingChatDao().updateStatus(row.clientMessageId, "ERROR", "HTTP_${response.status}")
                    }
                    ChatSendRules.Decision.AUTH -> {
                        db.pendingChatDao().updateStatus(row.clientMessageId, "PENDING", "HTTP_401")
                        // A 401 ends the loop, leaving the later rows untouched for the next
                        // drain.
                        return DrainResult(db.pendingChatDao().drainableCount(), authRequired = true, retry = true)
                    }
                }
            } catch (_: IOException) {
                // An IOException from the request is handled like a retryable status.
                retry = true
                db.pendingChatDao().updateStatus(row.clientMessageId, "PENDING", "NETWORK")
            }
        }
        val remaining = db.pendingChatDao().drainableCount()
        /**
         * retry is also true whenever drainable rows remain, even if nothing failed in this run.
         */
        return DrainResult(remaining, retry = retry || remaining > 0)
    }

    companion object {
        private val uuidPattern =
            Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", RegexOption.IGNORE_CASE)

        /**
         * Accepts positive numbers or numeric strings: 42 and " 7 " give 42 and 7, 3.9 truncates
         * to 3, while 0, -3, "abc" and JSON null give null.
         */
        fun parseTopicId(raw: Any?): Long? {
            if (raw == null || raw == JSONObject.NULL) return null
            val id = when (raw) {
                is Number -> raw.toLong()
                is String -> raw.trim().toLongOrNull() ?: return null
                else -> return null
            }
            return id.takeIf { it > 0L }
        }

        fun normalizeClientMessageId(provided: String?): String {
            val value = provided?.trim().orEmpty()
            // Without an id a random UUID is generated; a provided one must be a UUID and is
            // lowercased, so upper- and lower-case forms of the same UUID map to one row.
            if (value.isEmpty()) return UUID.randomUUID().toString()
            require(uuidPattern.matches(value)) { "client_message_id must be a UUID" }
            return value.lowercase()
        }
    }

    private fun PendingChatMessageEntity.toJson(): JSONObject =
        JSONObject()
            .put("client_message_id", clientMessageId)
            .put("topic_id", topicId)
            .put("text", text)
            .put("status", status)
            .put("last_error_code", lastErrorCode ?: JSONObject.NULL)
            .put("created_at", createdAt)
}
