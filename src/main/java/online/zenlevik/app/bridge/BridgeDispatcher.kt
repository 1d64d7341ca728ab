/*
 * Turns JSON bridge requests into JSON replies by routing on the request's method name. handle()
 * parses the raw text with BridgeEnvelope, passes it to dispatch(), and wraps the Success or Error
 * result back into an envelope that carries the same requestId. dispatch() answers only capability
 * and speech queries itself, and the answer depends on the current speechHooks and mediaHooks,
 * which callers can replace or reset at any time. The remaining helpers build reply objects for
 * login and "me" results and check the parameters of an api.request call.
 */
package online.zenlevik.app.bridge

import online.zenlevik.app.auth.ApiPath
import online.zenlevik.app.auth.AuthSessionRules
import online.zenlevik.app.auth.LoginResult
import online.zenlevik.app.auth.MeResult
import org.json.JSONObject

/**
 * Singleton, so the hook fields below are process-wide and shared by every caller of dispatch()
 * and capabilitiesResult().
 */
object BridgeDispatcher {
    const val METHOD_GET_CAPABILITIES = "device.getCapabilities"
    const val METHOD_SPEECH_IS_AVAILABLE = "speech.isAvailable"
    const val METHOD_SPEECH_START = "speech.startRecognition"
    const val METHOD_SPEECH_STOP = "speech.stopRecognition"
    const val METHOD_CAMERA_CAPTURE = "camera.capture"
    const val METHOD_SCANNER_SCAN = "scanner.scan"
    const val METHOD_FILES_ENQUEUE_ATTACHMENT = "files.enqueueAttachment"
    const val METHOD_FILES_LIST_PENDING = "files.listPending"
    const val METHOD_FILES_GET_CACHED_PREVIEW = "files.getCachedPreview"
    const val METHOD_FILES_OPEN_CACHED = "files.openCached"
    const val METHOD_AUTH_REGISTER = "auth.register"
    const val METHOD_AUTH_LOGIN = "auth.login"
    const val METHOD_AUTH_TWO_FACTOR = "auth.twoFactor"
    const val METHOD_AUTH_LOGOUT = "auth.logout"
    const val METHOD_AUTH_ME = "auth.me"
    const val METHOD_API_REQUEST = "api.request"
    const val METHOD_STORAGE_BOOTSTRAP = "storage.bootstrap"
    const val METHOD_SYNC_START = "sync.start"
    const val METHOD_SYNC_GET_STATUS = "sync.getStatus"
    const val METHOD_SYNC_GET_CONFLICTS = "sync.getConflicts"
    const val METHOD_SYNC_RESOLVE_CONFLICT = "sync.resolveConflict"
    const val METHOD_SYNC_PUSH = "sync.push"
    const val METHOD_SYNC_PULL = "sync.pull"
    const val METHOD_THINGS_LIST = "things.list"
    const val METHOD_THINGS_GET = "things.get"
    const val METHOD_THINGS_CREATE = "things.create"
    const val METHOD_THINGS_UPDATE = "things.update"
    const val METHOD_THINGS_MOVE = "things.move"
    const val METHOD_THINGS_DELETE = "things.delete"
    const val METHOD_PLACES_LIST = "places.list"
    const val METHOD_PLACES_GET = "places.get"
    const val METHOD_PLACES_CREATE = "places.create"
    const val METHOD_PLACES_UPDATE = "places.update"
    const val METHOD_CHAT_ENQUEUE_MESSAGE = "chat.enqueueMessage"
    const val METHOD_CHAT_LIST_PENDING = "chat.listPending"
    const val METHOD_CHAT_SEND_VOICE = "chat.sendVoice"
    const val METHOD_AUDIO_CAPTURE_SEGMENT = "audio.captureSegment"
    const val METHOD_AUDIO_CANCEL_CAPTURE = "audio.cancelCapture"
    const val METHOD_AUDIO_ENSURE_PERMISSION = "audio.ensurePermission"

