/*
 * Exercises the shell's media bridge methods under Robolectric: speech recognition, microphone
 * capture into WAV, camera photos and QR scanning. Each test opens the shell and makes a bridge
 * call, then plays the other side itself. That other side is the shadow recognizer's callbacks, a
 * scripted AudioRecord source, the camera app's result, or a preview frame fed to ScanActivity.
 * The test then reads the reply or the events sent to the page. Permissions and system features
 * are set through shadows before the call that needs them. post is used wherever the reply can
 * only arrive after the test acts, such as refusing MainActivity's own permission request.
 */
package online.zenlevik.app

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import android.view.SurfaceView
import android.widget.Button
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer

class MediaTest : ShellTestBase() {

    @Test
    fun speechRecognitionSendsItsStatesAndTextToThePage() {
        // A recognition service must be registered; without one the shell answers NOT_SUPPORTED,
        // as the next test shows.
        installRecognitionService()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openShell()

        call("speech.startRecognition")
        // Pending work is run first so that the recognizer exists before the latest one is
        // fetched.
        settle()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The shell asks for partial results, which is why the partial callback below reaches the
        // page.
        assertTrue(recognizer.lastRecognizerIntent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false))
        recognizer.triggerOnReadyForSpeech(Bundle())
        recognizer.triggerOnPartialResults(results("при"))
        recognizer.triggerOnEndOfSpeech()
        recognizer.triggerOnResults(results("привет"))
        settle()

