/*
 * Holds the speech-capture constants, measures a frame's loudness as RMS, and puts a 44-byte WAV
 * header built from those constants in front of raw PCM.
 */
package online.zenlevik.app.data

/**
 * Параметры речевой сегментации:
 * 20 мс / frame, PCM 16-bit, mono, 16 кГц.
 */
object AudioSegmentRules {
    const val SAMPLE_RATE = 16_000
    const val CHANNELS = 1
    const val BITS_PER_SAMPLE = 16
    const val FRAME_MS = 20
    const val DEFAULT_SILENCE_MS = 1_800
    const val DEFAULT_MAX_RECORD_MS = 30_000
    const val RMS_THRESHOLD = 0.025
    const val MIN_SPEECH_FRAMES = 4

    /**
     * 16000 × 20 / 1000 = 320 samples per 20 ms frame.
     */
    fun samplesPerFrame(): Int = SAMPLE_RATE * FRAME_MS / 1000

    fun pcmRms(samples: ShortArray, length: Int): Double {
        // A non-positive length yields 0.0, which avoids a division by zero.
        if (length <= 0) return 0.0
        var sum = 0.0
        for (i in 0 until length) {
            // Dividing by 32768 scales each sample into [-1, 1), so the result compares directly
            // with RMS_THRESHOLD.
            val n = samples[i] / 32768.0
            sum += n * n
        }
        return kotlin.math.sqrt(sum / length)
    }

    /** Обёртка 16-битного PCM 16 kHz mono в WAV. */
    fun wrapWav(pcmLe16: ByteArray): ByteArray {
        val header = ByteArray(44)
        val dataSize = pcmLe16.size
        writeAscii(header, 0, "RIFF")
        // The RIFF chunk size counts everything after these 8 bytes: the 36 remaining header bytes
        // plus the PCM data.
        writeIntLe(header, 4, 36 + dataSize)
        writeAscii(header, 8, "WAVE")
        writeAscii(header, 12, "fmt ")
        writeIntLe(header, 16, 16)
        // Audio format 1 means uncompressed PCM.
        writeShortLe(header, 20, 1)
        writeShortLe(header, 22, CHANNELS)
        writeIntLe(header, 24, SAMPLE_RATE)
        // The byte rate is 16000 × 1 × 16 / 8 = 32000 bytes per second.
        writeIntLe(header, 28, SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8)
        writeShortLe(header, 32, CHANNELS * BITS_PER_SAMPLE / 8)
        writeShortLe(header, 34, BITS_PER_SAMPLE)
        writeAscii(header, 36, "data")
        writeIntLe(header, 40, dataSize)
        return header + pcmLe16
    }

    private fun writeAscii(target: ByteArray, offset: Int, value: String) {
        val bytes = value.toByteArray(Charsets.US_ASCII)
        for (i in bytes.indices) target[offset + i] = bytes[i]
    }

    /**
     * Writes the least significant byte first, as WAV requires.
     */
    private fun writeIntLe(target: ByteArray, offset: Int, value: Int) {
        target[offset] = (value and 0xff).toByte()
        target[offset + 1] = ((value shr 8) and 0xff).toByte()
        target[offset + 2] = ((value shr 16) and 0xff).toByte()
        target[offset + 3] = ((value shr 24) and 0xff).toByte()
    }

    private fun writeShortLe(target: ByteArray, offset: Int, value: Int) {
        target[offset] = (value and 0xff).toByte()
        target[offset + 1] = ((value shr 8) and 0xff).toByte()
    }
}