    /**
     * Defaults report speech as unavailable and have no start or stop action, so dispatch()
     * answers speech.startRecognition and speech.stopRecognition with NOT_SUPPORTED until real
     * hooks are installed.
     */
    data class SpeechHooks(
        val isAvailable: () -> Boolean = { false },
        val start: (() -> BridgeDispatchResult)? = null,
        val stop: (() -> BridgeDispatchResult)? = null,
    )

    /**
     * Both probes default to false, so device.getCapabilities reports no camera and no scanner
     * until hooks are set.
     */
    data class MediaHooks(
        val isCameraAvailable: () -> Boolean = { false },
        val isScannerAvailable: () -> Boolean = { false },
    )

    /**
     * Volatile so a hook set swapped in on one thread is seen by dispatch() on another; each write
     * replaces the whole immutable data class instead of changing it in place.
     */
    @Volatile
    var speechHooks: SpeechHooks = SpeechHooks()

    @Volatile
    var mediaHooks: MediaHooks = MediaHooks()

    /**
     * Leaves mediaHooks unchanged; use resetHooks() to clear both.
     */
    fun resetSpeechHooks() {
        speechHooks = SpeechHooks()
    }

    fun resetHooks() {
        speechHooks = SpeechHooks()
        mediaHooks = MediaHooks()
    }

    // Methods that must be served asynchronously by BridgeHost instead of dispatch().
    fun isAsyncMethod(method: String): Boolean = when (method) {
        // dispatch() returns an INTERNAL error for every entry here except
        // speech.startRecognition, which it runs through the speech start hook when one is set.
        METHOD_SPEECH_START,
        METHOD_CAMERA_CAPTURE,
        METHOD_SCANNER_SCAN,
        METHOD_AUTH_LOGIN,
        METHOD_AUTH_REGISTER,
        METHOD_AUTH_TWO_FACTOR,
        METHOD_AUTH_LOGOUT,
        METHOD_AUTH_ME,
        METHOD_API_REQUEST,
        METHOD_STORAGE_BOOTSTRAP,
        METHOD_SYNC_START,
        METHOD_SYNC_GET_STATUS,
        METHOD_SYNC_GET_CONFLICTS,
        METHOD_SYNC_RESOLVE_CONFLICT,
        METHOD_SYNC_PUSH,
        METHOD_SYNC_PULL,
        METHOD_THINGS_LIST,
        METHOD_THINGS_GET,
        METHOD_THINGS_CREATE,
        METHOD_THINGS_UPDATE,
        METHOD_THINGS_MOVE,
        METHOD_THINGS_DELETE,
        METHOD_PLACES_LIST,
        METHOD_PLACES_GET,
        METHOD_PLACES_CREATE,
        METHOD_PLACES_UPDATE,
        METHOD_CHAT_ENQUEUE_MESSAGE,
        METHOD_CHAT_LIST_PENDING,
        METHOD_CHAT_SEND_VOICE,
        METHOD_AUDIO_CAPTURE_SEGMENT,
        METHOD_AUDIO_CANCEL_CAPTURE,
        METHOD_AUDIO_ENSURE_PERMISSION,
        METHOD_FILES_ENQUEUE_ATTACHMENT,
        METHOD_FILES_LIST_PENDING,
        METHOD_FILES_GET_CACHED_PREVIEW,
        METHOD_FILES_OPEN_CACHED,
        -> true
        else -> false
    }

