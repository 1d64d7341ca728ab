package online.zenlevik.app.auth

import org.json.JSONObject

/**
 * Only 401 clears the token; 403 keeps it. The profile path matches after a trim with the query
 * dropped: "/auth/me?x=1" matches, "/auth/me/" does not.
 */
object AuthSessionRules {
    data class LocalSession(val authenticated: Boolean, val email: String?, val name: String?)

    /** The signed-in user's profile, as api.request reads it. */
    const val PROFILE_PATH = "/auth/me"

    /** An unauthenticated answer ends the stored session. */
    fun shouldClearToken(httpCode: Int): Boolean = httpCode == 401

    /** Without a token there is no session, whatever profile fields are still stored. */
    fun localSession(hasToken: Boolean, email: String?, name: String?): LocalSession =
        if (hasToken) LocalSession(true, email, name) else LocalSession(false, null, null)

    /** A successful GET of the signed-in profile refreshes the stored email and name. */
    fun shouldWriteBackProfile(method: String, path: String, status: Int): Boolean =
        method.trim().equals("GET", ignoreCase = true) &&
            path.trim().substringBefore('?') == PROFILE_PATH &&
            status in 200..299

    /** (email, name) from the body or its "data" object; missing or blank values are null. */
    fun profileFieldsFromMeBody(body: JSONObject?): Pair<String?, String?> {
        // A "data" object is preferred over the top level. A null body gives (null, null).
        val source = body?.optJSONObject("data") ?: body ?: return null to null
        // isNull comes first because optString turns JSON null into "null".
        fun field(key: String): String? =
            if (source.isNull(key)) null else source.optString(key).trim().ifEmpty { null }
        return field("email") to field("name")
    }
}
