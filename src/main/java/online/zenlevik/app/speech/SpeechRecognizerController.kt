/*
 * Wraps Android's SpeechRecognizer so a caller can start and stop dictation and receive state,
 * partial-result, final-result and error events through eventSink as an event name plus a JSON
 * payload. start, stop and destroy return at once and post their work to mainHandler, so the
 * recognizer is created, driven and released on that handler's thread. The listening flag is set
 * synchronously in start, which lets it reject a second start before the posted work runs. Stop,
 * destroy, errors and final results clear it. One recognizer is created lazily and reused across
 * sessions until destroy or a failed start releases it.
 */
package online.zenlevik.app.speech

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import online.zenlevik.app.bridge.BridgeDispatchResult

import org.json.JSONObject

class SpeechRecognizerController(
    context: Context,
    private val eventSink: (String, JSONObject) -> Unit,
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
) {
    private val appContext = context.applicationContext
    private var recognizer: SpeechRecognizer? = null

    /**
     * Volatile because start reads and sets it on the caller's thread, while the posted blocks and
     * listener callbacks change it on the handler's thread.
     */
    @Volatile
    private var listening = false

    fun isAvailable(): Boolean = SpeechRecognizer.isRecognitionAvailable(appContext)

    /**
     * Success only means the start was queued. A failure during startup arrives later as an idle
     * state followed by a speech.error event with code INTERNAL.
     */
    fun start(): BridgeDispatchResult {
        if (!isAvailable()) {
            return BridgeDispatchResult.Error("NOT_SUPPORTED", "Speech recognition is not available on this device")
        }

        if (listening) {
            return BridgeDispatchResult.Error("BUSY", "Speech recognition already in progress")
        }

        // Set before posting so that a second start arriving before the handler runs still gets
        // BUSY instead of queueing a second session.
        listening = true
        mainHandler.post {
            try {
                ensureRecognizer()
                // The listening state is sent here and again from onReadyForSpeech, so a caller
                // can see it twice per session.
                emitState("listening")
                recognizer?.startListening(buildIntent())
            } catch (error: Exception) {
                listening = false
                // The recognizer is thrown away after any startup failure, so the next start
                // builds a fresh one through ensureRecognizer.
                destroyRecognizer()
                emitState("idle")
                eventSink(
                    "speech.error",
                    JSONObject()
                        .put("code", "INTERNAL")
                        .put("message", error.message ?: "Failed to start speech recognition")
                )
            }
        }
        return BridgeDispatchResult.Success(JSONObject())
    }

    fun stop(): BridgeDispatchResult {
        mainHandler.post {
            // The block skips only when nothing is listening and no recognizer exists. A
            // recognizer kept from an earlier session still leads to stopListening and another
            // idle event.
            if (!listening && recognizer == null) {
                return@post
            }
            try {
                // stopListening keeps the instance alive for reuse. Any exception is swallowed so
                // the flag and idle state are still reset.
                recognizer?.stopListening()
            } catch (_: Exception) {
            }
            listening = false
            emitState("idle")
        }
        return BridgeDispatchResult.Success(JSONObject())
    }

    /**
     * Returns nothing; a later start recreates the recognizer because destroyRecognizer leaves the
     * field null.
     */
    fun destroy() {
        mainHandler.post {
            listening = false
            destroyRecognizer()
            emitState("idle")
        }
    }

    /**
     * The listener is attached once at creation, so every later session on the same instance
     * reports through it.
     */
    private fun ensureRecognizer() {
        if (recognizer != null) {
            return
        }
        recognizer = SpeechRecognizer.createSpeechRecognizer(appContext).also { instance ->
            instance.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {
                    emitState("listening")
                }

                override fun onBeginningOfSpeech() = Unit

                override fun onRmsChanged(rmsdB: Float) = Unit

                override fun onBufferReceived(buffer: ByteArray?) = Unit

                override fun onEndOfSpeech() {
                    // Marks the gap between the end of audio and onResults or onError.
                    emitState("processing")
                }

                override fun onError(error: Int) {
                    listening = false
                    emitState("idle")
                    val (code, message) = mapError(error)
                    eventSink(
                        "speech.error",
                        JSONObject().put("code", code).put("message", message)
                    )
                }

                // A final result event is sent even when the text is empty, after the idle state.
                override fun onResults(results: Bundle?) {
                    listening = false
                    val text = firstResult(results)
                    emitState("idle")
                    eventSink("speech.finalResult", JSONObject().put("text", text))
                }

                override fun onPartialResults(partialResults: Bundle?) {
                    val text = firstResult(partialResults)
                    // Empty partials are dropped, unlike empty final results.
                    if (text.isEmpty()) {
                        return
                    }
                    eventSink("speech.partialResult", JSONObject().put("text", text))
                }

                override fun onEvent(eventType: Int, params: Bundle?) = Unit
            })
        }
    }

    private fun destroyRecognizer() {
        try {
            // cancel runs before destroy so an active session is aborted first. The field is
            // nulled even if either call throws.
            recognizer?.cancel()
            recognizer?.destroy()
        } catch (_: Exception) {
        }
        recognizer = null
    }

    /**
     * Requests free-form recognition in ru-RU with partial results and a single best result.
     */
    private fun buildIntent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, RU_LANGUAGE)
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    }

    private fun emitState(state: String) {
        eventSink("speech.stateChanged", JSONObject().put("state", state))
    }

    /**
     * Returns an empty string when the bundle is null, the key is absent or the list is empty.
     */
    private fun firstResult(bundle: Bundle?): String {
        val values = bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        return values?.firstOrNull().orEmpty()
    }

    /**
     * ERROR_NO_MATCH shares UNAVAILABLE with the network and server errors. Any code not listed
     * becomes INTERNAL with the raw number in the message.
     */
    private fun mapError(error: Int): Pair<String, String> = when (error) {
        SpeechRecognizer.ERROR_NETWORK,
        SpeechRecognizer.ERROR_SERVER -> "UNAVAILABLE" to "Speech recognition service unavailable"
        SpeechRecognizer.ERROR_CLIENT -> "CANCELLED" to "Speech recognition was cancelled"
        SpeechRecognizer.ERROR_NO_MATCH -> "UNAVAILABLE" to "No speech match"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "PERMISSION_DENIED" to "Microphone permission was denied"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "BUSY" to "Speech recognizer is busy"
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "TIMEOUT" to "Speech recognition timed out"
        else -> "INTERNAL" to "Speech recognition error ($error)"
    }

    companion object {
        private const val RU_LANGUAGE = "ru-RU"
    }
}
