/*
 * Keeps WebView navigation to allowlisted HTTPS hosts and hands any other link to the external-URL
 * callback. When an asset loader is given, requests it recognises are served from bundled assets.
 * Any TLS error stops the page load.
 */
package online.zenlevik.app.web

import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

/**
 * В WebView открываются только HTTPS-адреса из allowlist; прочие URL передаются в onExternalUrl.
 */
class ZenlevikWebViewClient(
    private val onExternalUrl: (Uri) -> Unit,
    private val assetLoader: WebViewAssetLoader? = null,
) : WebViewClient() {

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        // Returning false lets the WebView load the URL itself, and returning true means the
        // callback has taken it.
        return if (WebOriginPolicy.shouldOpenInWebView(url)) {
            false
        } else {
            onExternalUrl(request.url)
            true
        }
    }

    @Suppress("DEPRECATION")
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // The loader returns null for URLs outside its configured paths, and those requests fall
        // back to normal loading.
        return assetLoader?.shouldInterceptRequest(request.url) ?: super.shouldInterceptRequest(view, request)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Every certificate error is cancelled, whatever its type or the host.
        handler.cancel()
    }
}