    /**
     * Checks the version first, so a request with a mismatched bridgeVersion gets NOT_SUPPORTED
     * whatever its method is.
     */
    fun dispatch(request: BridgeRequest): BridgeDispatchResult {
        if (request.bridgeVersion != BridgeEnvelope.VERSION) {
            return BridgeDispatchResult.Error(
                code = "NOT_SUPPORTED",
                message = "Unsupported bridgeVersion",
            )
        }

        // Reads each volatile field once, so a hook swap in the middle of the call cannot mix old
        // and new hooks in one reply.
        val speech = speechHooks
        val media = mediaHooks
        // Examples: "things.list" returns an INTERNAL error, and an unknown method such as
        // "foo.bar" falls to else and returns NOT_SUPPORTED.
        return when (request.method) {
            METHOD_GET_CAPABILITIES -> BridgeDispatchResult.Success(
                capabilitiesResult(
                    speechAvailable = speech.isAvailable(),
                    cameraAvailable = media.isCameraAvailable(),
                    scannerAvailable = media.isScannerAvailable(),
                ),
            )
            METHOD_SPEECH_IS_AVAILABLE -> {
                BridgeDispatchResult.Success(
                    JSONObject().put("available", speech.isAvailable()),
                )
            }
            // Uses the hook's own result when a hook is set; a null hook gives NOT_SUPPORTED.
            METHOD_SPEECH_START -> speech.start?.invoke()
                ?: notImplemented("Method not available in transitional bridge")
            METHOD_SPEECH_STOP -> speech.stop?.invoke()
                ?: notImplemented("Method not available in transitional bridge")
            // Returns INTERNAL rather than NOT_SUPPORTED because these methods exist but belong to
            // the async path.
            METHOD_CAMERA_CAPTURE,
            METHOD_SCANNER_SCAN,
            METHOD_FILES_ENQUEUE_ATTACHMENT,
            METHOD_FILES_LIST_PENDING,
            METHOD_FILES_GET_CACHED_PREVIEW,
            METHOD_FILES_OPEN_CACHED,
            -> BridgeDispatchResult.Error(
                code = "INTERNAL",
                message = "Async methods must be handled by BridgeHost",
            )
            METHOD_AUTH_REGISTER,
            METHOD_AUTH_LOGIN,
            METHOD_AUTH_TWO_FACTOR,
            METHOD_AUTH_LOGOUT,
            METHOD_AUTH_ME,
            METHOD_API_REQUEST,
            METHOD_STORAGE_BOOTSTRAP,
            METHOD_SYNC_START,
            METHOD_SYNC_GET_STATUS,
            METHOD_SYNC_GET_CONFLICTS,
            METHOD_SYNC_RESOLVE_CONFLICT,
            METHOD_SYNC_PUSH,
            METHOD_SYNC_PULL,
            METHOD_THINGS_LIST,
            METHOD_THINGS_GET,
            METHOD_THINGS_CREATE,
            METHOD_THINGS_UPDATE,
            METHOD_THINGS_MOVE,
            METHOD_THINGS_DELETE,
            METHOD_PLACES_LIST,
            METHOD_PLACES_GET,
            METHOD_PLACES_CREATE,
            METHOD_PLACES_UPDATE,
            METHOD_CHAT_ENQUEUE_MESSAGE,
            METHOD_CHAT_LIST_PENDING,
            METHOD_CHAT_SEND_VOICE,
            METHOD_AUDIO_CAPTURE_SEGMENT,
            METHOD_AUDIO_CANCEL_CAPTURE,
            METHOD_AUDIO_ENSURE_PERMISSION,
            -> BridgeDispatchResult.Error(
                code = "INTERNAL",
                message = "Async methods must be handled by BridgeHost",
            )
            else -> notImplemented("Method not available in transitional bridge")
        }
    }

    /**
     * Defaults read the hooks at call time. dispatch() passes only the first three values, so on
     * that path the four proxy, storage and sync flags are always false; "files" is hard-coded to
     * false on every path.
     */
    fun capabilitiesResult(
        speechAvailable: Boolean = speechHooks.isAvailable(),
        cameraAvailable: Boolean = mediaHooks.isCameraAvailable(),
        scannerAvailable: Boolean = mediaHooks.isScannerAvailable(),
        authProxy: Boolean = false,
        apiProxy: Boolean = false,
        offlineStorage: Boolean = false,
        backgroundSync: Boolean = false,
    ): JSONObject = JSONObject()
        .put("bridgeVersion", BridgeEnvelope.VERSION)
        .put(
            "capabilities",
            JSONObject()
                .put("speech", speechAvailable)
                .put("camera", cameraAvailable)
                .put("scanner", scannerAvailable)
                .put("files", false)
                .put("offlineStorage", offlineStorage)
                .put("backgroundSync", backgroundSync)
                .put("authProxy", authProxy)
                .put("apiProxy", apiProxy),
        )

