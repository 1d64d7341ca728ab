package online.zenlevik.app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.json.JSONObject

/** Re-encodes images as JPEG small enough for the bridge, as {"mimeType", "base64"}. */
object JpegBase64Encoder {
    private val QUALITIES = intArrayOf(90, 75, 60, 45, 30)

    fun decodeFile(path: String): Bitmap? = BitmapFactory.decodeFile(path)

    /**
     * Lowers the JPEG quality, then halves the size, until the JPEG is at most [maxBytes]; null
     * when even a 1x1 image does not fit.
     */
    fun encodeFitting(bitmap: Bitmap, maxBytes: Int): JSONObject? {
        var current = bitmap
        try {
            while (true) {
                // Within one size, qualities are tried from highest to lowest and the first JPEG
                // that fits is returned.
                for (quality in QUALITIES) {
                    val out = ByteArrayOutputStream()
                    current.compress(Bitmap.CompressFormat.JPEG, quality, out)
                    if (out.size() <= maxBytes) {
                        return JSONObject()
                            .put("mimeType", "image/jpeg")
                            .put("base64", Base64.getEncoder().encodeToString(out.toByteArray()))
                    }
                }
                // After a 1x1 image has failed at every quality, nothing smaller is left to try.
                if (current.width <= 1 && current.height <= 1) return null
                // Halving truncates and never goes below 1, e.g. 5x1 becomes 2x1.
                val smaller = Bitmap.createScaledBitmap(
                    current,
                    (current.width / 2).coerceAtLeast(1),
                    (current.height / 2).coerceAtLeast(1),
                    true,
                )
                // Only scaled copies are recycled; the caller's bitmap is never recycled here.
                if (current !== bitmap) current.recycle()
                current = smaller
            }
        } finally {
            // This also recycles the last scaled copy on success, once its JPEG bytes are already
            // in the JSON.
            if (current !== bitmap) current.recycle()
        }
    }
}
