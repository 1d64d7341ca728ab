/*
 * Decides which URLs the app's WebView may load and which origins count as the page's own,
 * comparing only scheme, user info and host. It also builds the start URL of the bundled shell
 * from the assets origin and start path.
 */
package online.zenlevik.app.web

import java.net.URI

/**
 * Разрешённые источники контента в WebView.
 * Допускаются только https zenlevik.online и appassets.androidplatform.net.
 */
object WebOriginPolicy {
    const val ALLOWED_HOST = "zenlevik.online"
    const val APP_ASSETS_ORIGIN = "https://appassets.androidplatform.net"
    const val APP_ASSETS_HOST = "appassets.androidplatform.net"
    /** Путь стартовой страницы оболочки в ассетах. */
    const val STATIC_START_PATH = "/www/index.html"

    fun shouldOpenInWebView(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (!uri.isAbsolute) return false
        if (uri.scheme?.lowercase() != "https") return false
        if (uri.userInfo?.isNotEmpty() == true) return false
        val host = uri.host?.lowercase() ?: return false
        return host == ALLOWED_HOST || host == APP_ASSETS_HOST
    }

    fun isAppAssetsOrigin(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        return uri.scheme?.lowercase() == "https" &&
            uri.host?.equals(APP_ASSETS_HOST, ignoreCase = true) == true
    }

    /** postMessage target origins — строго origin страницы, без wildcard "*". */
    fun allowedMessageOrigins(webOrigin: String): Set<String> {
        if (!shouldOpenInWebView(webOrigin)) return emptySet()
        return if (isAppAssetsOrigin(webOrigin)) {
            setOf(APP_ASSETS_ORIGIN)
        } else {
            setOf("https://$ALLOWED_HOST")
        }
    }

    /**
     * URL статической оболочки; непустой fragment добавляется после "#".
     */
    fun staticShellUrl(fragment: String? = null): String {
        // Null and blank input both give an empty tail, so no bare "#" is appended.
        val hash = fragment?.trim().orEmpty()
        val tail = when {
            hash.isEmpty() -> ""
            hash.startsWith("#") -> hash
            else -> "#$hash"
        }
        return "$APP_ASSETS_ORIGIN$STATIC_START_PATH$tail"
    }
}
