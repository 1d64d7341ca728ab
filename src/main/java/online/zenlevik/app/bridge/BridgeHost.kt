/*
 * Connects a WebView page to native speech, media, auth, API and local-store services through a
 * single web message listener. attach checks WebView support and the allowed origins, copies the
 * collaborators from AttachConfig into volatile singleton fields and installs speech and media
 * hooks on BridgeDispatcher; detach clears the same fields and resets those hooks. Each incoming
 * message is parsed and version-checked, then routed by method name: audio, camera, scanner and
 * speech requests pass through a PermissionRequester, while methods in SECURE_METHODS run on the
 * io executor and post their reply back through the main-thread handler. Anything else falls
 * through to BridgeDispatcher.handle. Shared state links the calls: pendingChallengeToken carries
 * a two-factor challenge from auth.login to auth.twoFactor, mediaBusy serialises camera and
 * scanner actions, captureCancel connects audio.captureSegment to audio.cancelCapture, and
 * replyProxy, taken from the latest message, is the target for emit.
 */
package online.zenlevik.app.bridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import online.zenlevik.app.ZenlevikApp
import online.zenlevik.app.auth.ApiClient
import online.zenlevik.app.auth.ApiPath
import online.zenlevik.app.auth.AuthApi
import online.zenlevik.app.auth.AuthSessionRules
import online.zenlevik.app.auth.LoginResult
import online.zenlevik.app.auth.TokenStore
import online.zenlevik.app.data.AttachmentQueueStore
import online.zenlevik.app.data.AttachmentSendRules
import online.zenlevik.app.data.AudioSegmentRules
import online.zenlevik.app.data.ChatQueueStore
import online.zenlevik.app.data.ChatVoiceSendRules
import online.zenlevik.app.data.FileCatalogStore
import online.zenlevik.app.data.LocalCatalogStore
import online.zenlevik.app.media.AudioSegmentCapture
import online.zenlevik.app.speech.SpeechRecognizerController
import online.zenlevik.app.web.WebOriginPolicy
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wires speech and media hooks into [BridgeDispatcher] and routes decoded [BridgeRequest]s from the WebView.
 */
object BridgeHost {

    /**
     * Handler on the main looper; replies and events built on executor threads or inside
     * permission and media callbacks are posted through it, so postMessage and the mediaBusy
     * updates run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Cancellation flag passed by reference to AudioSegmentCapture.capture. audio.cancelCapture
     * and detach set it to true. Each capture task resets it to false when it starts, so a cancel
     * only affects a capture that is already running on the executor.
     */
    private val captureCancel = AtomicBoolean(false)

    /**
     * These fields are volatile because attach and detach write them while executor tasks and
     * callbacks read them. A null value means the feature was never attached or has been detached,
     * and each handler reports that case as an error instead of failing.
     */
    @Volatile private var speech: SpeechRecognizerController? = null
    @Volatile private var audioPermission: PermissionRequester? = null
    @Volatile private var cameraPermission: PermissionRequester? = null
    @Volatile private var capturePhoto: MediaAction? = null
    @Volatile private var scanCode: MediaAction? = null
    @Volatile private var io: Executor? = null
    @Volatile private var tokenStore: TokenStore? = null
    @Volatile private var authApi: AuthApi? = null
    @Volatile private var apiClient: ApiClient? = null
    @Volatile private var catalogStore: LocalCatalogStore? = null
    @Volatile private var chatQueue: ChatQueueStore? = null
    @Volatile private var attachmentQueue: AttachmentQueueStore? = null
    @Volatile private var fileCatalog: FileCatalogStore? = null
    @Volatile private var appContext: Context? = null
    /**
     * Master switch read by runSecureApi, startAudioCapture and the capabilities reply. attach
     * also uses it to decide whether the optional stores and the app context are kept at all.
     */
    @Volatile private var allowSecureApiBridge: Boolean = false
    /**
     * Two-factor challenge from the most recent TwoFactor login result. It exists only in memory
     * and is consumed by handleTwoFactor. A successful login, register or two-factor call clears
     * it, and so do logout, attach and detach.
     */
    @Volatile private var pendingChallengeToken: String? = null
    /**
     * Reply channel of the most recent incoming message, overwritten on every message. emit
     * depends on it, so events go to whichever frame messaged last, and nothing can be emitted
     * before the first message arrives.
     */
    @Volatile private var replyProxy: JavaScriptReplyProxy? = null
    /**
     * True while a camera or scanner action is running. runMediaAction sets and clears it only
     * inside main-thread posts. detach also resets it, so an action that never reports back blocks
     * further actions until the next detach.
     */
    @Volatile private var mediaBusy = false

    /**
     * Name of the object that addWebMessageListener injects into pages whose origin matches the
     * allowed rules. Page scripts post requests through this object.
     */
    const val JS_OBJECT_NAME = "ZenlevikBridge"

