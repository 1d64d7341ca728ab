/*
 * Registers a new account from a form and signs the user in on success. submit checks the fields
 * locally, disables the button and calls authApi.register on the io executor. It then returns to
 * the UI thread to show an error or to store the session and open MainActivity in a fresh task.
 */
package online.zenlevik.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import java.util.TimeZone
import online.zenlevik.app.auth.LoginResult

class RegisterActivity : AppCompatActivity() {

    private lateinit var app: ZenlevikApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as ZenlevikApp
        setContentView(R.layout.activity_register)
        SystemBarInsets.applyStatusBarTop(findViewById<View>(android.R.id.content), true)

        findViewById<Button>(R.id.submit).setOnClickListener { submit() }
        // Sign-in stays below this screen, so leaving it goes back there.
        findViewById<Button>(R.id.loginLink).setOnClickListener { finish() }
    }

    private fun submit() {
        // Name and email are trimmed, while passwords are kept exactly as typed.
        val name = field(R.id.name).trim()
        val email = field(R.id.email).trim()
        val password = field(R.id.password)
        val confirmation = field(R.id.passwordConfirmation)
        val submit = findViewById<Button>(R.id.submit)
        val error = findViewById<TextView>(R.id.error)

        // The required-field check runs first. Example: every field filled but "abc1" against
        // "abc2" gives the mismatch message.
        val problem = when {
            name.isEmpty() || email.isEmpty() || password.isEmpty() || confirmation.isEmpty() ->
                R.string.register_error_required
            password != confirmation -> R.string.register_error_password_mismatch
            else -> null
        }
        if (problem != null) {
            error.setText(problem)
            error.visibility = View.VISIBLE
            return
        }
        error.visibility = View.GONE
        // Disabled while the request runs and re-enabled on the UI thread whatever the outcome.
        submit.isEnabled = false

        // A zone id such as "Europe/Berlin", taken from the device's default.
        val timezone = TimeZone.getDefault().id
        app.io.execute {
            val result = try {
                app.authApi.register(name, email, password, confirmation, timezone)
            } catch (_: Exception) {
                LoginResult.Failure(getString(R.string.error_generic))
            }
            runOnUiThread {
                submit.isEnabled = true
                when (result) {
                    is LoginResult.Success -> {
                        app.tokenStore.setToken(result.token, result.email, result.name)
                        startActivity(
                            Intent(this, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                        )
                        finish()
                    }
                    is LoginResult.TwoFactor -> {
                        // This screen has no second sign-in step, so a two-factor answer is shown
                        // as the generic error.
                        error.setText(R.string.error_generic)
                        error.visibility = View.VISIBLE
                    }
                    is LoginResult.Failure -> {
                        error.text = result.message
                        error.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * An empty or missing text gives "".
     */
    private fun field(id: Int): String = findViewById<TextInputEditText>(id).text?.toString().orEmpty()
}
