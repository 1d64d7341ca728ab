/*
 * Robolectric tests that drive the sign-in, registration and WebView shell activities through
 * their own views and client callbacks. They check which activity gets started, what the token
 * store holds afterwards, and how the shell's web and chrome clients handle navigation, TLS errors
 * and page permission requests. Shell tests open the activity with `openShell()` and talk to it
 * over the bridge with `call`, `post` and `reply`. The private helpers at the end build minimal
 * `WebResourceRequest` and `PermissionRequest` objects, so client callbacks can be invoked
 * directly and their outcome read back.
 */
package online.zenlevik.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import online.zenlevik.app.web.WebOriginPolicy
import online.zenlevik.stubs.WebMessageChannelStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Inherits `shell`, `webView`, `backend`, `app` and the bridge helpers; the base class destroys
 * any shell still open after each test.
 */
class ScreensTest : ShellTestBase() {

    @Test
    fun signInWithEmailAndPasswordOpensTheShell() {
        backend.addAccount("ada@example.org", "secret-pass", "Ada")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The email carries surrounding spaces, yet the store is later expected to hold it without
        // them, so the screen trims input before sending it.
        activity.findViewById<TextInputEditText>(R.id.email).setText(" ada@example.org ")
        activity.findViewById<TextInputEditText>(R.id.password).setText("secret-pass")
        val submit = activity.findViewById<Button>(R.id.submit)
        submit.performClick()
        // Checked before `settle()` lets the sign-in finish, so this shows the button is disabled
        // while the request is still outstanding.
        assertFalse(submit.isEnabled)
        settle()

        // `nextStartedActivity` pops the next intent the shadow recorded, so each later call sees
        // only newer starts.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        assertEquals("ada@example.org", app.tokenStore.email)
        assertTrue(app.tokenStore.hasToken())
    }

    @Test
    fun storedSessionSkipsSignInAndSurvivesARestart() {
        // The token is stored before the activity is built, so `setup()` sees an existing session
        // and forwards straight to the shell.
        app.tokenStore.setToken("stored-token", "ada@example.org", "Ada")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // No submit button means the sign-in form layout was never set.
        assertNull(activity.findViewById<View>(R.id.submit))
        // A new process reads the same encrypted store.
        assertEquals("stored-token", online.zenlevik.app.auth.EncryptedTokenStore(app).token)
    }

    @Test
    fun secondFactorAndFailuresOnTheSignInScreen() {
        // With a second factor, the right password alone yields a request for the code instead of
        // a session.
        backend.addAccount("ada@example.org", "secret-pass", "Ada", twoFactorCode = "424242")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val error = activity.findViewById<TextView>(R.id.error)
        val submit = activity.findViewById<Button>(R.id.submit)
        activity.findViewById<TextInputEditText>(R.id.email).setText("ada@example.org")
        activity.findViewById<TextInputEditText>(R.id.password).setText("wrong")
        submit.performClick()
        settle()
        assertEquals(View.VISIBLE, error.visibility)
        // The backend's rejection message is shown as received.
        assertEquals("These credentials do not match our records.", error.text.toString())

        activity.findViewById<TextInputEditText>(R.id.password).setText("secret-pass")
        submit.performClick()
        settle()
        // A successful first step hides the earlier error, reveals the code field, hides the
        // register link and relabels the same button for the second step.
        assertEquals(View.GONE, error.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.codeLayout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.registerLink).visibility)
        assertEquals(activity.getString(R.string.login_submit_2fa), submit.text.toString())

