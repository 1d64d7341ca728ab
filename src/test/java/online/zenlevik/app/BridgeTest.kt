package online.zenlevik.app

import java.util.Base64
import online.zenlevik.app.bridge.BridgeDispatcher
import online.zenlevik.app.bridge.BridgeHost
import online.zenlevik.app.web.WebOriginPolicy
import online.zenlevik.stubs.WebMessageChannelStandIn
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BridgeTest : ShellTestBase() {

    @Test
    fun bridgeAnswersCapabilitiesAndRefusesWhatItCannotServe() {
        openShell()
        // In this environment the bridge reports speech and files as unavailable and the API proxy
        // as available.
        val capabilities = call("device.getCapabilities").getJSONObject("capabilities")
        assertFalse(capabilities.getBoolean("speech"))
        assertFalse(capabilities.getBoolean("files"))
        assertTrue(capabilities.getBoolean("apiProxy"))
        assertFalse(call("speech.isAvailable").getBoolean("available"))

        assertEquals("NOT_SUPPORTED", failure("calendar.open").getString("code"))
        // An envelope with bridgeVersion 2 is answered with an error, not with capabilities.
        val stale = reply(post("device.getCapabilities", version = 2)).getJSONObject("error")
        assertEquals("Unsupported bridgeVersion", stale.getString("message"))

        // A message without a usable requestId cannot be answered.
        val before = page.messages().size
        // Neither the malformed JSON nor the message without bridgeVersion adds a message to the
        // page once queued work has settled.
        WebMessageChannelStandIn.post(webView, BridgeHost.JS_OBJECT_NAME, WebOriginPolicy.APP_ASSETS_ORIGIN, "{not json", page)
        WebMessageChannelStandIn.post(webView, BridgeHost.JS_OBJECT_NAME, WebOriginPolicy.APP_ASSETS_ORIGIN,
            JSONObject().put("requestId", "7").put("method", "device.getCapabilities").toString(), page)
        settle()
        assertEquals(before, page.messages().size)
    }

    @Test
    fun dispatcherRoutesSynchronousCallsOnly() {
        // Blank input yields no reply at all.
        assertNull(BridgeDispatcher.handle("  "))
        // camera.capture is not served by the synchronous handle path, so it is answered with
        // INTERNAL and not NOT_SUPPORTED.
        val asyncOnly = JSONObject(BridgeDispatcher.handle(envelope("camera.capture"))!!)
        assertEquals("INTERNAL", asyncOnly.getJSONObject("error").getString("code"))
        val capabilities = JSONObject(BridgeDispatcher.handle(envelope("device.getCapabilities"))!!)
        // Called directly, the dispatcher reports authProxy as false.
        assertFalse(capabilities.getJSONObject("result").getJSONObject("capabilities").getBoolean("authProxy"))
        assertEquals("NOT_SUPPORTED", JSONObject(BridgeDispatcher.handle(envelope("speech.startRecognition"))!!)
            .getJSONObject("error").getString("code"))
    }

    @Test
    fun pageSignsInWithTwoFactorReadsTheSessionAndSignsOut() {
        // The account requires a second factor, so login alone must not store a token.
        backend.addAccount("ada@example.org", "secret-pass", "Ada", twoFactorCode = "4242")
        openShell()
        assertFalse(call("auth.me").getBoolean("authenticated"))

        assertTrue(call("auth.login", JSONObject().put("email", "ada@example.org").put("password", "secret-pass"))
            .getBoolean("requires_two_factor"))
        assertEquals("ada@example.org", call("auth.twoFactor", JSONObject().put("code", "4242")).getString("email"))
        val me = call("auth.me")
        assertTrue(me.getBoolean("authenticated"))
        assertEquals("Ada", me.getString("name"))
        // The token is kept so that, after logout, the backend can be asked whether it still
        // accepts it.
        val token = app.tokenStore.token!!

        call("auth.logout")
        assertFalse(app.tokenStore.hasToken())
        // A 401 for the old token shows that logout ended the session on the backend and did not
        // just clear the local store.
        assertEquals(401, app.apiClient.request("GET", "/auth/me", null, token).status)

        // Registration also signs the page in and stores a token.
        val registered = call("auth.register", JSONObject().put("name", "Grace").put("email", "grace@example.org")
            .put("password", "long-pass").put("password_confirmation", "long-pass"))
        assertEquals("Grace", registered.getString("name"))
        assertTrue(app.tokenStore.hasToken())
    }

    @Test
    fun pageSignInErrors() {
        backend.addAccount("ada@example.org", "secret-pass", "Ada")
        openShell()
        assertEquals("email and password are required",
            failure("auth.login", JSONObject().put("email", "ada@example.org")).getString("message"))
        // auth.twoFactor without a preceding login that asked for a second factor is refused.
        assertEquals("No pending two-factor challenge", failure("auth.twoFactor", JSONObject().put("code", "1")).getString("message"))
        assertEquals("These credentials do not match our records.",
            failure("auth.login", JSONObject().put("email", "ada@example.org").put("password", "nope")).getString("message"))
        // Registration with missing fields fails with code INTERNAL, and no token is stored.
        assertEquals("INTERNAL", failure("auth.register", JSONObject().put("name", "Grace")).getString("code"))
        assertFalse(app.tokenStore.hasToken())
    }

    @Test
    fun apiProxyReturnsJsonAndRefreshesTheStoredProfile() {
        signIn()
        // A stale profile is seeded so that the stored values visibly change after the /auth/me
        // call.
        app.tokenStore.updateProfile(name = "Old name", email = "old@example.org")
        openShell()
        val answer = call("api.request", JSONObject().put("method", "GET").put("path", "/auth/me"))
        assertEquals(200, answer.getInt("status"))
        assertEquals("ada@example.org", answer.getJSONObject("body").getJSONObject("data").getString("email"))
        assertEquals("Ada", app.tokenStore.name)
        assertEquals("ada@example.org", app.tokenStore.email)
    }

    @Test
    fun apiProxyServesPreviewsAsBase64AndEndsTheSessionOn401() {
        signIn()
        // The byte content is arbitrary. The test only checks that the exact bytes survive the
        // base64 round trip.
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)
        val file = backend.addFile(1, "p.png", "image/png", png)
        openShell()

        val preview = call("api.request", JSONObject().put("method", "GET")
            .put("path", "/files/${file.getLong("id")}/preview").put("binary", true)).getJSONObject("body")
        assertEquals("base64", preview.getString("encoding"))
        assertEquals("image/png", preview.getString("mime"))
        assertArrayEquals(png, Base64.getDecoder().decode(preview.getString("data")))
        // Only a preview GET is binary; other paths come back as text.
        val download = call("api.request", JSONObject().put("method", "GET")
            .put("path", "/files/${file.getLong("id")}/download").put("binary", true))
        // The same binary flag on a download path returns the body as a string.
        assertTrue(download.get("body") is String)

        // A path starting with "//" is refused with the same message as a missing path.
        assertEquals("method and path are required",
            failure("api.request", JSONObject().put("method", "GET").put("path", "//evil.example/x")).getString("message"))
        // The backend answers the next /things request with 401, which the bridge reports as
        // UNAUTHORIZED while also clearing the stored token.
        backend.failNext("/things", 401)
        assertEquals("UNAUTHORIZED", failure("api.request", JSONObject().put("method", "GET").put("path", "/things")).getString("code"))
        assertFalse(app.tokenStore.hasToken())
    }

    /**
     * Builds a bridgeVersion 1 envelope with a fixed UUID requestId, so the dispatcher accepts it
     * and routes it by method.
     */
    private fun envelope(method: String) =
        JSONObject().put("bridgeVersion", 1).put("requestId", "123e4567-e89b-12d3-a456-426614174000").put("method", method).toString()
}
