/*
 * Declares storage for an auth token with an optional email and name.
 */
package online.zenlevik.app.auth

interface TokenStore {
    val token: String?
    val email: String?
    val name: String?
    fun setToken(token: String, email: String? = null, name: String? = null)
    fun updateProfile(name: String? = null, email: String? = null)
    fun clear()
    /**
     * A null or whitespace-only token counts as absent.
     */
    fun hasToken(): Boolean {
        return !token.isNullOrBlank()
    }
}
