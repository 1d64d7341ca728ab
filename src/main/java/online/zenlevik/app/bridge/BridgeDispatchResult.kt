/*
 * A bridge dispatch yields either a JSON result or an error code with a message.
 */
package online.zenlevik.app.bridge

import org.json.JSONObject

sealed class BridgeDispatchResult {
    data class Success(val result: JSONObject) : BridgeDispatchResult()
    data class Error(val code: String, val message: String) : BridgeDispatchResult()
}
