/*
 * Turns raw bridge JSON into a BridgeRequest, returning null for any malformed input, and builds
 * the outgoing success, error and event JSON strings, each stamped with VERSION.
 */
package online.zenlevik.app.bridge

import org.json.JSONObject

object BridgeEnvelope {

  private val uuidPattern = Regex(
    "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",
    RegexOption.IGNORE_CASE,
  )

  const val VERSION = 1

  fun parseRequest(raw: String?): BridgeRequest? {
    if (raw.isNullOrBlank()) return null
    val o: JSONObject
    try {
      o = JSONObject(raw)
    } catch (e: Exception) {
      return null
    }
    val requestId = o.optString("requestId").trim()
    // Only a hex UUID in 8-4-4-4-12 form passes, in either letter case. A missing key reads as an
    // empty string and fails here.
    if (!uuidPattern.matches(requestId)) return null
    val method = o.optString("method").trim()
    // A JSON null value reads back as the text "null", so that literal is rejected along with an
    // empty method.
    if (method.isEmpty() || method == "null") return null
    // A missing or non-object params becomes an empty object, so handlers never get null.
    val params = o.optJSONObject("params") ?: JSONObject()
    // The sender's version is kept as sent and defaults to 0 when absent. It is not compared with
    // VERSION here.
    val bridgeVersion = o.optInt("bridgeVersion", 0)
    return BridgeRequest(bridgeVersion, requestId, method, params)
  }

  fun success(requestId: String, result: JSONObject): String =
    JSONObject()
      .put("bridgeVersion", VERSION)
      .put("requestId", requestId)
      .put("success", true)
      .put("result", result)
      .toString()

  fun error(requestId: String, code: String, message: String): String =
    JSONObject()
      .put("bridgeVersion", VERSION)
      .put("requestId", requestId)
      .put("success", false)
      .put(
        "error",
        JSONObject().put("code", code).put("message", message),
      )
      .toString()

  fun event(name: String, payload: JSONObject = JSONObject()): String =
    JSONObject()
      .put("bridgeVersion", VERSION)
      .put("event", name)
      .put("payload", payload)
      .toString()
}
