/*
 * Hosts the web page in a WebView and lends it native features through BridgeHost. onCreate sets
 * up the WebView, picks the start URL, attaches the bridge with callbacks for permissions, photo
 * capture and code scanning, and then loads the page. Permission requests from the bridge and from
 * the page's chrome client share one queue on the UI thread, so only one system prompt is open at
 * a time. Capture and scan keep the page's callback in a field while another activity runs. The
 * matching result launcher then takes the callback back, clears the field and answers with a
 * BridgeDispatchResult.
 */
package online.zenlevik.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.webkit.WebViewAssetLoader
import java.io.File
import online.zenlevik.app.bridge.BridgeDispatchResult
import online.zenlevik.app.bridge.BridgeHost
import online.zenlevik.app.media.JpegBase64Encoder
import online.zenlevik.app.speech.SpeechRecognizerController
import online.zenlevik.app.web.WebOriginPolicy
import online.zenlevik.app.web.ZenlevikWebChromeClient
import online.zenlevik.app.web.ZenlevikWebViewClient
import org.json.JSONObject

/** The WebView shell: loads the page and attaches the native bridge to it. */
class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate from the Application, and the source of the io executor, the token store,
     * the API clients and the queues handed to the bridge.
     */
    private lateinit var app: ZenlevikApp
    /**
     * Requests waiting for their turn, each holding the permissions to check and the action to run
     * afterwards. They are only touched on the UI thread, through runOnUiThread or the launcher
     * callback.
     */
    private val permissionQueue = ArrayDeque<Pair<Array<String>, () -> Unit>>()
    /**
     * The action of the request whose prompt is open. While it is non-null, askNextPermissions
     * starts nothing new.
     */
    private var permissionWaiter: (() -> Unit)? = null
    /**
     * Callback of the photo request in flight, paired with captureFile below. Both are cleared as
     * soon as the camera result arrives.
     */
    private var pendingCapture: ((BridgeDispatchResult) -> Unit)? = null
    private var captureFile: File? = null
    private var pendingScan: ((BridgeDispatchResult) -> Unit)? = null

    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The waiter reads the permission state again; then the next queued request may ask.
            val waiter = permissionWaiter
            permissionWaiter = null
            waiter?.invoke()
            askNextPermissions()
        }

    /**
     * A cancelled or failed capture deletes the file and answers CANCELLED. A saved one is decoded
     * and re-encoded on the io executor, so onResult is called from that thread and not the UI
     * thread.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val onResult = pendingCapture ?: return@registerForActivityResult
        val file = captureFile
        pendingCapture = null
        captureFile = null
        if (saved != true || file == null) {
            file?.delete()
            onResult(BridgeDispatchResult.Error("CANCELLED", "Capture cancelled"))
            return@registerForActivityResult
        }
        app.io.execute {
            val photo = JpegBase64Encoder.decodeFile(file.absolutePath)
            // encodeFitting gets MAX_PHOTO_BYTES as its limit. A file that does not decode leaves
            // encoded null, and the answer is UNAVAILABLE.
            val encoded = photo?.let { JpegBase64Encoder.encodeFitting(it, MAX_PHOTO_BYTES) }
            // The bitmap is recycled and the temporary file deleted whether or not encoding
            // succeeded.
            photo?.recycle()
            file.delete()
            onResult(
                encoded?.let { BridgeDispatchResult.Success(it) }
                    ?: BridgeDispatchResult.Error("UNAVAILABLE", "The photo could not be read"),
            )
        }
    }

    private val scanLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val onResult = pendingScan ?: return@registerForActivityResult
            pendingScan = null
            val text = result.data?.getStringExtra(ScanActivity.EXTRA_TEXT)
            onResult(
                if (result.resultCode == RESULT_OK && text != null) {
                    BridgeDispatchResult.Success(
                        JSONObject()
                            .put("text", text)
                            .put("format", result.data?.getStringExtra(ScanActivity.EXTRA_FORMAT) ?: JSONObject.NULL),
                    )
                } else {
                    BridgeDispatchResult.Error("CANCELLED", "Scan cancelled")
                },
            )
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as ZenlevikApp
        setContentView(R.layout.activity_main)
        SystemBarInsets.applyStatusBarTop(findViewById<View>(android.R.id.content), true)

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Serves the packaged assets at the APP_ASSETS_HOST domain, with every path under "/"
        // mapped into the assets folder.
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain(WebOriginPolicy.APP_ASSETS_HOST)
            .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        webView.webViewClient = ZenlevikWebViewClient(::openExternal, assetLoader)
        // When the page asks for device permissions, the missing ones go through the shared queue.
        // Afterwards the page gets a map from each permission to whether it is now granted.
        webView.webChromeClient = ZenlevikWebChromeClient(this) { permissions, callback ->
            withPermissions(permissions) { callback(permissions.associateWith(::hasPermission)) }
        }

        val url = if (BuildConfig.PREFER_STATIC_SHELL) WebOriginPolicy.staticShellUrl() else BuildConfig.WEB_ORIGIN
        // Checked on each call, and camera and scanner availability both rest on any camera being
        // present.
        val hasCamera = { packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
        BridgeHost.attach(
            webView,
            url,
            BridgeHost.AttachConfig(
                speechController = SpeechRecognizerController(this, eventSink = { event, payload -> BridgeHost.emit(event, payload) }),
                audioPermission = permissionRequester(Manifest.permission.RECORD_AUDIO),
                cameraAvailable = hasCamera,
                scannerAvailable = hasCamera,
                cameraPermission = permissionRequester(Manifest.permission.CAMERA),
                capturePhoto = BridgeHost.MediaAction(::capturePhoto),
                scanCode = BridgeHost.MediaAction(::scanCode),
                io = app.io,
                tokenStore = app.tokenStore,
                authApi = app.authApi,
                apiClient = app.apiClient,
                // The auth and API bridge is only for the shell packaged with the app.
                allowSecureApiBridge = WebOriginPolicy.isAppAssetsOrigin(url),
                catalogStore = app.catalogStore,
                chatQueue = app.chatQueue,
                attachmentQueue = app.attachmentQueue,
                fileCatalog = app.fileCatalog,
                appContext = applicationContext,
            ),
        )
        // Loaded only after attach, with the same url that decided allowSecureApiBridge.
        webView.loadUrl(url)
    }

    override fun onDestroy() {
        BridgeHost.detach()
        super.onDestroy()
    }

    private fun openExternal(uri: Uri) {
        try {
            // If no app handles ACTION_VIEW for the link, a short toast is shown instead of
            // crashing.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.error_no_browser, Toast.LENGTH_SHORT).show()
        }
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /** Asks Android for whichever of [permissions] are missing, then runs [then]. */
    private fun withPermissions(permissions: Array<String>, then: () -> Unit) {
        runOnUiThread {
            // Queued even when nothing is pending, so that every request takes the single path
            // through askNextPermissions.
            permissionQueue.addLast(permissions to then)
            askNextPermissions()
        }
    }

    /** Android answers a second prompt opened during another as refused, so prompts go one at a time. */
    private fun askNextPermissions() {
        // Drains the queue until a prompt opens. Example: CAMERA already granted and RECORD_AUDIO
        // missing are queued in that order; the camera action runs at once, then the audio prompt
        // opens and the loop stops until the launcher callback calls it again.
        while (permissionWaiter == null) {
            val (permissions, then) = permissionQueue.removeFirstOrNull() ?: return
            val missing = permissions.filterNot(::hasPermission)
            if (missing.isEmpty()) {
                then()
            } else {
                permissionWaiter = then
                // Only the missing permissions are asked for; the waiter later checks the full set
                // again.
                permissionLauncher.launch(missing.toTypedArray())
            }
        }
    }

    /**
     * Answers the bridge with true only if the permission is granted once the queued request has
     * run.
     */
    private fun permissionRequester(permission: String) = BridgeHost.PermissionRequester { onResult ->
        withPermissions(arrayOf(permission)) { onResult(hasPermission(permission)) }
    }

    /** camera.capture: a camera app writes the photo into a FileProvider file. */
    private fun capturePhoto(onResult: (BridgeDispatchResult) -> Unit) {
        // A new file under cacheDir/captures for each capture, named by the current time in
        // milliseconds.
        val file = File(File(cacheDir, "captures").apply { mkdirs() }, "photo-${System.currentTimeMillis()}.jpg")
        pendingCapture = onResult
        captureFile = file
        try {
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws.
            takePicture.launch(FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
        } catch (_: ActivityNotFoundException) {
            // With no camera app to launch, nothing is pending any more, so both fields are reset
            // before the error is sent.
            pendingCapture = null
            captureFile = null
            onResult(BridgeDispatchResult.Error("UNAVAILABLE", "No camera app is available"))
        }
    }

    /** scanner.scan: ScanActivity answers with the decoded code. */
    private fun scanCode(onResult: (BridgeDispatchResult) -> Unit) {
        pendingScan = onResult
        // The explicit intent targets ScanActivity, which answers with EXTRA_TEXT and
        // EXTRA_FORMAT.
        scanLauncher.launch(Intent(this, ScanActivity::class.java))
    }

    private companion object {
        /**
         * 1024 × 1024 = 1,048,576 bytes, the limit handed to encodeFitting.
         */
        const val MAX_PHOTO_BYTES = 1024 * 1024
    }
}
