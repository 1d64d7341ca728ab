/*
 * Helpers for voice message uploads: the endpoint path for a topic and a check that a path matches
 * it, a size cap, and mapping a Content-Type to an upload file name.
 */
package online.zenlevik.app.data

object ChatVoiceSendRules {
    const val MAX_AUDIO_BYTES = 512 * 1024
    private val voicePathPattern = Regex("^/chat/topics/[0-9]+/messages/voice$")

    fun voicePath(topicId: Long): String = "/chat/topics/$topicId/messages/voice"

    fun isVoicePath(path: String): Boolean = voicePathPattern.matches(path)

    fun normalizedMime(raw: String?): String {
        // Parameters are dropped, so "audio/webm; codecs=opus" becomes "audio/webm"; blank input
        // becomes application/octet-stream.
        val mime = raw?.trim().orEmpty().substringBefore(';').trim()
        return mime.ifEmpty { "application/octet-stream" }
    }

    fun fileNameForMime(mime: String): String {
        val normalized = normalizedMime(mime).lowercase()
        // The first match wins; for example "audio/mp4" gives utterance.m4a, and an unknown type
        // gives utterance.bin.
        return when {
            normalized.contains("webm") -> "utterance.webm"
            normalized.contains("ogg") -> "utterance.ogg"
            normalized.contains("wav") -> "utterance.wav"
            normalized.contains("mpeg") || normalized.contains("mp3") -> "utterance.mp3"
            normalized.contains("mp4") || normalized.contains("m4a") || normalized.contains("aac") -> "utterance.m4a"
            else -> "utterance.bin"
        }
    }
}
