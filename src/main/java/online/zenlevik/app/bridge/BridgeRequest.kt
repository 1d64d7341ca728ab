/*
 * Holds one request that BridgeEnvelope.parseRequest has already checked.
 */
package online.zenlevik.app.bridge

import org.json.JSONObject

data class BridgeRequest(
  val bridgeVersion: Int,
  val requestId: String,
  val method: String,
  val params: JSONObject,
)
