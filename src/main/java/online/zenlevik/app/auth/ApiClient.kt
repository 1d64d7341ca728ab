package online.zenlevik.app.auth

import java.io.File
import java.io.IOException
import java.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Calls the backend's JSON API under [baseUrl]. Paths are relative to it ("/things?per_page=100").
 * A network failure is an IOException; any HTTP status comes back as a [Response].
 */
class ApiClient(
    private val http: OkHttpClient,
    private val baseUrl: String,
) {
    /** [body] is text, or base64 of the bytes in binary mode; [mimeType] is the response's media type. */
    class Response(val status: Int, val body: String, val mimeType: String?)

    /** [truncated] is true when the body ran past maxBytes and the download stopped. */
    class DownloadResult(val status: Int, val truncated: Boolean)

    @Throws(IOException::class)
    fun request(method: String, path: String, body: String?, token: String?, binary: Boolean = false): Response {
        /**
         * " post" becomes "POST".
         */
        val verb = method.trim().uppercase()
        // GET and HEAD carry no body; other methods send the JSON body, or an empty one.
        val requestBody = if (verb == "GET" || verb == "HEAD") null else (body ?: "").toRequestBody(JSON)
        /**
         * OkHttp's method() throws for a body on GET or HEAD and for a null body on POST, PUT and
         * PATCH. That is why other methods get an empty body.
         */
        val request = newRequest(path, token).method(verb, requestBody).build()
        http.newCall(request).execute().use { response ->
            val text = if (binary) {
                // Basic base64 with no line breaks. A missing body gives "".
                Base64.getEncoder().encodeToString(response.body?.bytes() ?: ByteArray(0))
            } else {
                response.body?.string().orEmpty()
            }
            return Response(response.code, text, response.mimeType())
        }
    }

    /** POSTs a multipart form: the text [fields] and one file part named [fileField]. */
    @Throws(IOException::class)
    fun upload(
        path: String,
        bearerToken: String?,
        fields: Map<String, String>,
        fileField: String,
        fileName: String,
        bytes: ByteArray,
        mimeType: String,
    ): Response {
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Fields are added in the map's iteration order.
        for ((name, value) in fields) form.addFormDataPart(name, value)
        // A mimeType that does not parse gives a null media type, and the file part is then sent
        // without a Content-Type.
        form.addFormDataPart(fileField, fileName, bytes.toRequestBody(mimeType.toMediaTypeOrNull()))
        val request = newRequest(path, bearerToken).post(form.build()).build()
        http.newCall(request).execute().use { response ->
            return Response(response.code, response.body?.string().orEmpty(), response.mimeType())
        }
    }

    /** GETs [path] into [file]; a 2xx body longer than [maxBytes] is cut there and reported truncated. */
    @Throws(IOException::class)
    fun downloadToFile(path: String, token: String?, file: File, maxBytes: Long): DownloadResult {
        val request = newRequest(path, token).get().build()
        http.newCall(request).execute().use { response ->
            if (response.code !in 200..299) return DownloadResult(response.code, truncated = false)
            val body = response.body ?: return DownloadResult(response.code, truncated = false)
            // contentLength is -1 when unknown, so only a declared oversize is refused here; the
            // loop counts the real bytes.
            if (body.contentLength() > maxBytes) return DownloadResult(response.code, truncated = true)
            var total = 0L
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The chunk that passes the limit is not written. With a limit of 20000
                        // and two 16384-byte reads, the file keeps 16384 bytes.
                        if (total > maxBytes) return DownloadResult(response.code, truncated = true)
                        output.write(buffer, 0, read)
                    }
                }
            }
            return DownloadResult(response.code, truncated = false)
        }
    }

    private fun newRequest(path: String, token: String?): Request.Builder {
        // Trailing slashes on baseUrl are trimmed, so "base/api/" plus "/me" gives "base/api/me".
        val builder = Request.Builder().url(baseUrl.trimEnd('/') + path).header("Accept", "application/json")
        // A null or blank token sends no Authorization header.
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        return builder
    }

    /** The media type without its parameters ("image/png"). */
    private fun okhttp3.Response.mimeType(): String? = body?.contentType()?.let { "${it.type}/${it.subtype}" }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
