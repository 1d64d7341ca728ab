/*
 * Opens an AudioRecord on the microphone and reads it frame by frame, copying each frame into a
 * little-endian PCM buffer that is wrapped as WAV at the end. Each frame is marked as speech or
 * silence by its RMS level. The cancel flag is checked before every read, and the record is
 * stopped and released in finally, even when a read fails. The Result carries the cancel outcome,
 * the speech verdict and the WAV bytes.
 */
package online.zenlevik.app.media

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import online.zenlevik.app.data.AudioSegmentRules

/**
 * Records one spoken segment from the microphone: 16 kHz mono 16-bit PCM read in 20 ms frames,
 * ended by silence after speech, by the time limit or by [capture]'s cancel flag.
 */
object AudioSegmentCapture {
    class Result(val cancelled: Boolean, val speechDetected: Boolean, val wav: ByteArray)

    @SuppressLint("MissingPermission") // the bridge asks for RECORD_AUDIO before it captures
    fun capture(cancelled: AtomicBoolean, silenceMs: Int, maxRecordMs: Int): Result {
        /**
         * With 16 kHz audio and 20 ms frames, a frame is 320 samples, and the buffer below is at
         * least four frames of 2-byte samples, 2560 bytes.
         */
        val frameSamples = AudioSegmentRules.samplesPerFrame()
        val minBuffer = AudioRecord.getMinBufferSize(
            AudioSegmentRules.SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            AudioSegmentRules.SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuffer, frameSamples * 2 * 4),
        )
        /**
         * A record that failed to initialise is released before throwing, since the finally below
         * only covers the recording loop.
         */
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("Microphone is not available")
        }
        val pcm = ByteArrayOutputStream()
        val frame = ShortArray(frameSamples)
        var speechFrames = 0
        var speechDetected = false
        var silentMs = 0
        var recordedMs = 0
        var wasCancelled = false
        try {
            record.startRecording()
            while (recordedMs < maxRecordMs) {
                if (cancelled.get()) {
                    wasCancelled = true
                    break
                }
                val read = record.read(frame, 0, frameSamples)
                // A negative count is an AudioRecord error code, and it ends the capture. A zero
                // count skips the frame without adding any time.
                if (read < 0) throw IllegalStateException("Microphone read failed ($read)")
                if (read == 0) continue
                for (i in 0 until read) {
                    // Writes the low byte first, so the buffer holds little-endian 16-bit PCM.
                    pcm.write(frame[i].toInt() and 0xff)
                    pcm.write((frame[i].toInt() shr 8) and 0xff)
                }
                // The duration uses integer division: 320 samples * 1000 / 16000 = 20 ms. A read
                // shorter than 16 samples adds 0 ms.
                val frameMs = read * 1000 / AudioSegmentRules.SAMPLE_RATE
                recordedMs += frameMs
                if (AudioSegmentRules.pcmRms(frame, read) > AudioSegmentRules.RMS_THRESHOLD) {
                    // speechFrames is never reset, so the loud frames needed for speechDetected do
                    // not have to be consecutive.
                    speechFrames++
                    silentMs = 0
                    if (speechFrames >= AudioSegmentRules.MIN_SPEECH_FRAMES) speechDetected = true
                } else {
                    silentMs += frameMs
                    // Silence can only end the capture after speech was detected. Before that,
                    // only the time limit or the cancel flag stops the loop.
                    if (speechDetected && silentMs >= silenceMs) break
                }
            }
        } finally {
            // stop can throw, for example when startRecording itself failed, and release must
            // still run.
            runCatching { record.stop() }
            record.release()
        }
        /**
         * The WAV is empty only when no samples were read, as when the capture is cancelled before
         * the first frame.
         */
        val wav = if (pcm.size() == 0) ByteArray(0) else AudioSegmentRules.wrapWav(pcm.toByteArray())
        return Result(wasCancelled, speechDetected, wav)
    }
}
