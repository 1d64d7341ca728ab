/*
 * Signs a user in with email and password and, when the server asks for a second factor, turns the
 * same form into a code step that resends using the returned challenge token. If a token is
 * already stored, the screen skips itself and opens MainActivity. Each request runs on the app's
 * shared io executor, and the result is handled back on the UI thread. There, a success saves the
 * token and opens the main screen, a challenge reveals the code field, and a failure shows the
 * message.
 */
package online.zenlevik.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import online.zenlevik.app.auth.LoginResult

class LoginActivity : AppCompatActivity() {

    private lateinit var app: ZenlevikApp
    /**
     * Stays null until a TwoFactor result arrives. Once it is set, every later submit calls
     * twoFactor instead of login, and nothing in this class clears it.
     */
    private var challengeToken: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as ZenlevikApp

        // The return after finish keeps the layout from being inflated and the listeners from
        // being attached for a screen that is closing.
        if (app.tokenStore.hasToken()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_login)
        SystemBarInsets.applyStatusBarTop(findViewById<View>(android.R.id.content), true)

        findViewById<Button>(R.id.submit).setOnClickListener { submit() }
        findViewById<Button>(R.id.registerLink).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        // Returning false for any action other than GO leaves that action to the default IME
        // handling.
        val onDone = TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) { submit(); true } else false
        }
        findViewById<TextInputEditText>(R.id.password).setOnEditorActionListener(onDone)
        findViewById<TextInputEditText>(R.id.code).setOnEditorActionListener(onDone)
    }

    private fun submit() {
        val email = findViewById<TextInputEditText>(R.id.email).text?.toString()?.trim().orEmpty()
        val password = findViewById<TextInputEditText>(R.id.password).text?.toString().orEmpty()
        val code = findViewById<TextInputEditText>(R.id.code).text?.toString()?.trim().orEmpty()
        val submit = findViewById<Button>(R.id.submit)
        val error = findViewById<TextView>(R.id.error)

        error.visibility = View.GONE
        // The button stays disabled until the result comes back and is re-enabled whatever the
        // outcome, so repeated taps cannot queue duplicate requests.
        submit.isEnabled = false

        // The field is copied into a local so the background task uses the value from the moment
        // of the tap.
        val challenge = challengeToken
        app.io.execute {
            val result = try {
                // With a challenge present, the email and password fields are ignored and only the
                // trimmed code is sent.
                if (challenge != null) app.authApi.twoFactor(challenge, code)
                else app.authApi.login(email, password)
            } catch (_: Exception) {
                // Any exception becomes a generic Failure, so the handler below only ever sees one
                // of the three result kinds.
                LoginResult.Failure(getString(R.string.error_generic))
            }
            // Views may only be touched on the main thread.
            runOnUiThread {
                submit.isEnabled = true
                when (result) {
                    is LoginResult.Success -> {
                        app.tokenStore.setToken(result.token, result.email, result.name)
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    }
                    is LoginResult.TwoFactor -> {
                        challengeToken = result.challengeToken
                        findViewById<TextInputLayout>(R.id.codeLayout).visibility = View.VISIBLE
                        findViewById<View>(R.id.registerLink).visibility = View.GONE
                        submit.setText(R.string.login_submit_2fa)
                    }
                    is LoginResult.Failure -> {
                        error.text = result.message
                        error.visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