    /**
     * Returns false without touching any state when the WebView lacks WEB_MESSAGE_LISTENER support
     * or the origin policy yields no rules. Otherwise it replaces every stored collaborator,
     * installs the hooks, registers the listener and returns true.
     */
    fun attach(
        webView: WebView,
        webOrigin: String,
        config: AttachConfig,
    ): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return false
        }
        // Only frames that match these origin rules receive the injected object. An empty set
        // means no page could reach the bridge, so attaching stops here.
        val allowedOrigins = WebOriginPolicy.allowedMessageOrigins(webOrigin)
        if (allowedOrigins.isEmpty()) return false

        speech = config.speechController
        audioPermission = config.audioPermission
        cameraPermission = config.cameraPermission
        capturePhoto = config.capturePhoto
        scanCode = config.scanCode
        io = config.io
        tokenStore = config.tokenStore
        authApi = config.authApi
        apiClient = config.apiClient
        allowSecureApiBridge = config.allowSecureApiBridge
        // When the secure bridge is off, the optional stores and context are dropped even if the
        // config supplies them. The catalog, chat and file handlers then answer NOT_SUPPORTED.
        catalogStore = if (config.allowSecureApiBridge) config.catalogStore else null
        // Routes events raised by the catalog store into emit, so they reach the page through the
        // latest reply proxy. detach sets the sink back to null.
        catalogStore?.bridgeEventSink = { name, payload -> emit(name, payload) }
        chatQueue = if (config.allowSecureApiBridge) config.chatQueue else null
        attachmentQueue = if (config.allowSecureApiBridge) config.attachmentQueue else null
        fileCatalog = if (config.allowSecureApiBridge) config.fileCatalog else null
        // The application context is stored instead of the context that was passed in. sync.start
        // later casts this object to ZenlevikApp.
        appContext = if (config.allowSecureApiBridge) config.appContext?.applicationContext else null
        // Cleared so that a challenge left over from an earlier attachment cannot be completed
        // through this one.
        pendingChallengeToken = null

        // These lambdas capture config.speechController directly rather than the speech field, so
        // they keep calling that controller until detach calls resetHooks.
        BridgeDispatcher.speechHooks = BridgeDispatcher.SpeechHooks(
            isAvailable = { config.speechController.isAvailable() },
            start = { config.speechController.start() },
            stop = { config.speechController.stop() },
        )
        // The availability lambdas are evaluated on every query, namely in the capabilities reply,
        // startCameraCapture and startScanner, so their answers can change between calls.
        BridgeDispatcher.mediaHooks = BridgeDispatcher.MediaHooks(
            isCameraAvailable = config.cameraAvailable,
            isScannerAvailable = config.scannerAvailable,
        )

        WebViewCompat.addWebMessageListener(
            webView,
            JS_OBJECT_NAME,
            allowedOrigins,
        ) { _, message, _, _, replyProxy ->
            this.replyProxy = replyProxy
            // The proxy is recorded before the message is handled so that emit can reach the
            // sender even during handling. A message that carries no string data is dropped
            // without any reply.
            handleMessage(message.data ?: return@addWebMessageListener, replyProxy)
        }
        return true
    }

    /** Push an event to the WebView shell (delivery is best-effort). */
    fun emit(event: String, payload: JSONObject = JSONObject()) {
        // Does nothing before the first message arrives or after detach. The proxy is read once
        // here, so an event already posted still goes to the proxy that was current when emit was
        // called.
        val proxy = replyProxy ?: return
        val envelope = BridgeEnvelope.event(event, payload)
        // Posting keeps postMessage on the main thread, which lets catalog-store callbacks emit
        // from any thread. Failures are swallowed, so the caller never learns whether the event
        // was delivered.
        mainHandler.post {
            try {
                proxy.postMessage(envelope)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Releases the speech controller and nulls every stored collaborator. It sets captureCancel so
     * that a running capture stops, and resets the dispatcher hooks. Executor tasks already
     * running keep the local references they captured and can still reply through the proxy they
     * were given.
     */
    fun detach() {
        speech?.destroy()
        speech = null
        audioPermission = null
        cameraPermission = null
        capturePhoto = null
        scanCode = null
        replyProxy = null
        mediaBusy = false
        // An in-flight AudioSegmentCapture sees this flag and returns. Its task then posts to the
        // reply proxy it captured, even though replyProxy has been cleared.
        captureCancel.set(true)
        io = null
        tokenStore = null
        authApi = null
        apiClient = null
        allowSecureApiBridge = false
        catalogStore?.bridgeEventSink = null
        catalogStore = null
        chatQueue = null
        attachmentQueue = null
        fileCatalog = null
        appContext = null
        pendingChallengeToken = null
        BridgeDispatcher.resetHooks()
    }

    /**
     * Routing order matters. Version check first, then the scanner, audio and capability methods,
     * then SECURE_METHODS, speech and camera, and finally BridgeDispatcher. A method handled in an
     * earlier branch never reaches the later ones.
     */
    private fun handleMessage(raw: String, replyProxy: JavaScriptReplyProxy) {
        // A message that cannot be parsed has no usable requestId, so it is dropped silently.
        val request = BridgeEnvelope.parseRequest(raw) ?: return
        // Any version other than BridgeEnvelope.VERSION is rejected with NOT_SUPPORTED before any
        // method is looked at.
        if (request.bridgeVersion != BridgeEnvelope.VERSION) {
            replyProxy.postMessage(
                BridgeEnvelope.error(
                    request.requestId,
                    code = "NOT_SUPPORTED",
                    message = "Unsupported bridgeVersion",
                ),
            )
            return
        }
        // Scanner and audio-capture methods are intercepted before the SECURE_METHODS check
        // because they need permission flows and executor work rather than the secure API path.
        if (request.method == "scanner.scan") {
            startScanner(request.requestId, replyProxy)
            return
        }
        if (request.method == "audio.captureSegment") {
            startAudioCapture(request, replyProxy)
            return
        }
        // Always replies success at once, whether or not a capture is running. It only raises the
        // flag, and the capture request itself receives its own CANCELLED or success reply.
        if (request.method == "audio.cancelCapture") {
            captureCancel.set(true)
            replyProxy.postMessage(BridgeEnvelope.success(request.requestId, JSONObject()))
            return
        }
        if (request.method == "audio.ensurePermission") {
            startAudioEnsurePermission(request, replyProxy)
            return
        }

        // Answers on the calling thread. The fourth and fifth arguments both pass
        // allowSecureApiBridge, and the sixth and seventh also require a catalog store, which
        // attach keeps only when the secure bridge is on.
        if (request.method == "device.getCapabilities") {
            val speechHooks = BridgeDispatcher.speechHooks
            val mediaHooks = BridgeDispatcher.mediaHooks
            replyProxy.postMessage(
                BridgeEnvelope.success(
                    request.requestId,
                    BridgeDispatcher.capabilitiesResult(
                        speechHooks.isAvailable(),
                        mediaHooks.isCameraAvailable(),
                        mediaHooks.isScannerAvailable(),
                        allowSecureApiBridge,
                        allowSecureApiBridge,
                        allowSecureApiBridge && catalogStore != null,
                        allowSecureApiBridge && catalogStore != null,
                    ),
                ),
            )
            return
        }

        // Membership in SECURE_METHODS is the only route into runSecureApi. A name must appear
        // both in that set and in runSecureApi's when branches to be served.
        if (request.method in SECURE_METHODS) {
            runSecureApi(request, replyProxy)
            return
        }

        // Speech start is intercepted here because it needs the microphone permission. Other
        // speech methods fall through to BridgeDispatcher and its speech hooks.
        if (request.method == "speech.startRecognition") {
            startSpeechWithPermission(request.requestId, replyProxy)
            return
        }

        if (request.method == "camera.capture") {
            startCameraCapture(request.requestId, replyProxy)
            return
        }

        // BridgeDispatcher parses the raw text again and builds the full reply envelope itself. A
        // null result means no reply is sent.
        val dispatchResult = BridgeDispatcher.handle(raw) ?: return
        replyProxy.postMessage(dispatchResult)
    }

    /**
     * The gate and configuration checks run synchronously and reply at once. The handler work then
     * runs on the io executor, and its single reply is posted back to the main thread.
     */
    private fun runSecureApi(request: BridgeRequest, replyProxy: JavaScriptReplyProxy) {
        if (!allowSecureApiBridge) {
            replyProxy.postMessage(
                BridgeEnvelope.error(
                    request.requestId,
                    code = "NOT_SUPPORTED",
                    message = "Auth/API bridge is only available in the local static shell",
                ),
            )
            return
        }
        // These fields are snapshotted into locals so that the executor task keeps consistent
        // collaborators even if detach nulls the fields while the request is in flight.
        val executor = io
        val store = tokenStore
        val api = authApi
        val client = apiClient
        if (executor == null || store == null || api == null || client == null) {
            replyProxy.postMessage(
                BridgeEnvelope.error(
                    request.requestId,
                    code = "INTERNAL",
                    message = "Auth/API bridge is not configured",
                ),
            )
            return
        }
        // Every handler below may block on network or storage, which is why they all run on the
        // executor and never on the thread that delivered the message.
        executor.execute {
            // Catching Throwable turns any failure, errors included, into an INTERNAL reply
            // carrying the throwable's message. The page therefore always gets an answer for this
            // requestId unless posting the reply itself fails.
            val result = try {
                when (request.method) {
                    "auth.login" -> handleLogin(api, store, request.params)
                    "auth.register" -> handleRegister(api, store, request.params)
                    "auth.twoFactor" -> handleTwoFactor(api, store, request.params)
                    "auth.logout" -> handleLogout(api, store)
                    "auth.me" -> handleMe(store)
                    "api.request" -> handleApiRequest(client, store, request.params)
                    "storage.bootstrap", "sync.start", "sync.pull", "sync.push", "sync.getStatus",
                    "things.create", "things.update", "things.delete",
                    "places.create", "places.update", "things.get", "places.get",
                    "things.list", "places.list", "things.move",
                    "sync.getConflicts", "sync.resolveConflict" ->
                        handleLocalCatalog(request, client, store)
                    "chat.sendVoice" ->
                        handleSendVoice(client, store, request.params)
                    "chat.enqueueMessage", "chat.listPending" ->
                        handleChatQueue(request, client, store)
                    "files.enqueueAttachment",
                    "files.listPending",
                    "files.getCachedPreview",
                    "files.openCached",
                    -> handleAttachmentQueue(request, client, store)
                    else -> BridgeDispatchResult.Error(
                        "NOT_SUPPORTED",
                        "Unknown method",
                    )
                }
            } catch (t: Throwable) {
                BridgeDispatchResult.Error(
                    "INTERNAL",
                    t.message ?: "Request failed",
                )
            }
            // The reply is built inside runCatching. If building or posting the envelope throws, a
            // generic INTERNAL error is attempted once, and if that also fails, nothing is sent.
            mainHandler.post {
                runCatching {
                    when (result) {
                        is BridgeDispatchResult.Success -> replyProxy.postMessage(
                            BridgeEnvelope.success(request.requestId, result.result),
                        )
                        is BridgeDispatchResult.Error -> replyProxy.postMessage(
                            BridgeEnvelope.error(
                                request.requestId,
                                code = result.code,
                                message = result.message,
                            ),
                        )
                    }
                }.getOrElse {
                    // Second-level fallback. Its failure is ignored, so the page can be left
                    // waiting only when both posts fail.
                    runCatching {
                        replyProxy.postMessage(
                            BridgeEnvelope.error(
                                request.requestId,
                                code = "INTERNAL",
                                message = "Bridge payload failed",
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * The email is trimmed but the password is not. A missing key reads as an empty string through
     * optString, so an absent or empty field returns the INTERNAL error before any network call is
     * made.
     */
    private fun handleLogin(
        api: AuthApi,
        store: TokenStore,
        params: JSONObject?,
    ): BridgeDispatchResult {
        val email = params?.optString("email")?.trim().orEmpty()
        val password = params?.optString("password").orEmpty()
        if (email.isEmpty() || password.isEmpty()) {
            return BridgeDispatchResult.Error(
                "INTERNAL",
                "email and password are required",
            )
        }
        // Only Success stores the token. TwoFactor keeps the challenge token natively for
        // auth.twoFactor, and every branch uses mapLoginResult to shape the reply.
        return when (val result = api.login(email, password)) {
            is LoginResult.Success -> {
                store.setToken(result.token, result.email, result.name)
                pendingChallengeToken = null
                BridgeDispatcher.mapLoginResult(result)
            }
            is LoginResult.TwoFactor -> {
                pendingChallengeToken = result.challengeToken
                BridgeDispatcher.mapLoginResult(result)
            }
            is LoginResult.Failure -> BridgeDispatcher.mapLoginResult(result)
        }
    }

    /**
     * Name, email and timezone are trimmed, while both passwords are passed exactly as sent. An
     * empty timezone is sent as null, for example a timezone of " " becomes null.
     */
    private fun handleRegister(
        api: AuthApi,
        store: TokenStore,
        params: JSONObject?,
    ): BridgeDispatchResult {
        val name = params?.optString("name")?.trim().orEmpty()
        val email = params?.optString("email")?.trim().orEmpty()
        val password = params?.optString("password").orEmpty()
        val confirmation = params?.optString("password_confirmation").orEmpty()
        val timezone = params?.optString("timezone")?.trim().orEmpty()
        if (name.isEmpty() || email.isEmpty() || password.isEmpty() || confirmation.isEmpty()) {
            return BridgeDispatchResult.Error(
                "INTERNAL",
                "name, email, password and password_confirmation are required",
            )
        }
        // A successful registration stores the session just as login does. A two-factor result is
        // not expected here and becomes an INTERNAL error without storing a challenge.
        return when (val result = api.register(
            name = name,
            email = email,
            password = password,
            passwordConfirmation = confirmation,
            timezone = timezone.ifEmpty { null },
        )) {
            is LoginResult.Success -> {
                store.setToken(result.token, result.email, result.name)
                pendingChallengeToken = null
                BridgeDispatcher.mapLoginResult(result)
            }
            is LoginResult.TwoFactor -> BridgeDispatchResult.Error(
                "INTERNAL",
                "Unexpected two-factor challenge on register",
            )
            is LoginResult.Failure -> BridgeDispatcher.mapLoginResult(result)
        }
    }

    /**
     * Depends on an earlier auth.login that returned TwoFactor. Without a stored challenge it
     * fails before reading the code, and a further TwoFactor result replaces the challenge for
     * another round.
     */
    private fun handleTwoFactor(
        api: AuthApi,
        store: TokenStore,
        params: JSONObject?,
    ): BridgeDispatchResult {
        val challenge = pendingChallengeToken
        if (challenge.isNullOrBlank()) {
            return BridgeDispatchResult.Error(
                "INTERNAL",
                "No pending two-factor challenge",
            )
        }
        val code = params?.optString("code")?.trim().orEmpty()
        if (code.isEmpty()) {
            return BridgeDispatchResult.Error("INTERNAL", "code is required")
        }
        return when (val result = api.twoFactor(challenge, code)) {
            is LoginResult.Success -> {
                store.setToken(result.token, result.email, result.name)
                pendingChallengeToken = null
                BridgeDispatcher.mapLoginResult(result)
            }
            is LoginResult.TwoFactor -> {
                pendingChallengeToken = result.challengeToken
                BridgeDispatcher.mapLoginResult(result)
            }
            is LoginResult.Failure -> BridgeDispatcher.mapLoginResult(result)
        }
    }

    /**
     * The server-side logout is best effort and any exception is ignored. The local token and the
     * pending challenge are cleared in every case, and the reply is always ok:true.
     */
    private fun handleLogout(api: AuthApi, store: TokenStore): BridgeDispatchResult {
        val token = store.token
        if (!token.isNullOrBlank()) {
            try {
                api.logout(token)
            } catch (e: Exception) {
            }
        }
        store.clear()
        pendingChallengeToken = null
        return BridgeDispatchResult.Success(JSONObject().put("ok", true))
    }

    /**
     * Answers from the locally stored session only, with no network call, so it reflects what
     * TokenStore currently holds.
     */
    private fun handleMe(store: TokenStore): BridgeDispatchResult {
        val session = AuthSessionRules.localSession(
            hasToken = store.hasToken(),
            email = store.email,
            name = store.name,
        )
        return BridgeDispatchResult.Success(
            BridgeDispatcher.localMeResult(
                authenticated = session.authenticated,
                email = session.email,
                name = session.name,
            ),
        )
    }

    /**
     * Proxies an arbitrary method and path to ApiClient with the stored bearer token. It clears
     * the session on the statuses AuthSessionRules selects and wraps the status and parsed body in
     * an envelope.
     */
    private fun handleApiRequest(
        apiClient: ApiClient,
        store: TokenStore,
        params: JSONObject?,
    ): BridgeDispatchResult {
        val parsed = BridgeDispatcher.parseApiRequestParams(params)
            ?: return BridgeDispatchResult.Error(
                "INTERNAL",
                "method and path are required",
            )
        val (method, path) = parsed
        // Body conversion works as follows: a missing value or JSON null gives no body, and
        // objects and arrays are serialised. For other values, the string "" or "null" gives no
        // body and anything else is stringified, so 5 becomes "5".
        val body = when (val raw = params?.opt("body")) {
            null, JSONObject.NULL -> null
            is JSONObject -> raw.toString()
            is JSONArray -> raw.toString()
            else -> raw.toString().takeIf { it.isNotBlank() && it != "null" }
        }
        // Binary mode requires both the page flag and ApiPath's approval of the method and path,
        // so a binary:true flag on any other request is ignored and the body is handled as text.
        val binary = params?.optBoolean("binary", false) == true &&
            ApiPath.isBinaryPreviewGet(method, path)
        val response = apiClient.request(method, path, body, store.token, binary)
        // When AuthSessionRules asks for it, the token is cleared and only UNAUTHORIZED is
        // returned; the server's body is not forwarded.
        if (AuthSessionRules.shouldClearToken(response.status)) {
            store.clear()
            return BridgeDispatchResult.Error(
                "UNAUTHORIZED",
                "Unauthenticated",
            )
        }
        val envelope = JSONObject().put("status", response.status)
        // In binary mode response.body is placed unparsed under data and labelled base64, with the
        // MIME type falling back to application/octet-stream.
        if (binary) {
            val contentType = response.mimeType ?: "application/octet-stream"
            envelope.put(
                "body",
                JSONObject()
                    .put("encoding", "base64")
                    .put("mime", contentType)
                    .put("data", response.body),
            )
            return BridgeDispatchResult.Success(envelope)
        }
        // Text bodies are parsed by their first character. For example "{\"a\":1}" becomes an
        // object, "[1]" becomes an array, "OK" stays a string, and "{broken" fails to parse and is
        // kept as text.
        val trimmed = response.body.trim()
        if (trimmed.isEmpty()) {
            envelope.put("body", JSONObject.NULL)
        } else {
            // Bodies that fail to parse as JSON are passed through as text.
            try {
                if (trimmed.startsWith("{")) {
                    envelope.put("body", JSONObject(trimmed))
                } else if (trimmed.startsWith("[")) {
                    envelope.put("body", JSONArray(trimmed))
                } else {
                    envelope.put("body", trimmed)
                }
            } catch (e: Exception) {
                envelope.put("body", trimmed)
            }
        }
        // The profile is written back only for the responses AuthSessionRules selects. A body that
        // is not a JSON object is passed on as null to profileFieldsFromMeBody.
        if (AuthSessionRules.shouldWriteBackProfile(method, path, response.status)) {
            val body = envelope.opt("body")
            val (email, name) = AuthSessionRules.profileFieldsFromMeBody(body as? JSONObject)
            store.updateProfile(name = name, email = email)
        }
        return BridgeDispatchResult.Success(envelope)
    }

    /**
     * Uploads one voice clip as multipart data to a topic. Validation failures return INTERNAL
     * before any network call, a network IOException becomes UNAVAILABLE, and other exceptions
     * reach runSecureApi's catch-all.
     */
    private fun handleSendVoice(
        api: ApiClient,
        store: TokenStore,
        params: JSONObject?,
    ): BridgeDispatchResult {
        // The topic must parse through ChatQueueStore.parseTopicId. A missing or unparseable value
        // stops here.
        val topicId = ChatQueueStore.parseTopicId(params?.opt("topic_id"))
            ?: return BridgeDispatchResult.Error("INTERNAL", "topic_id is required")
        // Invalid base64 shows up as IllegalArgumentException from decodeBase64, and its message
        // is passed to the page.
        val audio = try {
            AttachmentQueueStore.decodeBase64(params?.optString("base64"))
        } catch (t: IllegalArgumentException) {
            return BridgeDispatchResult.Error("INTERNAL", t.message ?: "base64 is invalid")
        }
        // An empty decode, for example a base64 of "", is rejected separately from the size cap
        // that follows.
        if (audio.isEmpty()) {
            return BridgeDispatchResult.Error("INTERNAL", "audio is required")
        }
        // Voice uploads are capped at 512 KiB.
        if (audio.size > ChatVoiceSendRules.MAX_AUDIO_BYTES) {
            return BridgeDispatchResult.Error("INTERNAL", "audio is too large")
        }
        // "mimeType" wins. "mime_type" is read only when the first key is blank, and
        // normalizedMime then decides the final type and, through fileNameForMime, the file name.
        val mimeType = params?.optString("mimeType")?.trim()
            ?.ifEmpty { params?.optString("mime_type") }
        val mime = ChatVoiceSendRules.normalizedMime(mimeType)
        val fields = HashMap<String, String>()
        // org.json's optString turns a JSON null into the text "null", so that literal is treated
        // like an absent id. A present id is normalised, and an invalid one aborts the upload with
        // its message.
        params?.optString("client_message_id")?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
            ?.let {
                try {
                    fields["client_message_id"] = ChatQueueStore.normalizeClientMessageId(it)
                } catch (err: IllegalArgumentException) {
                    return BridgeDispatchResult.Error(
                        "INTERNAL",
                        err.message ?: "client_message_id is invalid",
                    )
                }
            }
        val response = try {
            api.upload(
                path = ChatVoiceSendRules.voicePath(topicId),
                bearerToken = store.token,
                fields = fields,
                fileField = "audio",
                fileName = ChatVoiceSendRules.fileNameForMime(mime),
                bytes = audio,
                mimeType = mime,
            )
        } catch (e: IOException) {
            return BridgeDispatchResult.Error("UNAVAILABLE", e.message ?: "Network error")
        }
        // Same session rule as api.request: the statuses AuthSessionRules selects clear the token
        // and return UNAUTHORIZED instead of the response body.
        if (AuthSessionRules.shouldClearToken(response.status)) {
            store.clear()
            return BridgeDispatchResult.Error("UNAUTHORIZED", "Unauthenticated")
        }
        return BridgeDispatchResult.Success(httpJsonEnvelope(response))
    }

    /**
     * Same status and body shaping as the text path of handleApiRequest, without the binary mode
     * or the profile write-back. Empty bodies become JSON null.
     */
    private fun httpJsonEnvelope(response: ApiClient.Response): JSONObject {
        val envelope = JSONObject().put("status", response.status)
        val trimmed = response.body.trim()
        if (trimmed.isEmpty()) {
            envelope.put("body", JSONObject.NULL)
        } else {
            try {
                if (trimmed.startsWith("{")) {
                    envelope.put("body", JSONObject(trimmed))
                } else if (trimmed.startsWith("[")) {
                    envelope.put("body", JSONArray(trimmed))
                } else {
                    envelope.put("body", trimmed)
                }
            } catch (e: Exception) {
                envelope.put("body", trimmed)
            }
        }
        return envelope
    }

    /**
     * Serves the local catalog and sync methods from catalogStore, which exists only when attach
     * kept it. Store exceptions are mapped to bridge error codes, and an unauthorized store call
     * also clears the session.
     */
    private fun handleLocalCatalog(
        request: BridgeRequest,
        api: ApiClient,
        store: TokenStore,
    ): BridgeDispatchResult {
        val catalog = catalogStore
            ?: return BridgeDispatchResult.Error(
                "NOT_SUPPORTED",
                "Local catalog is only available in the static shell",
            )
        // The specific LocalCatalogStore exceptions are caught before IllegalArgumentException and
        // Exception, so their dedicated codes are not masked by the generic handlers.
        return try {
            when (request.method) {
                "storage.bootstrap" -> {
                    val stats = catalog.bootstrap(api, store.token)
                    BridgeDispatchResult.Success(
                        JSONObject()
                            .put("ok", true)
                            .put("things", stats.things)
                            .put("places", stats.places),
                    )
                }
                "things.list" -> BridgeDispatchResult.Success(
                    catalog.listThings(request.params?.optString("q")?.trim()?.ifEmpty { null }),
                )
                "things.create" -> BridgeDispatchResult.Success(catalog.createThing(request.params))
                "things.update" -> BridgeDispatchResult.Success(catalog.updateThing(request.params))
                "things.delete" -> BridgeDispatchResult.Success(catalog.deleteThing(request.params))
                "things.get" -> {
                    // Reads "id", falling back to "uuid" only when "id" is blank. For example
                    // {"uuid":" a1 "} yields "a1", and both missing yields the INTERNAL error
                    // below.
                    val id = request.params?.optString("id")?.trim()
                        ?.ifEmpty { request.params?.optString("uuid")?.trim().orEmpty() }
                        .orEmpty()
                    if (id.isEmpty()) return BridgeDispatchResult.Error("INTERNAL", "id is required")
                    // A null lookup means the thing is not in the local store and becomes
                    // UNAVAILABLE. Nothing is fetched from the server here.
                    catalog.getThing(id)?.let { BridgeDispatchResult.Success(it) }
                        ?: BridgeDispatchResult.Error("UNAVAILABLE", "Thing not found locally")
                }
                "things.move" -> BridgeDispatchResult.Success(catalog.moveThing(request.params))
                "places.list" -> BridgeDispatchResult.Success(
                    catalog.listPlaces(request.params?.optString("q")?.trim()?.ifEmpty { null }),
                )
                "places.create" -> BridgeDispatchResult.Success(catalog.createPlace(request.params))
                "places.update" -> BridgeDispatchResult.Success(catalog.updatePlace(request.params))
                "places.get" -> {
                    val id = request.params?.optString("id")?.trim()
                        ?.ifEmpty { request.params?.optString("uuid")?.trim().orEmpty() }
                        .orEmpty()
                    if (id.isEmpty()) return BridgeDispatchResult.Error("INTERNAL", "id is required")
                    catalog.getPlace(id)?.let { BridgeDispatchResult.Success(it) }
                        ?: BridgeDispatchResult.Error("UNAVAILABLE", "Place not found locally")
                }
                "sync.start" -> {
                    // sync.start needs the application object to be ZenlevikApp. It only enqueues a
                    // sync, replacing one already queued, and does not wait for it.
                    val host = appContext as? ZenlevikApp
                        ?: return BridgeDispatchResult.Error(
                            "INTERNAL",
                            "App context required for sync.start",
                        )
                    // replace = true is passed to requestSync, and the reply only confirms that
                    // the request was enqueued.
                    host.requestSync(replace = true)
                    BridgeDispatchResult.Success(
                        JSONObject().put("ok", true).put("enqueued", true),
                    )
                }
                "sync.pull" -> BridgeDispatchResult.Success(catalog.pullChanges(api, store.token))
                "sync.push" -> BridgeDispatchResult.Success(catalog.pushOutbox(api, store.token))
                "sync.getStatus" -> BridgeDispatchResult.Success(catalog.getSyncStatus())
                "sync.getConflicts" -> BridgeDispatchResult.Success(catalog.getConflicts())
                "sync.resolveConflict" -> {
                    BridgeDispatchResult.Success(catalog.resolveConflict(request.params))
                }
                else -> BridgeDispatchResult.Error("NOT_SUPPORTED", "Unknown catalog method")
            }
        } catch (_: LocalCatalogStore.UnauthorizedException) {
            // The stored session is dropped so that later requests also see the user as logged
            // out.
            store.clear()
            BridgeDispatchResult.Error("UNAUTHORIZED", "Unauthenticated")
        } catch (t: LocalCatalogStore.CursorInvalidException) {
            // Unlike the other catches, this error code comes from the exception itself, so the
            // store decides what the page sees.
            BridgeDispatchResult.Error(t.code, t.message ?: "Invalid sync cursor")
        } catch (t: LocalCatalogStore.NotFoundException) {
            BridgeDispatchResult.Error("UNAVAILABLE", t.message ?: "Not found locally")
        } catch (t: IllegalArgumentException) {
            BridgeDispatchResult.Error("INTERNAL", t.message ?: "Invalid params")
        } catch (t: Exception) {
            BridgeDispatchResult.Error("INTERNAL", t.message ?: "Local catalog failed")
        }
    }

    /**
     * Queues chat text messages and lists pending ones per topic. Both methods require a parseable
     * topic_id, and enqueue also receives the API client and token.
     */
    private fun handleChatQueue(
        request: BridgeRequest,
        api: ApiClient,
        store: TokenStore,
    ): BridgeDispatchResult {
        val queue = chatQueue
            ?: return BridgeDispatchResult.Error(
                "NOT_SUPPORTED",
                "Chat queue is only available in the static shell",
            )
        return try {
            when (request.method) {
                "chat.enqueueMessage" -> {
                    val topicId = ChatQueueStore.parseTopicId(request.params?.opt("topic_id"))
                        ?: return BridgeDispatchResult.Error("INTERNAL", "topic_id is required")
                    // The text is passed untrimmed and may be empty. Any stricter rule is left to
                    // queue.enqueue, whose IllegalArgumentException becomes INTERNAL.
                    val text = request.params?.optString("text") ?: ""
                    // As with voice sends, a blank id or the literal "null" becomes a null id,
                    // leaving the choice to the queue.
                    val clientMessageId = request.params?.optString("client_message_id")?.trim()
                        ?.takeIf { it.isNotEmpty() && it != "null" }
                    BridgeDispatchResult.Success(
                        queue.enqueue(
                            topicId = topicId,
                            text = text,
                            clientMessageId = clientMessageId,
                            api = api,
                            token = store.token,
                        ),
                    )
                }
                "chat.listPending" -> {
                    val topicId = ChatQueueStore.parseTopicId(request.params?.opt("topic_id"))
                        ?: return BridgeDispatchResult.Error("INTERNAL", "topic_id is required")
                    BridgeDispatchResult.Success(queue.listPending(topicId))
                }
                else -> BridgeDispatchResult.Error("NOT_SUPPORTED", "Unknown chat method")
            }
        } catch (t: IllegalArgumentException) {
            BridgeDispatchResult.Error("INTERNAL", t.message ?: "Invalid params")
        } catch (t: Exception) {
            BridgeDispatchResult.Error("INTERNAL", t.message ?: "Chat queue failed")
        }
    }

    /**
     * Each branch checks only the store it needs, so the file-cache methods do not depend on the
     * attachment queue and the queue methods do not depend on the file cache.
     */
    private fun handleAttachmentQueue(
        request: BridgeRequest,
        api: ApiClient,
        store: TokenStore,
    ): BridgeDispatchResult {
        return try {
            when (request.method) {
                "files.getCachedPreview" -> {
                    val catalog = fileCatalog
                        ?: return BridgeDispatchResult.Error(
                            "NOT_SUPPORTED",
                            "File cache is only available in the static shell",
                        )
                    // file_id must parse as a Long through AttachmentQueueStore.parseLong. A
                    // missing or non-numeric value stops here.
                    val fileId = AttachmentQueueStore.parseLong(request.params?.opt("file_id"))
                        ?: return BridgeDispatchResult.Error("INTERNAL", "file_id is required")
                    val preview = catalog.cachedPreview(fileId)
                        ?: return BridgeDispatchResult.Error("UNAVAILABLE", "File is not cached")
                    // A preview that the catalog flags too_large is turned into an UNAVAILABLE
                    // error instead of being returned as a success.
                    if (preview.optBoolean("too_large")) {
                        return BridgeDispatchResult.Error(
                            "UNAVAILABLE",
                            "Cached file is too large for preview",
                        )
                    }
                    BridgeDispatchResult.Success(preview)
                }
                "files.listPending" -> {
                    val queue = attachmentQueue
                        ?: return BridgeDispatchResult.Error(
                            "NOT_SUPPORTED",
                            "Attachment queue is only available in the static shell",
                        )
                    // Both filters are optional and become null when blank or "null". The entity
                    // key prefers entity_uuid and falls back to entity_id.
                    val entityType = request.params?.optString("entity_type")?.trim()
                        ?.takeIf { it.isNotEmpty() && it != "null" }
                    val entityKey = request.params?.optString("entity_uuid")?.trim()
                        ?.ifEmpty { request.params?.optString("entity_id")?.trim() }
                        ?.takeIf { it.isNotEmpty() && it != "null" }
                    BridgeDispatchResult.Success(queue.listPending(entityType, entityKey))
                }
                "files.enqueueAttachment" -> {
                    val queue = attachmentQueue
                        ?: return BridgeDispatchResult.Error(
                            "NOT_SUPPORTED",
                            "Attachment queue is only available in the static shell",
                        )
                    val familyId = AttachmentQueueStore.parseLong(request.params?.opt("family_id"))
                        ?: return BridgeDispatchResult.Error("INTERNAL", "family_id is required")
                    // Unlike listPending, an empty entity type or key is passed through as ""
                    // rather than null, and validation is left to queue.enqueue.
                    val entityType = request.params?.optString("entity_type")?.trim().orEmpty()
                    val entityKey = request.params?.optString("entity_uuid")?.trim()
                        ?.ifEmpty { request.params?.optString("entity_id")?.trim().orEmpty() }
                        .orEmpty()
                    // When no role is given, AttachmentSendRules derives one from the entity type,
                    // so an empty entity type still yields some default role.
                    val role = request.params?.optString("role")?.trim()
                        ?.takeIf { it.isNotEmpty() && it != "null" }
                        ?: AttachmentSendRules.defaultRole(entityType)
                    // "mimeType" is preferred, with "mime_type" as the fallback. The base64 data
                    // is passed undecoded and untrimmed to the queue.
                    val mimeType = request.params?.optString("mimeType")?.trim()
                        ?.ifEmpty { request.params?.optString("mime_type")?.trim() }
                    val base64 = request.params?.optString("base64")
                    val attachmentId = request.params?.optString("attachment_id")
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() && it != "null" }
                    BridgeDispatchResult.Success(
                        queue.enqueue(
                            familyId = familyId,
                            entityType = entityType,
                            entityUuid = entityKey,
                            role = role,
                            mimeType = mimeType,
                            base64 = base64,
                            attachmentId = attachmentId,
                            api = api,
                            token = store.token,
                        ),
                    )
                }
                "files.openCached" -> {
                    val catalog = fileCatalog
                        ?: return BridgeDispatchResult.Error(
                            "NOT_SUPPORTED",
                            "File cache is only available in the static shell",
                        )
                    val fileId = AttachmentQueueStore.parseLong(request.params?.opt("file_id"))
                        ?: return BridgeDispatchResult.Error("INTERNAL", "file_id is required")
                    // A false return from openCached becomes UNAVAILABLE, and a true return
                    // becomes ok:true.
                    if (!catalog.openCached(fileId)) {
                        return BridgeDispatchResult.Error("UNAVAILABLE", "Cannot open cached file")
                    }
                    BridgeDispatchResult.Success(JSONObject().put("ok", true))
                }
                else -> BridgeDispatchResult.Error("NOT_SUPPORTED", "Unknown files method")
            }
        } catch (t: IllegalArgumentException) {
            BridgeDispatchResult.Error("INTERNAL", t.message ?: "Invalid params")
        } catch (t: Exception) {
            BridgeDispatchResult.Error("INTERNAL", t.message ?: "Attachment queue failed")
        }
    }

    /**
     * Only asks for the microphone permission and reports whether it was granted. The reply is
     * sent from whatever thread the requester calls back on, without going through mainHandler.
     */
    private fun startAudioEnsurePermission(
        request: BridgeRequest,
        replyProxy: JavaScriptReplyProxy,
    ) {
        val permission = audioPermission ?: run {
            replyProxy.postMessage(
                BridgeEnvelope.error(
                    request.requestId,
                    code = "INTERNAL",
                    message = "Audio permission gate is not configured",
                ),
            )
            return
        }
        permission.request { granted ->
            if (!granted) {
                replyProxy.postMessage(
                    BridgeEnvelope.error(
                        request.requestId,
                        code = "PERMISSION_DENIED",
                        message = "Microphone permission was denied",
                    ),
                )
                return@request
            }
            replyProxy.postMessage(
                BridgeEnvelope.success(
                    request.requestId,
                    JSONObject().put("granted", true),
                ),
            )
        }
    }

    /**
     * Records one audio segment natively after the microphone permission is granted and returns it
     * as base64 WAV. It is restricted to the secure shell and runs the recording on the io
     * executor.
     */
    private fun startAudioCapture(
        request: BridgeRequest,
        replyProxy: JavaScriptReplyProxy,
    ) {
        if (!allowSecureApiBridge) {
            replyProxy.postMessage(
                BridgeEnvelope.error(
                    request.requestId,
                    code = "NOT_SUPPORTED",
                    message = "Native audio capture is only available in the local static shell",
                ),
            )
            return
        }
        val permission = audioPermission
        val executor = io
        if (permission == null || executor == null) {
            replyProxy.postMessage(
                BridgeEnvelope.error(
                    request.requestId,
                    code = "INTERNAL",
                    message = "Audio capture is not configured",
                ),
            )
            return
        }
        // Missing values take the AudioSegmentRules defaults. They are raised to minimums later,
        // for example silence_ms 100 becomes 400 and max_record_ms 500 becomes 1000.
        val silenceMs = request.params.optInt("silence_ms", AudioSegmentRules.DEFAULT_SILENCE_MS)
        val maxRecordMs =
            request.params.optInt("max_record_ms", AudioSegmentRules.DEFAULT_MAX_RECORD_MS)
        permission.request { granted ->
            if (!granted) {
                replyProxy.postMessage(
                    BridgeEnvelope.error(
                        request.requestId,
                        code = "PERMISSION_DENIED",
                        message = "Microphone permission was denied",
                    ),
                )
                return@request
            }
            executor.execute {
                // The flag is reset at task start, so a cancel from an earlier capture does not
                // abort this one, and a cancel sent before this point has no effect on it.
                captureCancel.set(false)
                try {
                    val result = AudioSegmentCapture.capture(
                        cancelled = captureCancel,
                        silenceMs = silenceMs.coerceAtLeast(400),
                        maxRecordMs = maxRecordMs.coerceAtLeast(1_000),
                    )
                    // A cancel with no detected speech yields CANCELLED. A cancel after speech was
                    // detected still returns success with whatever audio was recorded, flagged
                    // speech_detected:true.
                    if (result.cancelled && !result.speechDetected) {
                        mainHandler.post {
                            replyProxy.postMessage(
                                BridgeEnvelope.error(
                                    request.requestId,
                                    code = "CANCELLED",
                                    message = "Capture cancelled",
                                ),
                            )
                        }
                        return@execute
                    }
                    // An empty recording is sent as "" rather than encoded. NO_WRAP keeps the
                    // base64 on a single line.
                    val payload = JSONObject()
                        .put("mimeType", "audio/wav")
                        .put("speech_detected", result.speechDetected)
                        .put(
                            "base64",
                            if (result.wav.isEmpty()) "" else Base64.encodeToString(result.wav, Base64.NO_WRAP),
                        )
                    mainHandler.post {
                        replyProxy.postMessage(BridgeEnvelope.success(request.requestId, payload))
                    }
                } catch (t: Exception) {
                    // Any exception from the recorder becomes UNAVAILABLE with its message, posted
                    // on the main thread like the success path.
                    mainHandler.post {
                        replyProxy.postMessage(
                            BridgeEnvelope.error(
                                request.requestId,
                                code = "UNAVAILABLE",
                                message = t.message ?: "Native audio capture failed",
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Starts recognition only when a controller exists and reports itself available, then asks for
     * the microphone permission and calls start on the main thread.
     */
    private fun startSpeechWithPermission(
        requestId: String,
        replyProxy: JavaScriptReplyProxy,
    ) {
        val controller = speech
        // This covers both a missing controller after detach and an unavailable recognizer, and
        // both return NOT_SUPPORTED.
        if (controller?.isAvailable() != true) {
            replyProxy.postMessage(
                BridgeEnvelope.error(
                    requestId,
                    code = "NOT_SUPPORTED",
                    message = "Speech recognition is not available on this device",
                ),
            )
            return
        }
        val permission = audioPermission ?: run {
            replyProxy.postMessage(
                BridgeEnvelope.error(
                    requestId,
                    code = "INTERNAL",
                    message = "Audio permission gate is not configured",
                ),
            )
            return
        }
        permission.request { granted ->
            mainHandler.post {
                if (!granted) {
                    replyProxy.postMessage(
                        BridgeEnvelope.error(
                            requestId,
                            code = "PERMISSION_DENIED",
                            message = "Microphone permission was denied",
                        ),
                    )
                    return@post
                }
                // The reply mirrors the controller's start result, success payload or error code
                // and message unchanged.
                when (val startResult = controller.start()) {
                    is BridgeDispatchResult.Success -> replyProxy.postMessage(
                        BridgeEnvelope.success(requestId, startResult.result),
                    )
                    is BridgeDispatchResult.Error -> replyProxy.postMessage(
                        BridgeEnvelope.error(
                            requestId,
                            code = startResult.code,
                            message = startResult.message,
                        ),
                    )
                }
            }
        }
    }

    /**
     * The availability hook is checked before the permission is requested, so an unsupported
     * device never sees a permission prompt.
     */
    private fun startCameraCapture(requestId: String, replyProxy: JavaScriptReplyProxy) {
        if (!BridgeDispatcher.mediaHooks.isCameraAvailable()) {
            replyProxy.postMessage(
                BridgeEnvelope.error(
                    requestId,
                    code = "NOT_SUPPORTED",
                    message = "Camera is not available on this device",
                ),
            )
            return
        }
        runMediaAction(requestId, replyProxy, cameraPermission, capturePhoto, "Camera")
    }

    /**
     * The scanner uses the same camera permission requester as photo capture. Only the action and
     * the label differ.
     */
    private fun startScanner(requestId: String, replyProxy: JavaScriptReplyProxy) {
        if (!BridgeDispatcher.mediaHooks.isScannerAvailable()) {
            replyProxy.postMessage(
                BridgeEnvelope.error(
                    requestId,
                    code = "NOT_SUPPORTED",
                    message = "Scanner is not available on this device",
                ),
            )
            return
        }
        runMediaAction(requestId, replyProxy, cameraPermission, scanCode, "Scanner")
    }

    /**
     * Shared flow for camera and scanner: a busy check, a configuration check, the permission
     * request, a second busy check on the main thread, then the action. mediaBusy stays true until
     * the action reports back.
     */
    private fun runMediaAction(
        requestId: String,
        replyProxy: JavaScriptReplyProxy,
        permission: PermissionRequester?,
        action: MediaAction?,
        kind: String,
    ) {
        // This early check rejects a second request before any permission prompt. The later check
        // covers an action that started while this request waited for permission.
        if (mediaBusy) {
            replyProxy.postMessage(
                BridgeEnvelope.error(
                    requestId,
                    code = "BUSY",
                    message = "$kind already in progress",
                ),
            )
            return
        }
        if (permission == null || action == null) {
            replyProxy.postMessage(
                BridgeEnvelope.error(
                    requestId,
                    code = "INTERNAL",
                    message = "$kind gate is not configured",
                ),
            )
            return
        }
        // The grant callback is re-posted to the main thread so that mediaBusy is read and written
        // on one thread together with the action's own completion post.
        permission.request { granted ->
            mainHandler.post {
                if (!granted) {
                    replyProxy.postMessage(
                        BridgeEnvelope.error(
                            requestId,
                            code = "PERMISSION_DENIED",
                            message = "Camera permission was denied",
                        ),
                    )
                    return@post
                }
                // Another camera or scanner action may have started while the permission request
                // was pending, so busy is checked again right before starting.
                if (mediaBusy) {
                    replyProxy.postMessage(
                        BridgeEnvelope.error(
                            requestId,
                            code = "BUSY",
                            message = "$kind already in progress",
                        ),
                    )
                    return@post
                }
                // Set before invoke and cleared only in the result callback, so the action must
                // call onResult exactly once to free the bridge for the next capture.
                mediaBusy = true
                action.invoke { result ->
                    mainHandler.post {
                        // Cleared before the reply is posted, so a new request sent by the page in
                        // reaction to this reply is not rejected as BUSY.
                        mediaBusy = false
                        when (result) {
                            is BridgeDispatchResult.Success -> replyProxy.postMessage(
                                BridgeEnvelope.success(requestId, result.result),
                            )
                            is BridgeDispatchResult.Error -> replyProxy.postMessage(
                                BridgeEnvelope.error(
                                    requestId,
                                    code = result.code,
                                    message = result.message,
                                ),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Every name here needs a matching branch in runSecureApi. A name listed here but missing
     * there returns NOT_SUPPORTED "Unknown method", and a branch without a name here is never
     * reached.
     */
    private val SECURE_METHODS = setOf(
        "auth.login",
        "auth.register",
        "auth.twoFactor",
        "auth.logout",
        "auth.me",
        "api.request",
        "chat.sendVoice",
        "storage.bootstrap",
        "sync.start",
        "sync.pull",
        "sync.push",
        "sync.getStatus",
        "sync.getConflicts",
        "sync.resolveConflict",
        "things.list",
        "things.get",
        "things.create",
        "things.update",
        "things.delete",
        "things.move",
        "places.list",
        "places.get",
        "places.create",
        "places.update",
        "chat.enqueueMessage",
        "chat.listPending",
        "files.enqueueAttachment",
        "files.listPending",
        "files.getCachedPreview",
        "files.openCached",
    )

    /**
     * Asks for a runtime permission and reports the result once through onResult. Callers that
     * touch shared state or the speech controller post back to the main thread themselves.
     */
    fun interface PermissionRequester {
        fun request(onResult: (Boolean) -> Unit)
    }

    /**
     * Runs a camera or scanner action and reports exactly one BridgeDispatchResult. runMediaAction
     * depends on that single call to clear mediaBusy.
     */
    fun interface MediaAction {
        fun invoke(onResult: (BridgeDispatchResult) -> Unit)
    }

    /**
     * Collaborators for attach. The required ones back speech, media, auth and API calls. The
     * nullable stores and appContext are used only when allowSecureApiBridge is true, and attach
     * discards them otherwise.
     */
    data class AttachConfig(
        val speechController: SpeechRecognizerController,
        val audioPermission: PermissionRequester,
        val cameraAvailable: () -> Boolean,
        val scannerAvailable: () -> Boolean,
        val cameraPermission: PermissionRequester,
        val capturePhoto: MediaAction,
        val scanCode: MediaAction,
        val io: Executor,
        val tokenStore: TokenStore,
        val authApi: AuthApi,
        val apiClient: ApiClient,
        val allowSecureApiBridge: Boolean,
        val catalogStore: LocalCatalogStore? = null,
        val chatQueue: ChatQueueStore? = null,
        val attachmentQueue: AttachmentQueueStore? = null,
        val fileCatalog: FileCatalogStore? = null,
        val appContext: Context? = null,
    )
}