        // The third submit sends the code together with the stored credentials, and only then is
        // the shell started.
        activity.findViewById<TextInputEditText>(R.id.code).setText("424242")
        submit.performClick()
        settle()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals("Ada", app.tokenStore.name)
    }

    @Test
    fun registerCreatesTheAccountAndOpensTheShell() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.registerLink).performClick()
        val opened = shadowOf(login).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, opened.component?.className)

        // The recorded intent is reused, so the register screen starts exactly as the link
        // launched it.
        val register = Robolectric.buildActivity(RegisterActivity::class.java, opened).setup().get()
        fillRegistration(register, "Grace", "grace@example.org", "long-pass", "long-pass")
        register.findViewById<Button>(R.id.submit).performClick()
        settle()

        val main = shadowOf(register).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // `flags and FLAG_ACTIVITY_CLEAR_TASK` is non-zero only when that bit is set, so the
        // sign-in screens are cleared from the task.
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("Grace", app.tokenStore.name)
        // Signing in through the API directly proves the account now exists on the backend.
        assertTrue(app.authApi.login("grace@example.org", "long-pass") is online.zenlevik.app.auth.LoginResult.Success)
    }

    @Test
    fun registerChecksItsFieldsAndShowsServerErrors() {
        backend.addAccount("taken@example.org", "long-pass", "Taken")
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val error = register.findViewById<TextView>(R.id.error)
        val submit = register.findViewById<Button>(R.id.submit)

        fillRegistration(register, "Grace", "", "long-pass", "long-pass")
        submit.performClick()
        // No `settle()` is needed here: empty fields and mismatched passwords are rejected on the
        // screen before any request.
        assertEquals(register.getString(R.string.register_error_required), error.text.toString())
        fillRegistration(register, "Grace", "grace@example.org", "long-pass", "other-pass")
        submit.performClick()
        assertEquals(register.getString(R.string.register_error_password_mismatch), error.text.toString())

        fillRegistration(register, "Grace", "taken@example.org", "long-pass", "long-pass")
        submit.performClick()
        settle()
        assertEquals(View.VISIBLE, error.visibility)
        // The duplicate email does reach the backend, and its error shows only after the request
        // settles.
        assertTrue(error.text.contains("taken"))
        assertFalse(app.tokenStore.hasToken())

        register.findViewById<Button>(R.id.loginLink).performClick()
        // The sign-in link finishes this screen instead of starting a new sign-in activity.
        assertTrue(register.isFinishing)
    }

    @Test
    fun shellLoadsTheStaticPageAndAttachesTheBridgeUntilDestroyed() {
        signIn()
        openShell()
        assertEquals(WebOriginPolicy.staticShellUrl(), shadowOf(webView).lastLoadedUrl)
        // The shell URL is answered by the client's interceptor from app content, so no network
        // load is involved.
        val page = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(WebOriginPolicy.staticShellUrl()))
        assertTrue(page!!.data.bufferedReader().readText().contains("<main"))

        val capabilities = call("device.getCapabilities").getJSONObject("capabilities")
        assertTrue(capabilities.getBoolean("authProxy"))
        assertTrue(capabilities.getBoolean("offlineStorage"))

        // The bridge still answers after destroy, but it reports the auth proxy as gone. That is
        // why `post`/`reply` are used rather than `call`.
        shell.pause().stop().destroy()
        val id = post("device.getCapabilities")
        assertFalse(reply(id).getJSONObject("result").getJSONObject("capabilities").getBoolean("authProxy"))
    }

    @Test
    fun shellHandsOtherSitesToAnotherAppAndCancelsTlsErrors() {
        val main = openShell()
        val client = shadowOf(webView).webViewClient
        // Returning false lets the WebView load the app's own site; returning true means the
        // client handled the URL by starting an `ACTION_VIEW` intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://zenlevik.online/things")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/manual")))
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://example.com/manual"), opened.data)

        // With activity checking on, a start that nothing resolves throws, and the shell answers
        // with the no-browser toast instead of crashing.
        shadowOf(app).checkActivities(true)
        client.shouldOverrideUrlLoading(webView, request("https://example.com/nothing-opens-this"))
        assertEquals(main.getString(R.string.error_no_browser), ShadowToast.getTextOfLatestToast())

        var cancelled = false
        // `proceed()` throws, so any bypass of the certificate failure fails the test; only
        // `cancel()` is allowed.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            override fun proceed() = throw AssertionError("TLS errors are never bypassed")
        }, SslError(SslError.SSL_UNTRUSTED, android.net.http.SslCertificate("CN=x", "CN=y", java.util.Date(), java.util.Date()), "https://zenlevik.online/"))
        assertTrue(cancelled)
    }

    @Test
    fun pageCameraRequestsWaitForTheOsPermission() {
        val main = openShell()
        val chrome = shadowOf(webView).webChromeClient!!
        val fromShell = PagePermission(WebOriginPolicy.APP_ASSETS_ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(fromShell)
        // The page's video request is not answered at once; the shell first asks the OS for
        // `CAMERA`.
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.CAMERA), asked.requestedPermissions.toList())

        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        // Robolectric does not deliver the result itself, so the test calls the callback with the
        // recorded request code.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), fromShell.granted)

        // The same resource asked for from a foreign origin is denied.
        val elsewhere = PagePermission("https://example.com", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(elsewhere)
        assertTrue(elsewhere.denied)
    }

    /**
     * Every field is overwritten, so repeated calls can reuse one register screen with new values.
     */
    private fun fillRegistration(activity: RegisterActivity, name: String, email: String, password: String, confirmation: String) {
        activity.findViewById<TextInputEditText>(R.id.name).setText(name)
        activity.findViewById<TextInputEditText>(R.id.email).setText(email)
        activity.findViewById<TextInputEditText>(R.id.password).setText(password)
        activity.findViewById<TextInputEditText>(R.id.passwordConfirmation).setText(confirmation)
    }

    /**
     * A main-frame GET with a user gesture and no headers, enough for the client's URL decisions.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /**
     * Records whichever of `grant` or `deny` the chrome client calls, so tests can assert on the
     * outcome.
     */
    private class PagePermission(private val origin: String, vararg val asked: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        /**
         * The spread copies the vararg array into a fresh array on each call.
         */
        override fun getResources(): Array<String> = arrayOf(*asked)
        override fun grant(resources: Array<out String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }
}
