/*
 * Answers WebView camera and microphone requests by checking the page origin, then mapping each
 * requested resource to its Android runtime permission. Missing permissions go through the
 * optional gate, and the final grant is computed afterwards from the permissions actually held.
 * Every grant or deny call is routed to the main thread.
 */
package online.zenlevik.app.web

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.core.content.ContextCompat

/**
 * Обрабатывает WebRTC permission requests (camera/microphone).
 * Недостающие runtime permissions запрашиваются через [OsPermissionGate], если он задан;
 * grant получают только ресурсы, для которых runtime permission в итоге есть.
 */
class ZenlevikWebChromeClient(
    private val activity: Activity,
    private val osPermissionGate: OsPermissionGate? = null,
) : WebChromeClient() {

    override fun onPermissionRequest(request: PermissionRequest?) {
        request ?: return
        val origin = request.origin?.toString().orEmpty()
        // A missing origin becomes an empty string, which fails the policy check and is denied.
        if (!WebOriginPolicy.shouldOpenInWebView(origin)) {
            runOnUiThread { request.deny() }
            return
        }

        val granted = mutableListOf<String>()
        val needOs = mutableSetOf<String>()

        // Resources other than video and audio capture are left out, so a request for only those
        // is denied below.
        for (resource in request.resources.orEmpty()) {
            when (resource) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                    // Candidates are collected even without the OS permission; `finishWithOsCheck`
                    // filters them later.
                    granted += resource
                    if (!hasPermission(Manifest.permission.CAMERA)) {
                        needOs += Manifest.permission.CAMERA
                    }
                }
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                    granted += resource
                    if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
                        needOs += Manifest.permission.RECORD_AUDIO
                    }
                }
            }
        }

        if (granted.isEmpty()) {
            runOnUiThread { request.deny() }
            return
        }

        // This re-reads the permission state rather than trusting the gate's result map, so a
        // resource whose permission is still missing is dropped while the others are granted.
        fun finishWithOsCheck() {
            val finalResources = granted.filter { resource ->
                when (resource) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                        hasPermission(Manifest.permission.CAMERA)
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                        hasPermission(Manifest.permission.RECORD_AUDIO)
                    else -> false
                }
            }
            runOnUiThread {
                if (finalResources.isEmpty()) {
                    request.deny()
                } else {
                    request.grant(finalResources.toTypedArray())
                }
            }
        }

        // Without a gate, missing permissions are never requested, and the affected resources are
        // simply dropped.
        if (needOs.isNotEmpty() && osPermissionGate != null) {
            osPermissionGate.request(needOs.toTypedArray()) {
                finishWithOsCheck()
            }
            // The gate's callback completes the request, so falling through here would answer it
            // twice.
            return
        }

        finishWithOsCheck()
    }

    private fun runOnUiThread(action: () -> Unit) {
        // Runs the action at once on the main thread; otherwise it posts the action through the
        // activity.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else activity.runOnUiThread(action)
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Implementations must invoke the callback, or the request is never answered.
     */
    fun interface OsPermissionGate {
        fun request(permissions: Array<String>, callback: (Map<String, Boolean>) -> Unit)
    }
}
