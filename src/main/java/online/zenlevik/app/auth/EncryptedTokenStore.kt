/*
 * Implements TokenStore over EncryptedSharedPreferences, with token, email and name under three
 * keys that every property access reads fresh. setToken writes all three together, updateProfile
 * only the values given, and clear wipes the file. Writes use apply, so memory updates at once and
 * disk later.
 */
package online.zenlevik.app.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** The session, kept across restarts in shared preferences encrypted with a keystore key. */
class EncryptedTokenStore(context: Context) : TokenStore {
    /**
     * Key names use AES-256-SIV, which is deterministic so they can be looked up; values use
     * AES-256-GCM; both sit under a keystore-held master key.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        FILE_NAME,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    override val token: String? get() = prefs.getString(KEY_TOKEN, null)
    override val email: String? get() = prefs.getString(KEY_EMAIL, null)
    override val name: String? get() = prefs.getString(KEY_NAME, null)

    override fun setToken(token: String, email: String?, name: String?) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_EMAIL, email)
            .putString(KEY_NAME, name)
            .apply()
    }

    /** A null value keeps what is stored. */
    override fun updateProfile(name: String?, email: String?) {
        val editor = prefs.edit()
        if (name != null) editor.putString(KEY_NAME, name)
        if (email != null) editor.putString(KEY_EMAIL, email)
        editor.apply()
    }

    override fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val FILE_NAME = "zenlevik_session"
        const val KEY_TOKEN = "token"
        const val KEY_EMAIL = "email"
        const val KEY_NAME = "name"
    }
}
