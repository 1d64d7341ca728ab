/*
 * Opens the camera when the preview surface exists and tries to decode every preview frame with
 * ZXing. The first frame that decodes sets RESULT_OK with the text and format extras, releases the
 * camera and finishes. Frames without a code are skipped. The camera is released when the surface
 * or the activity is destroyed, and a camera that cannot be opened ends the screen as cancelled.
 */
package online.zenlevik.app

import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/** Shows the camera preview and answers with the first code decoded from its frames. */
@Suppress("DEPRECATION") // android.hardware.Camera: preview frames without a camera library
class ScanActivity : AppCompatActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    private var camera: Camera? = null
    /**
     * One reader serves every frame and is reset after each attempt.
     */
    private val reader = MultiFormatReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        findViewById<SurfaceView>(R.id.previewView).holder.addCallback(this)
        findViewById<Button>(R.id.cancelScan).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        val opened = try {
            // Camera.open() gives the first back-facing camera, or null if there is none. It
            // throws RuntimeException when the camera cannot be connected.
            Camera.open()
        } catch (_: RuntimeException) {
            null
        }
        if (opened == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        camera = opened
        opened.setPreviewDisplay(holder)
        opened.setPreviewCallback(this)
        opened.startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) = releaseCamera()

    override fun onDestroy() {
        releaseCamera()
        super.onDestroy()
    }

    /** Frames come in the preview's default NV21 format, whose first plane is the luminance. */
    override fun onPreviewFrame(data: ByteArray?, frameCamera: Camera) {
        // Frames arriving after finish() are ignored.
        if (data == null || isFinishing) return
        val size = frameCamera.parameters.previewSize
        // The whole frame is used as the crop, without horizontal mirroring.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val result = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (_: ReaderException) {
            // No code in this frame, so it waits for the next one. The finally block still resets
            // the reader.
            return
        } finally {
            reader.reset()
        }
        setResult(
            RESULT_OK,
            Intent().putExtra(EXTRA_TEXT, result.text).putExtra(EXTRA_FORMAT, result.barcodeFormat.name),
        )
        // Released before finishing so no further frames are delivered.
        releaseCamera()
        finish()
    }

    private fun releaseCamera() {
        // The preview callback is removed before stopping. Setting camera to null makes a second
        // call, from surfaceDestroyed and then onDestroy, do nothing.
        camera?.run {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    companion object {
        /**
         * Keys that MainActivity reads from the result intent.
         */
        const val EXTRA_TEXT = "online.zenlevik.app.scan.TEXT"
        const val EXTRA_FORMAT = "online.zenlevik.app.scan.FORMAT"
    }
}
