package online.zenlevik.app

import android.webkit.WebView
import java.util.UUID
import online.zenlevik.app.bridge.BridgeHost
import online.zenlevik.app.web.WebOriginPolicy
import online.zenlevik.stubs.WebMessageChannelStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** The WebView shell open on the static page, with the page's side of the bridge played by a test. */
abstract class ShellTestBase : AppTestBase() {
    protected lateinit var shell: ActivityController<MainActivity>
    protected lateinit var webView: WebView
    /**
     * Collects every message the host posts back to the page side.
     */
    protected val page = WebMessageChannelStandIn.PageReplies()

    protected fun openShell(): MainActivity {
        shell = Robolectric.buildActivity(MainActivity::class.java).setup()
        webView = shell.get().findViewById(R.id.webView)
        return shell.get()
    }

    @After
    fun closeShell() {
        // A test may have destroyed the shell itself, and destroying it twice would fail.
        if (::shell.isInitialized && !shell.get().isDestroyed) shell.pause().stop().destroy()
    }

    /** Posts a request as the page does; returns its id. */
    protected fun post(method: String, params: JSONObject = JSONObject(), version: Int = 1): String {
        // A fresh id per request, so replies can be matched even when several are collected.
        val id = UUID.randomUUID().toString()
        val envelope = JSONObject().put("bridgeVersion", version).put("requestId", id).put("method", method).put("params", params)
        // Sent as coming from the app-assets origin, as the static page is.
        WebMessageChannelStandIn.post(webView, BridgeHost.JS_OBJECT_NAME, WebOriginPolicy.APP_ASSETS_ORIGIN, envelope.toString(), page)
        return id
    }

    /** The reply to [requestId], once io work and main-thread posts have run. */
    protected fun reply(requestId: String): JSONObject {
        // A reply may need io work and then a main-thread post. Up to 20 settle rounds are allowed
        // before giving up.
        repeat(20) {
            settle()
            page.messages().map(::JSONObject).firstOrNull { it.optString("requestId") == requestId }?.let { return it }
        }
        fail("no reply to $requestId; page got ${page.messages()}")
        // fail() always throws. This line only satisfies the return type.
        throw AssertionError()
    }

    /** The result of a call that must succeed. */
    protected fun call(method: String, params: JSONObject = JSONObject()): JSONObject {
        val answer = reply(post(method, params))
        if (!answer.getBoolean("success")) fail("$method failed: $answer")
        return answer.getJSONObject("result")
    }

    /** The error code of a call that must fail. */
    protected fun failure(method: String, params: JSONObject = JSONObject()): JSONObject {
        val answer = reply(post(method, params))
        if (answer.getBoolean("success")) fail("$method should fail: $answer")
        return answer.getJSONObject("error")
    }

    protected fun events(name: String): List<JSONObject> =
        page.messages().map(::JSONObject).filter { it.optString("event") == name }.map { it.getJSONObject("payload") }
}