    /**
     * Returns null only when the raw text cannot be parsed as a request; any parsed request, even
     * a failing one, gets an envelope that echoes its requestId.
     */
    fun handle(raw: String?): String? {
        val request = BridgeEnvelope.parseRequest(raw) ?: return null
        return when (val result = dispatch(request)) {
            is BridgeDispatchResult.Success -> BridgeEnvelope.success(request.requestId, result.result)
            is BridgeDispatchResult.Error -> BridgeEnvelope.error(request.requestId, result.code, result.message)
        }
    }

    /**
     * Uses JSONObject.NULL because org.json drops a key that is put with a plain null, so a
     * missing email or name still appears in the reply as JSON null.
     */
    fun loginSuccessResult(
        email: String?,
        name: String? = null,
    ): JSONObject =
        JSONObject()
            .put("ok", true)
            .put("email", email ?: JSONObject.NULL)
            .put("name", name ?: JSONObject.NULL)

    /**
     * Holds only the flag with no email or name, so the caller can tell this reply apart from
     * loginSuccessResult by the missing "ok" key.
     */
    fun loginTwoFactorResult(): JSONObject =
        JSONObject().put("requires_two_factor", true)

    /**
     * Same NULL handling as loginSuccessResult, so "email" and "name" are always present.
     */
    fun localMeResult(
        authenticated: Boolean,
        email: String?,
        name: String? = null,
    ): JSONObject =
        JSONObject()
            .put("authenticated", authenticated)
            .put("email", email ?: JSONObject.NULL)
            .put("name", name ?: JSONObject.NULL)

    /**
     * Turns a server "me" answer into a bridge result, and on success always sets authenticated to
     * true.
     */
    fun meResult(me: MeResult): BridgeDispatchResult {
        if (!me.ok) {
            // AuthSessionRules decides from the HTTP code; a code it treats as clearing the token
            // is reported as UNAUTHORIZED, and any other failure as INTERNAL.
            val code = if (AuthSessionRules.shouldClearToken(me.httpCode)) {
                "UNAUTHORIZED"
            } else {
                "INTERNAL"
            }
            // Falls back to a fixed message when the server gave none.
            return BridgeDispatchResult.Error(code = code, message = me.message ?: "auth.me failed")
        }
        return BridgeDispatchResult.Success(
            localMeResult(
                authenticated = true,
                email = me.email,
                name = me.name,
            ),
        )
    }

    /**
     * Returns a method-and-path pair, or null when the params are unusable.
     */
    fun parseApiRequestParams(params: JSONObject?): Pair<String, String>? {
        if (params == null) return null
        // optString returns an empty string for a missing key, so a missing field and a blank
        // field are both caught by the emptiness check below.
        val method = params.optString("method").trim()
        val path = params.optString("path").trim()
        if (method.isEmpty() || path.isEmpty()) return null
        // ApiPath.normalize returning null rejects the whole request.
        return ApiPath.normalize(path)?.let { method to path }
    }

    /**
     * Exhaustive over the three LoginResult cases: both success shapes map to Success, and a
     * failure maps to INTERNAL with the failure's message.
     */
    fun mapLoginResult(result: LoginResult): BridgeDispatchResult = when (result) {
        is LoginResult.Success -> BridgeDispatchResult.Success(
            loginSuccessResult(result.email, result.name),
        )
        is LoginResult.TwoFactor -> BridgeDispatchResult.Success(loginTwoFactorResult())
        is LoginResult.Failure -> BridgeDispatchResult.Error(
            code = "INTERNAL",
            message = result.message,
        )
    }

    /**
     * Shared by the speech-hook fallbacks and the unknown-method branch so they produce the same
     * code.
     */
    private fun notImplemented(message: String): BridgeDispatchResult =
        BridgeDispatchResult.Error(
            code = "NOT_SUPPORTED",
            message = message,
        )
}
