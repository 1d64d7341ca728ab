/*
 * A login attempt ends in exactly one of three outcomes: a token with profile, a two-factor
 * challenge, or a failure message.
 */
package online.zenlevik.app.auth

sealed class LoginResult {
    data class Success(val token: String, val email: String?, val name: String? = null) : LoginResult()
    data class TwoFactor(val challengeToken: String) : LoginResult()
    data class Failure(val message: String) : LoginResult()
}
