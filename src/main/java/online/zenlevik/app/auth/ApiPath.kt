package online.zenlevik.app.auth

/** Which paths the page may send through api.request. */
object ApiPath {
    /**
     * The preview pattern allows only digits for the ID. isBinaryPreviewGet ignores the query, so
     * "/files/12/preview?w=200" matches but "/files/x/preview" does not.
     */
    private val previewPath = Regex("^/files/[0-9]+/preview$")

    /**
     * Accepts only a path relative to the API base that starts with a single "/". Absolute URLs,
     * schemes, "//", "..", backslashes, whitespace and control characters give null.
     */
    fun normalize(path: String?): String? {
        val value = path?.trim().orEmpty()
        if (value.isEmpty() || !value.startsWith("/")) return null
        // This check covers the whole value, query included.
        if (value.any { it == '\\' || it.isWhitespace() || it.isISOControl() }) return null
        // "//" and ".." are checked only before '?' and '#', so "/search?q=a..b" is accepted.
        val route = value.substringBefore('?').substringBefore('#')
        if (route.contains("//") || route.contains("..")) return null
        return value
    }

    /** A GET of a file preview, the `/files/{id}/preview` that the file cache hands to the page. */
    fun isBinaryPreviewGet(method: String, path: String): Boolean =
        method.trim().equals("GET", ignoreCase = true) &&
            normalize(path)?.substringBefore('?')?.let { previewPath.matches(it) } == true
}