        // Ready and partial each report listening, end of speech reports processing, and the final
        // result returns to idle: four callbacks, four state events.
        assertEquals(listOf("listening", "listening", "processing", "idle"), events("speech.stateChanged").map { it.getString("state") })
        assertEquals(listOf("при"), events("speech.partialResult").map { it.getString("text") })
        assertEquals(listOf("привет"), events("speech.finalResult").map { it.getString("text") })
    }

    @Test
    fun speechIsRefusedWhenBusyOrDeniedAndRecognizerErrorsReachThePage() {
        val main = openShell()
        assertEquals("NOT_SUPPORTED", failure("speech.startRecognition").getString("code"))
        installRecognitionService()

        // This is posted rather than called, because the reply comes only after the permission
        // prompt is answered.
        val denied = post("speech.startRecognition")
        denyPermission(main)
        assertEquals("PERMISSION_DENIED", reply(denied).getJSONObject("error").getString("code"))

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        call("speech.startRecognition")
        // A second start while a session is running is refused with BUSY.
        assertEquals("BUSY", failure("speech.startRecognition").getString("code"))
        // The recognizer's ERROR_SPEECH_TIMEOUT reaches the page as the code TIMEOUT.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        settle()
        assertEquals("TIMEOUT", events("speech.error").single().getString("code"))
        // An error ends the session: the page can start again and stop it.
        call("speech.startRecognition")
        call("speech.stopRecognition")
        settle()
        assertEquals("idle", events("speech.stateChanged").last().getString("state"))
    }

    @Test
    fun audioCaptureCutsTheSegmentAtTheSilenceAfterSpeech() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openShell()
        assertTrue(call("audio.ensurePermission").getBoolean("granted"))
        // Half a second of a loud tone, then silence for as long as it is read.
        microphone { at -> if (at < 8_000) (12_000 * sin(2 * PI * 440 * at / 16_000)).toInt().toShort() else 0 }

        // At 16 kHz, one millisecond is 16 samples of 2 bytes, or 32 bytes. The 8,000 tone samples
        // make 500 ms, and silence_ms 400 adds 400 ms, so the file should be 44 + 900 × 32 bytes.
        val segment = call("audio.captureSegment", JSONObject().put("silence_ms", 400))
        assertTrue(segment.getBoolean("speech_detected"))
        assertEquals("audio/wav", segment.getString("mimeType"))
        val wav = Base64.decode(segment.getString("base64"), Base64.DEFAULT)
        assertEquals("RIFF", String(wav, 0, 4, Charsets.US_ASCII))
        assertEquals("WAVE", String(wav, 8, 4, Charsets.US_ASCII))
        // 16 kHz mono 16-bit: 500 ms of speech and the 400 ms of silence that ended it.
        assertEquals(44 + 900 * 32, wav.size)
    }

    @Test
    fun audioCaptureWithoutSpeechStopsAtTheLimitOnCancelOrWhenDenied() {
        val main = openShell()
        // This is posted because the answer waits on the prompt that denyPermission refuses.
        val denied = post("audio.captureSegment")
        denyPermission(main)
        assertEquals("PERMISSION_DENIED", reply(denied).getJSONObject("error").getString("code"))

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        microphone { 0 }
        // All-zero samples never trigger speech detection here. With max_record_ms 200, the
        // expected length is still 44 + 1,000 × 32 bytes, which is one second of 16 kHz 16-bit
        // audio.
        val silence = call("audio.captureSegment", JSONObject().put("max_record_ms", 200))
        assertFalse(silence.getBoolean("speech_detected"))
        assertEquals(44 + 1_000 * 32, Base64.decode(silence.getString("base64"), Base64.DEFAULT).size)

        // The page cancels from the UI thread, as a WebView delivers it, while the microphone is read.
        val reading = CountDownLatch(1)
        val cancelSent = CountDownLatch(1)
        // At sample 16,000, one second in, the source signals reading and then blocks the
        // capture's read until the cancel has been posted, so the cancel lands mid-read.
        microphone { at -> if (at == 16_000) { reading.countDown(); cancelSent.await(10, TimeUnit.SECONDS) }; 0 }
        val capture = post("audio.captureSegment")
        // The main looper runs so the posted capture starts reading; the read then blocks away
        // from the test thread, which goes on to wait on reading.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(reading.await(10, TimeUnit.SECONDS))
        val cancel = post("audio.cancelCapture")
        // The blocked read is released only after cancel is posted, so the capture answers
        // CANCELLED instead of returning a segment.
        cancelSent.countDown()
        assertEquals("CANCELLED", reply(capture).getJSONObject("error").getString("code"))
        assertTrue(reply(cancel).getBoolean("success"))
    }

    @Test
    fun cameraCaptureReturnsTheCameraAppsPhotoAsJpeg() {
        val main = openShellWithCamera()
        val id = post("camera.capture")
        // The fake camera app writes a red 64 by 48 JPEG to the uri MainActivity gave it, then
        // answers OK.
        cameraAppSaves(main, jpeg(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }))

        val result = reply(id).getJSONObject("result")
        assertEquals("image/jpeg", result.getString("mimeType"))
        val photo = Base64.decode(result.getString("base64"), Base64.DEFAULT)
        // The photo is checked by its first two bytes, then decoded back to confirm the 64 by 48
        // size the camera app saved.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), photo.copyOf(2))
        val decoded = BitmapFactory.decodeByteArray(photo, 0, photo.size)
        assertEquals(64 to 48, decoded.width to decoded.height)
    }

    @Test
    fun scannerReturnsTheDecodedQrCode() {
        val main = openShellWithCamera()
        val id = post("scanner.scan")
        settle()
        // Robolectric only records started activities, so the shell's scan request is taken from
        // MainActivity and ScanActivity is built by hand.
        val asked = shadowOf(main).nextStartedActivityForResult.intent
        val scan = Robolectric.buildActivity(ScanActivity::class.java, asked).setup().get()
        val holder = shadowOf(scan.findViewById<SurfaceView>(R.id.previewView)).fakeSurfaceHolder
        // Creating the surface lets ScanActivity set up its camera; its private camera field is
        // then read by reflection so a preview frame can be fed in.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        val camera = ScanActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scan) as Camera
        // The frame matches the camera's own preview size and carries the QR code; decoding it
        // finishes the activity with RESULT_OK.
        shadowOf(camera).invokePreviewCallback(qrFrame("ZEN-PLACE-42", camera.parameters.previewSize))

        assertTrue(scan.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        // The scan result has to be handed back to MainActivity by hand, and that is what answers
        // the posted scanner.scan.
        shadowOf(main).receiveResult(asked, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        val result = reply(id).getJSONObject("result")
        assertEquals("ZEN-PLACE-42", result.getString("text"))
        assertEquals("QR_CODE", result.getString("format"))
    }

    @Test
    fun cancelledCaptureAndScanAnswerCancelledAndFreeTheCamera() {
        val main = openShellWithCamera()
        val capture = post("camera.capture")
        settle()
        val cameraApp = shadowOf(main).nextStartedActivityForResult.intent
        // While the camera app is open, a scan is refused with BUSY.
        assertEquals("BUSY", failure("scanner.scan").getString("code"))
        shadowOf(main).receiveResult(cameraApp, Activity.RESULT_CANCELED, null)
        assertEquals("CANCELLED", reply(capture).getJSONObject("error").getString("code"))
        // With checkActivities on, an intent that no activity resolves is refused, so
        // camera.capture answers UNAVAILABLE. It is switched off again before the scan.
        shadowOf(app).checkActivities(true)
        assertEquals("UNAVAILABLE", failure("camera.capture").getString("code"))
        shadowOf(app).checkActivities(false)

        val scanId = post("scanner.scan")
        settle()
        val asked = shadowOf(main).nextStartedActivityForResult.intent
        val scan = Robolectric.buildActivity(ScanActivity::class.java, asked).setup().get()
        // The cancel button finishes ScanActivity; its result, passed back, answers CANCELLED.
        scan.findViewById<Button>(R.id.cancelScan).performClick()
        assertTrue(scan.isFinishing)
        shadowOf(main).receiveResult(asked, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        assertEquals("CANCELLED", reply(scanId).getJSONObject("error").getString("code"))
    }

    /**
     * Registers a service with an intent filter for RecognitionService.SERVICE_INTERFACE, so a
     * recognizer counts as available.
     */
    private fun installRecognitionService() {
        val service = ComponentName("com.example.speech", "com.example.speech.RecognizerService")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /**
     * Wraps one string as the RESULTS_RECOGNITION list that the recognizer callbacks carry.
     */
    private fun results(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    /** Refuses the permission prompt that MainActivity shows. */
    private fun denyPermission(main: MainActivity) {
        // Pending work runs first so the shell's permission request has been made before the last
        // request is read.
        settle()
        val asked = shadowOf(main).lastRequestedPermission
        // Every requested permission is answered as denied, using the request code the activity
        // used.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
    }

    /** The microphone plays [sample] for each sample index read since capture started. */
    private fun microphone(sample: (Int) -> Short) {
        // at counts samples across all read calls since this source was set, so the lambda sees
        // absolute positions; each call to microphone starts again at 0.
        var at = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                // Fills exactly size samples and reports them all read, so a read never comes back
                // short.
                for (i in 0 until size) buffer[offset + i] = sample(at++)
                return size
            }
        })
    }

    private fun openShellWithCamera(): MainActivity {
        // The camera feature and permission are set before the shell opens.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The manifest's FileProvider, installed as Android does at start, for the camera app to write to.
        val manifest = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        // single fails the test unless exactly one manifest provider is the FileProvider.
        val provider = manifest.providers.single { it.name == FileProvider::class.java.name }
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        return openShell()
    }

    /** Plays the camera app that MainActivity asked for: it saves [photo] where it was told to, then answers OK. */
    private fun cameraAppSaves(main: MainActivity, photo: ByteArray) {
        settle()
        val asked = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.action)
        // The shell has to pass EXTRA_OUTPUT; the non-null assertion fails the test otherwise.
        val output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Its stream closes the descriptor; ParcelFileDescriptor.close() itself needs java.io opened
        // to Robolectric, which the build's JVM arguments do not do.
        val file = app.contentResolver.openFileDescriptor(output, "w")!!
        FileOutputStream(file.fileDescriptor).use { it.write(photo) }
        // The result intent is empty, because the photo is read from the output uri.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, Intent())
    }

    private fun jpeg(bitmap: Bitmap) = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    /** A camera preview frame (NV21) showing a QR code of [text]. */
    private fun qrFrame(text: String, size: Camera.Size): ByteArray {
        // The QR code is encoded at the full preview size, so its matrix covers every pixel of the
        // frame.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height)
        // NV21 holds width × height luma bytes followed by half as many chroma bytes; filling
        // everything with 128 leaves the chroma neutral.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            // Only the luma plane is drawn: 0 where the matrix bit is set, 255 elsewhere.
            frame[y * size.width + x] = if (bits[x, y]) 0 else 255.toByte()
        }
        return frame
    }
}
