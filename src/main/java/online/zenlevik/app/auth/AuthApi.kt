/*
 * Turns the sign-in endpoints into LoginResult values. Each call posts a JSON body through
 * ApiClient without a bearer token, and post reads the answer. A non-2xx status becomes Failure
 * with the server's message. A 2xx answer becomes TwoFactor when it asks for a second step,
 * Success when it carries a token, and Failure otherwise. logout sends the token and discards the
 * response; network errors reach the caller as IOException.
 */
package online.zenlevik.app.auth

import java.io.IOException
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Sign-in calls of the backend (POST /auth/login, /auth/two-factor, /auth/register, /auth/logout).
 * A session answers {"data": {"token", "user": {"email", "name"}}}; a second step answers
 * {"data": {"two_factor": true, "challenge_token"}}; errors carry a "message".
 */
class AuthApi(http: OkHttpClient, baseUrl: String) {
    /**
     * Shared by every call, so each path is relative to baseUrl.
     */
    private val client = ApiClient(http, baseUrl)

    @Throws(IOException::class)
    fun login(email: String, password: String): LoginResult =
        post("/auth/login", JSONObject().put("email", email).put("password", password))

    @Throws(IOException::class)
    fun twoFactor(challengeToken: String, code: String): LoginResult =
        post("/auth/two-factor", JSONObject().put("challenge_token", challengeToken).put("code", code))

    /**
     * A null timezone is sent as JSON null rather than left out.
     */
    @Throws(IOException::class)
    fun register(
        name: String,
        email: String,
        password: String,
        passwordConfirmation: String,
        timezone: String?,
    ): LoginResult = post(
        "/auth/register",
        JSONObject()
            .put("name", name)
            .put("email", email)
            .put("password", password)
            .put("password_confirmation", passwordConfirmation)
            .put("timezone", timezone ?: JSONObject.NULL),
    )

    @Throws(IOException::class)
    fun logout(token: String) {
        client.request("POST", "/auth/logout", null, token)
    }

    private fun post(path: String, body: JSONObject): LoginResult {
        val response = client.request("POST", path, body.toString(), null)
        val json = try {
            // A blank body becomes "{}" and an unparsable one an empty object, so a bad body never
            // throws here.
            JSONObject(response.body.ifBlank { "{}" })
        } catch (_: Exception) {
            JSONObject()
        }
        if (response.status !in 200..299) {
            val message = json.optString("message").trim()
            // Example: a 422 without a message gives "Sign-in failed (HTTP 422)".
            return LoginResult.Failure(message.ifEmpty { "Sign-in failed (HTTP ${response.status})" })
        }
        // Fields are read from "data" when present, else from the top level.
        val data = json.optJSONObject("data") ?: json
        val challenge = data.optString("challenge_token").trim()
        // Both the flag and a non-blank challenge_token are needed; a flag alone falls through to
        // the token check.
        if (data.optBoolean("two_factor", false) && challenge.isNotEmpty()) {
            return LoginResult.TwoFactor(challenge)
        }
        val token = data.optString("token").trim()
        if (token.isEmpty()) return LoginResult.Failure("Sign-in failed: no session in the answer")
        val user = data.optJSONObject("user")
        return LoginResult.Success(token, user.text("email"), user.text("name"))
    }

    /**
     * Null when the object or key is missing, the value is JSON null, or it trims to empty.
     */
    private fun JSONObject?.text(key: String): String? =
        if (this == null || isNull(key)) null else optString(key).trim().ifEmpty { null }
}
